package base;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog screens. The screens choose their theme by overriding getTheme.
 */
public class BaseDialogFragment extends DialogFragment {
}
