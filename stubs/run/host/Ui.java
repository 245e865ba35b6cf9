/*
 * Host driver (not app code): acts on the running app in Robolectric as a user would and reports
 * what the screen shows. Used by the start command (host.Start) and by the tests. Views are named
 * by their id name; the open dialog, if any, is the screen a user can act on.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

public class Ui {
    private static final long STEP_MS = 10;

    private final Activity activity;
    private int logsSeen;
    private String lastToast;
    private String picked;

    public Ui(Activity activity) {
        this.activity = activity;
    }

    /** Runs the main looper in step with real time (network answers arrive meanwhile). */
    public void run(long millis) {
        for (long left = millis; left > 0; left -= STEP_MS) {
            sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Runs until the condition holds; false after maxMillis. */
    public boolean until(BooleanSupplier condition, long maxMillis) {
        for (long left = maxMillis; left > 0; left -= STEP_MS) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(STEP_MS);
        }
        return condition.getAsBoolean();
    }

    /** Runs until the screen has not changed for 1.5 s (at most 10 s). */
    public void settle() {
        String last = describe();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            run(50);
            String now = describe();
            if (!now.equals(last)) {
                last = now;
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Runs the app until the screen differs from what it showed before (a TV being connected answers off the UI thread), 15 s at most. */
    private void awaitChange(String before) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end && describe().equals(before)) {
            run(50);
        }
    }

    /** The showing dialog opened last, or null. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private View top() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The shown view with this id name on the top screen; throws if there is none. */
    public View find(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : top().findViewById(id);
        if (view == null || !view.isShown()) {
            throw new IllegalArgumentException("no " + idName + " on the screen");
        }
        return view;
    }

    /** A finger at (x, y) of the view: the touch goes to the top window at that point and through its view tree. */
    private void touch(View view, int action, long downTime, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
        top().dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(String idName) {
        hold(idName, 0);
    }

    /** Finger down on the view's centre, held for the time, then lifted. */
    public void hold(String idName, long millis) {
        View view = find(idName);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        run(Math.max(millis, STEP_MS));
        touch(view, MotionEvent.ACTION_UP, down, x, y);
        run(STEP_MS);
    }

    /** A quick swipe (up, down, left or right) across the view. */
    public void swipe(String idName, String direction) {
        View view = find(idName);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        float dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        float dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        if (dx == 0 && dy == 0) {
            throw new IllegalArgumentException("direction: up, down, left or right");
        }
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        for (int step = 1; step <= 4; step++) {
            run(STEP_MS);
            touch(view, step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, down, x + dx * 40 * step, y + dy * 40 * step);
        }
        run(STEP_MS);
    }

    /** Types into the focused field of the top screen (else its first field), a key every 50 ms. */
    public void type(String text) {
        View focused = top().findFocus();
        EditText field = focused instanceof EditText ? (EditText) focused : firstField(top());
        if (field == null) {
            throw new IllegalArgumentException("no text field on the screen");
        }
        for (char c : text.toCharArray()) {
            // Characters go straight into the field's Editable, one per 50 ms, so text watchers
            // see each insert, but no key events or input method are involved, unlike a user
            // typing on a device.
            field.getText().insert(field.getSelectionEnd() < 0 ? field.length() : field.getSelectionEnd(), String.valueOf(c));
            run(50);
        }
    }

    private static EditText firstField(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstField(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps row n (from 0) of the shown list. */
    public void pick(int row) {
        RecyclerView list = firstList(top());
        RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(row);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + row + " on the screen");
        }
        // The row is clicked with performClick rather than a touch, so touch listeners on the row
        // never see it.
        click(holder.itemView);
    }

    /** Scrolls the shown list to the row that shows this text (e.g. a TV's name) and taps it. */
    public void pick(String text) {
        RecyclerView list = firstList(top());
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            run(STEP_MS);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            StringBuilder row = new StringBuilder();
            if (holder != null) {
                texts(holder.itemView, "", row);
            }
            if (row.toString().contains(text)) {
                click(holder.itemView);
                return;
            }
        }
        throw new IllegalArgumentException("no row with " + text + " in the list");
    }

    private void click(View row) {
        StringBuilder text = new StringBuilder();
        texts(row, "", text);
        picked = text.toString();
        row.performClick();
        run(STEP_MS);
    }

    /** The texts of the row picked last, or null. */
    public String picked() {
        return picked;
    }

    private static RecyclerView firstList(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            ((FragmentActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /** The activity's window, with the dialog drawn over it, as a PNG. */
    public void shot(String file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the activity's picture, whatever gravity or offset
            // its window has.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** One user action, as the start command reads it; false if the line is not one. */
    public boolean perform(String line) throws IOException {
        String before = describe();
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap": tap(arg); break;
            case "hold": hold(arg.split(" ")[0], Long.parseLong(arg.split(" ")[1])); break;
            case "type": type(arg); break;
            case "pick": if (arg.matches("\\d+")) pick(Integer.parseInt(arg)); else pick(arg); awaitChange(before); break;
            case "swipe": swipe(arg.split(" ")[0], arg.split(" ")[1]); break;
            case "back": back(); break;
            case "wait": run(Long.parseLong(arg)); return true;
            case "shot": shot(arg); break;
            case "print": return true;
            default: return false;
        }
        settle();
        return true;
    }

    /** The screen as text: its fragment, shown texts with their view ids, the dialog, new toasts and ad reports. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Fragment screen = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(
                activity.getResources().getIdentifier("fragment_container", "id", activity.getPackageName()));
        out.append("screen: ").append(screen != null ? screen.getClass().getSimpleName() : "-").append('\n');
        texts(activity.getWindow().getDecorView(), "", out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("dialog:\n");
            texts(dialog.getWindow().getDecorView(), "", out);
        }
        return out.toString();
    }

    /** Toasts, ad reports and the activities the app started outside itself (browser, mail, store, settings) since the last call. */
    public String news() {
        StringBuilder out = new StringBuilder();
        for (Intent opened = shadowOf(activity).getNextStartedActivity(); opened != null; opened = shadowOf(activity).getNextStartedActivity()) {
            if (opened.getComponent() == null || !opened.getComponent().getPackageName().equals(activity.getPackageName())) {
                String[] to = opened.getStringArrayExtra(Intent.EXTRA_EMAIL);
                String subject = opened.getStringExtra(Intent.EXTRA_SUBJECT);
                out.append("opens: ").append(opened.getAction()).append(' ').append(opened.getData())
                        .append(to != null ? " to " + String.join(", ", to) : "").append(subject != null ? " subject " + subject : "").append('\n');
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.toString().equals(lastToast)) {
            lastToast = toast.toString();
            out.append("toast: ").append(toast).append('\n');
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AdStandIn");
        for (; logsSeen < logs.size(); logsSeen++) {
            out.append("ad: ").append(logs.get(logsSeen).msg).append('\n');
        }
        return out.toString();
    }

    private void texts(View view, String prefix, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = (view.getId() >>> 24) != 0x7f ? null : activity.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            CharSequence text = view instanceof EditText && ((EditText) view).length() == 0 ? ((EditText) view).getHint() : ((TextView) view).getText();
            out.append("  ").append(prefix).append(id != null ? id : "-").append(": ")
                    .append(view instanceof EditText ? "[" + text + "]" : text)
                    .append(view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " (on)" : " (off)") : "")
                    .append('\n');
        } else if (id != null && view.isClickable()) {
            out.append("  ").append(prefix).append(id).append(" (button)\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (view instanceof RecyclerView && !child.getGlobalVisibleRect(new Rect())) {
                    continue; // scrolled out of sight
                }
                String rowPrefix = view instanceof RecyclerView ? prefix + "row " + ((RecyclerView) view).getChildAdapterPosition(child) + " " : prefix;
                texts(child, rowPrefix, out);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
