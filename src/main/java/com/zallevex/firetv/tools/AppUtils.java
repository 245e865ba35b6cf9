/*
 * Collects stateless Android helpers used across the screens: binding a remote key to a view with
 * tap and hold behaviour, launching intents for browser, store, settings and email, unit
 * conversion, haptic checks and view animations. Haptics go through vibrateOnNavigation, which
 * climbs the view's context chain to its Activity and then consults the vibrator and a stored
 * preference. The entrance animation is a chain of four steps, each started from the previous
 * one's end action, that loops until the view's tag equals stopTag. animatePagerToItem drives a
 * ViewPager2 by scrolling its inner RecyclerView frame by frame, then snaps to the target page.
 */
package com.zallevex.firetv.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.zallevex.firetv.R;
import com.zallevex.firetv.ui.NavigationActivity;

import app.interaction.LongPressTouchListener;

import device.RemoteDevice;

import capability.KeyCode;
import capability.KeyControl;

public abstract class AppUtils {

    /**
     * Used as the start delay of every entrance step, not as a duration.
     */
    public static long shortAnimDurationMs = 200L;
    /**
     * Duration of each animateView run. With the 200 ms delay, each entrance step takes 900 ms, so
     * one four-step cycle lasts about 3600 ms.
     */
    public static long longAnimDurationMs = 700L;
    /**
     * Scale the view shrinks to at the far left and far right of the entrance loop; it returns to
     * 1 at the centre.
     */
    public static float animScale = 0.67F;

    public static String runningTag = "animation_running";
    /**
     * Every entrance step after the first compares the view's tag with this value before
     * animating. Setting it ends the loop at the next step boundary, and the step already running
     * still finishes.
     */
    public static String stopTag = "animation_stop";

    public static void attachRepeatKeyListener(final View view, final KeyControl keyControl, final KeyCode keyCode) {

        // A null keyControl or a null view leaves the view's current touch listener unchanged.
        if (keyControl == null) {
            return;
        }

        if (view != null) {
            LongPressTouchListener.PressListener pressListener = new LongPressTouchListener.PressListener() {
                @Override
                public void onLongPress() {
                    keyControl.sendPressKeyCode(keyCode, null);
                    AppUtils.vibrateOnNavigation(view);
                }

                @Override
                public void onShortPress() {
                    keyControl.sendKeyCode(keyCode, null);
                    AppUtils.vibrateOnNavigation(view);
                }

                @Override
                public void onLongPressRelease() {
                    keyControl.sendReleaseKeyCode(keyCode, null);
                }
            };

            // 500L is the listener's timing argument. A long press sends a press key code, and
            // onLongPressRelease sends the matching release. A short press sends one complete key
            // code. Both press paths give haptic feedback; the release gives none.
            LongPressTouchListener touchListener = new LongPressTouchListener(500L, pressListener);
            view.setOnTouchListener(touchListener);
        }
    }

