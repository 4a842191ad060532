/*
 * Drives the app from system properties: start sets up the device and card, launches the main
 * activity, then runs each ";"-separated step, skipping blank ones. insert, remove and file: act
 * on the device or storage directly; every other step goes to act, which finds its target through
 * view, id, button and find, and throws on an unknown step. After each step the host settles and
 * idles before print runs. With start.card=none the sample card is still loaded but not inserted,
 * so a later insert step puts the sample card in. print clears host.external after listing it, so
 * each step shows only the intents sent since the previous print.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.pelritec.android.cardmanageracr32.CMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start: runs the app under Robolectric as Android would launch it, with the reader device
 * plugged in (start.reader=unplugged pulls it out) and the sample card in it (start.card names a
 * card folder, "none" leaves the slot empty). It waits until the card is read, prints the texts
 * on the screen and saves a screenshot to target/screen.png. Not part of the plain test run.
 *
 * start.do lists what a user does next, separated by ";": tap:N (row N of the screen's list), tab:N,
 * menu:ID (menu item), type:ID=TEXT (into a field), click:ID, press:TEXT (a button by its text,
 * on the screen or in a dialog), check:ID (a radio button in a dialog), insert, remove (the card),
 * file:PATH (copies a file to the storage root), back, rotate. After each step the screen and the latest toast are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardManagerStart {

    private AppHost host;

    @Test
    public void start() throws Exception {
        ReaderDevice device = null;
        SmartCard card = null;
        if ("unplugged".equals(System.getProperty("start.reader"))) {
            ReaderDevice.unplug();
        } else {
            device = ReaderDevice.plug();
            String folder = System.getProperty("start.card", "stubs/samplecard");
            card = SmartCard.load(new File("none".equals(folder) ? "stubs/samplecard" : folder));
            if (!"none".equals(folder)) {
                device.insert(card);
            }
        }
        host = new AppHost();
        host.launch(CMMainActivity.class);
        host.idleUntilDone(60000);
        print("start");
        for (String step : System.getProperty("start.do", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            if (step.equals("insert")) {
                device.insert(card);
            } else if (step.equals("remove")) {
                device.remove();
            } else if (step.startsWith("file:")) {
                File from = new File(step.substring(5));
                java.nio.file.Files.copy(from.toPath(), new File(android.os.Environment.getExternalStorageDirectory(), from.getName()).toPath());
            } else {
                act(step);
            }
            host.settle();
            host.idleUntilDone(60000);
            print(step);
        }
        File png = new File("target/screen.png");
        host.screenshot(png);
        System.out.println("==== screenshot: " + png.getAbsolutePath());
    }

    private void act(String step) {
        Activity top = host.top();
        String arg = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("tap:")) {
            ListView list = find(top.getWindow().getDecorView(), ListView.class);
            int row = Integer.parseInt(arg);
            View v = list.getAdapter().getView(row, null, list);
            list.performItemClick(v, row, list.getAdapter().getItemId(row));
        } else if (step.startsWith("tab:")) {
            ((android.app.TabActivity) top).getTabHost().setCurrentTab(Integer.parseInt(arg));
        } else if (step.startsWith("menu:")) {
            shadowOf(top).clickMenuItem(id(top, arg));
        } else if (step.startsWith("type:")) {
            String[] kv = arg.split("=", 2);
            ((EditText) view(kv[0])).setText(kv[1]);
        } else if (step.startsWith("click:")) {
            view(arg).performClick();
        } else if (step.startsWith("check:")) {
            ((RadioButton) view(arg)).setChecked(true);
        } else if (step.startsWith("press:")) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()
                    && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null
                    && arg.contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return;
            }
            View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : top.getWindow().getDecorView();
            Button b = button(root, arg);
            if (b == null) {
                b = button(top.getWindow().getDecorView(), arg);
            }
            b.performClick();
        } else if (step.equals("back")) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                d.dismiss();
            } else {
                host.back();
            }
        } else if (step.equals("rotate")) {
            host.rotate();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private View view(String idName) {
        Activity top = host.top();
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id(top, idName)) : null;
        return v != null ? v : top.findViewById(id(top, idName));
    }

    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.isShown()) {
            return (Button) v;
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v) && v.isShown()) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private void print(String step) {
        System.out.println("==== after " + step + ": " + host.top().getClass().getSimpleName()
                + " \"" + host.top().getTitle() + "\"");
        for (String text : host.texts()) {
            System.out.println(text.replace("\n", " / "));
        }
        System.out.println("---- toast: " + AppHost.toast());
        for (android.content.Intent i : host.external) {
            System.out.println("---- for another app: " + i + " " + i.getExtras());
        }
        host.external.clear();
    }
}
