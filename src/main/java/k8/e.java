/*
 * Declares two methods, each returning a Google Play services Task.
 */
package k8;

import com.google.android.gms.tasks.Task;

public interface e {
    Task a(boolean connection);

    Task getId();
}