    public static void openPrivacyPolicy(Context context) {
        if (context == null) {
            return;
        }

        String privacyUrl = "https://vendor.example/privacy/";
        Uri uriUrl = Uri.parse(privacyUrl);
        context.startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));
    }

    public static void fadeView(final View view, boolean visible) {
        final float visibleAlpha = 1.f;
        final float invisibleAlpha = 0.f;
        final long duration = 200L;

        // Stops any fade in progress, so the state checks below see the view where that fade left
        // it.
        view.animate().cancel();

        // Already in the target state, so there is nothing to do. GONE counts as neither VISIBLE
        // nor INVISIBLE, so it animates in both directions. A fade-in cancelled above left the view
        // VISIBLE below full alpha, so it fades in again.
        if (visible) {
            if (view.getVisibility() == View.VISIBLE && view.getAlpha() == visibleAlpha) {
                return;
            }
        } else {
            if (view.getVisibility() == View.INVISIBLE) {
                return;
            }
        }

        if (visible) {
            // A fade-in always starts from fully transparent, even when a cancelled fade left the
            // view partly visible.
            view.setAlpha(invisibleAlpha);
            view.setVisibility(View.VISIBLE);

            // The view's animator keeps its listener across animations. setListener(null) clears a
            // hide listener left by an earlier fade-out; without it, this fade-in would end by
            // making the view INVISIBLE.
            view.animate().alpha(visibleAlpha).setDuration(duration).setListener(null);

        } else {
            // A fade-out starts from full opacity. The view stays VISIBLE while it fades and
            // becomes INVISIBLE only when the animation ends.
            view.setAlpha(visibleAlpha);

            view.animate()
                    .alpha(invisibleAlpha)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.INVISIBLE);
                        }
                    });
        }
    }

    public static void animateView(View view, float finalX, float finalScale, long startDelay, final Runnable runnable) {
        if (view == null) {
            return;
        }
        // Scale and translation run together on the view's animator. The runnable goes to
        // withEndAction, which runs only when the animation ends without being cancelled, so
        // cancelling stops the entrance chain.
        view.animate().setStartDelay(startDelay).scaleX(finalScale).scaleY(finalScale).translationX(finalX).setDuration(longAnimDurationMs).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(runnable);
    }

    public static void sendFeedbackEmail(Context context) {

        if (context == null) {
            return;
        }

        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the recipients
        // come from EXTRA_EMAIL, not the URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, support.SupportInfo.EMAIL_ADDRESSES);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_email_subject, "1.4.38"));

        // With no email app installed, the call does nothing instead of throwing
        // ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Converts with the system display density and truncates the result: 15 dp at density 1.5
     * gives 22.5, returned as 22.
     */
    public static int dpToPx(int input) {
        Resources resources = Resources.getSystem();

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float density = displayMetrics.density;

        return (int) (input * density);
    }

    private static Activity findActivity(View view) {
        Context context = view.getContext();
        // A view's context can be a ContextWrapper around the Activity, so the loop unwraps base
        // contexts until it finds one. It returns null when the chain reaches a context that is
        // not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    public static boolean isHapticEnabled(Context context) {
        if (!AppUtils.hasVibrator(context)) {
            return false;
        }

        // The preference defaults to on, so a device with a vibrator gets haptics until the user
        // turns them off.
        return PreferenceController.getBoolean("IS_HAPTIC_ON", true);
    }

    public static boolean hasVibrator(Context context) {
        if (context == null) {
            return false;
        }

        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        return (vibrator != null && vibrator.hasVibrator());
    }

    /**
     * Compares the shorter screen side, in dp, with 600, using real metrics that include system
     * bars. Example: 1080 × 1920 px at density 3 gives 360 dp, not a tablet; 1600 × 2560 px at
     * density 2 gives 800 dp, a tablet.
     */
    public static boolean isTablet(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getRealMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;

        if (widthPixels < heightPixels) {
            float deviceWidth = widthPixels / density;
            return (deviceWidth > 600.f);
        }

        float deviceHeight = heightPixels / density;
        return (deviceHeight > 600.f);
    }

    /**
     * Last step of one cycle; it restarts the loop unless the tag now equals stopTag. The view
     * must carry a non-null tag, since every step calls equals on it.
     */
    private static void finishEntrance(final View view, final int width, final int margin) {
        boolean doStop = view.getTag().equals(stopTag);
        if (doStop) {
            return;
        }
        startEntranceAnimation(view, width, margin);
    }

    /**
     * Fourth step: moves the view from the left back to the centre at full size, then hands off to
     * finishEntrance.
     */
    private static void returnFromLeft(final View view, final int width, final int margin) {
        final long startDelay = shortAnimDurationMs;
        final float finalScale = 1.f;

        boolean doStop = view.getTag().equals(stopTag);
        if (doStop) {
            return;
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppUtils.finishEntrance(view, width, margin);
            }
        };
        animateView(view, 0.f, finalScale, startDelay, runnable);
    }

    /**
     * Third step: moves the view to the mirror point left of centre at the reduced scale, then
     * calls returnFromLeft.
     */
    private static void slideLeft(final View view, final float finalXOut, final int width, final int margin) {
        final float finalX = -finalXOut;
        final long startDelay = shortAnimDurationMs;
        final float finalScale = animScale;

        boolean doStop = view.getTag().equals(stopTag);
        if (doStop) {
            return;
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppUtils.returnFromLeft(view, width, margin);
            }
        };
        animateView(view, finalX, finalScale, startDelay, runnable);
    }

    /**
     * Second step: brings the view back to the centre at full size and passes finalX on, so
     * slideLeft can mirror it.
     */
    private static void returnFromRight(final View view, final float finalX, final int width, final int margin) {
        final float finalScale = 1.f;
        final long startDelay = shortAnimDurationMs;

        boolean doStop = view.getTag().equals(stopTag);
        if (doStop) {
            return;
        }
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppUtils.slideLeft(view, finalX, width, margin);
            }
        };
        animateView(view, 0.f, finalScale, startDelay, runnable);
    }

    /**
     * ValueAnimator reports absolute progress but scrollBy needs a delta, so the previous value
     * lives in a one-element array the listener can update. Values 0, 120, 300 produce scrolls of
     * 120, then 180.
     */
    private static void scrollByAnimatedValue(final int[] lastValue, final RecyclerView recyclerView, ValueAnimator valueAnimator) {
        int currentValue = (Integer)valueAnimator.getAnimatedValue();
        recyclerView.scrollBy(currentValue - lastValue[0], 0);
        lastValue[0] = currentValue;
    }

    /**
     * Starts the loop without checking the tag, so at least this first step runs even on a view
     * already marked to stop. The swing offset is half the width minus half the margin: width 1000
     * and margin 40 give 480, so the view moves between +480 and −480.
     */
    public static void startEntranceAnimation(View view, int width, int margin) {
        if (view == null) {
            return;
        }
        final float finalXOut = width / 2.f - margin / 2.f;
        final float finalScale = animScale;
        final long startDelay = shortAnimDurationMs;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                AppUtils.returnFromRight(view, finalXOut, width, margin);
            }
        };
        animateView(view, finalXOut, finalScale, startDelay, runnable);
    }

    /**
     * Opens the package's launcher activity when it has one, otherwise its store page. Any
     * exception is swallowed, so the caller gets no signal of failure.
     */
    public static void launchApp(final Context context, String packageName) {

        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);

            if (intent == null) {
                openStorePage(context, packageName);

            } else if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }

        } catch (Exception ignored) {
        }
    }

    public static void openAppSettings(Context context) {
        try {
            Intent intent = new Intent();
            String packageScheme = "package";
            String packageName = "com.zallevex.firetv";

            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts(packageScheme, packageName, null);
            intent.setData(uri);
            // NEW_TASK lets this start from a non-Activity context. A failure is shown to the user
            // as a long toast with the exception text.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception exception) {
            String errorMsg = "failed to open Settings\n" + exception;
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    public static void openStorePage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void openUrl(Context context, String url) {

        if (context == null) {
            return;
        }

        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            url = "http://" + url;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    public static void powerOffDevice(final Context context, RemoteDevice device) {

        if (device == null) {
            return;
        }

        // The power signal is logged only when the device exposes KeyControl; without it, nothing
        // is sent or logged.
        KeyControl keyControl = device.getCapability(KeyControl.class);

        if (keyControl != null) {
            AnalyticsEvents.logRemoteSignalSend("Power");
            keyControl.powerOff(null);
        }
    }

    public static void rateApp(Context context) {

        if (context == null) {
            return;
        }

        String mainUrl = "market://details?id=";
        String packageName = "com.zallevex.firetv";
        String finalUrl = mainUrl + packageName;
        Uri uri = Uri.parse(finalUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    public static void vibrateOnNavigation(View view) {
        if (view == null) {
            return;
        }

        // Haptics fire only inside NavigationActivity, so the same views give no feedback
        // elsewhere, and even there only if isHapticEnabled passes.
        Activity displayActivity = AppUtils.findActivity(view);

        if (!(displayActivity instanceof NavigationActivity)) {
            return;
        }

        if (AppUtils.isHapticEnabled(view.getContext())) {
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    public static void animatePagerToItem(final ViewPager2 pager, final int toItem, long duration, int pageSize) {

        // The scroll distance is the page difference times pageSize pixels: from item 2 to 5 with
        // pageSize 300, it animates 0 to 900. A negative difference scrolls backwards.
        int difference = toItem - pager.getCurrentItem();

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, difference * pageSize);
        final int[] lastValue = {0};
        // ViewPager2 keeps its pages in a RecyclerView as its first child. Scrolling that child
        // directly applies the custom interpolator instead of the pager's own motion.
        final RecyclerView recyclerView = (RecyclerView) pager.getChildAt(0);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                AppUtils.scrollByAnimatedValue(lastValue, recyclerView, valueAnimator);
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the manual scroll, setCurrentItem settles the pager exactly on the target
                // page. requestTransform is posted so page transformers run after that layout
                // pass.
                pager.setCurrentItem(toItem, true);
                pager.post(pager::requestTransform);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        float cpStart = 0.8f;
        float cpMax = 1f;
        float cpToggle = 0.35f;

        // Control points (0.8, 0) and (0.35, 1) give a slow start, a fast middle and an eased
        // finish.
        PathInterpolator pathInterpolator = new PathInterpolator(cpStart, 0f, cpToggle, cpMax);
        valueAnimator.setInterpolator(pathInterpolator);
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }
}
