package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the stand-in Android device (Robolectric runs Android itself): it starts
 * activities as the system would, runs the main looper, starts the activities that an activity
 * asks for, hands results back when one finishes, and reads or photographs the screen.
 */
public class AppHost {

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /** Intents for other apps (a chooser, say), which the host does not start. */
    public final List<Intent> external = new ArrayList<>();

    /** Starts the app's launcher activity from a launcher intent. */
    public <T extends Activity> T launch(Class<T> activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pelritec.android.cardmanageracr32", activity.getName());
        push(activity, intent, -1);
        return activity.cast(top());
    }

    private void push(Class<? extends Activity> cls, Intent intent, int requestCode) {
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        startIntents.add(intent);
        requestCodes.add(requestCode);
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper until the condition holds, then settles the activity stack. */
    public void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        settle();
    }

    /** Waits until no progress dialog is showing. */
    public void idleUntilDone(long timeoutMs) {
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return !(d instanceof android.app.ProgressDialog) || !d.isShowing();
        }, timeoutMs);
    }

    /** Starts what the top activity asked for and closes what has finished, passing results back. */
    public void settle() {
        boolean changed = true;
        while (changed) {
            changed = false;
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = top();
            org.robolectric.shadows.ShadowActivity.IntentForResult next =
                    shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(next.intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    push(cls, next.intent, next.requestCode);
                    changed = true;
                } catch (Exception e) {
                    external.add(next.intent);
                }
                continue;
            }
            if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                Intent intent = startIntents.remove(startIntents.size() - 1);
                int request = requestCodes.remove(requestCodes.size() - 1);
                int resultCode = shadowOf(done.get()).getResultCode();
                Intent data = shadowOf(done.get()).getResultIntent();
                done.pause().stop().destroy();
                if (request >= 0) {
                    shadowOf(top()).receiveResult(intent, resultCode, data);
                }
                changed = true;
            }
        }
    }

    /** Presses back on the top activity. */
    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Recreates the top activity, as turning the screen does. */
    public void rotate() {
        stack.get(stack.size() - 1).recreate();
        settle();
    }

    /** The texts that are shown: the top activity, a dialog over it and the latest toast. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(top().getWindow().getDecorView(), out);
        if (top() instanceof TabActivity) {
            // Robolectric's TabHost keeps each tab's intent: the current tab's activity is run here.
            TabHost tabs = ((TabActivity) top()).getTabHost();
            Intent content = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
            try {
                Activity tab = Robolectric.buildActivity(Class.forName(content.getComponent().getClassName())
                        .asSubclass(Activity.class), content).setup().get();
                collect(tab.getWindow().getDecorView(), out);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            collect(d.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** The texts of the latest toast, or an empty list. */
    public static List<String> toast() {
        List<String> out = new ArrayList<>();
        Toast t = ShadowToast.getLatestToast();
        if (t != null && t.getView() != null) {
            collect(t.getView(), out);
        } else if (t != null) {
            out.add(ShadowToast.getTextOfLatestToast());
        }
        return out;
    }

    public static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof AdapterView) {
            Adapter a = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                collect(a.getView(i, null, (ViewGroup) v), out);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Saves a picture of the top activity's window as PNG. */
    public void screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        int w = 480, h = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
