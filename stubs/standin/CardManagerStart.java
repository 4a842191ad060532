package standin;

import com.pelritec.android.cardmanageracr32.CMMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app under Robolectric as Android would launch it, with the reader device
 * plugged in (start.reader=unplugged pulls it out) and the sample card in it (start.card names a
 * card folder, "none" leaves the slot empty). It waits until the card is read, prints the texts
 * on the screen and saves a screenshot to target/screen.png. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardManagerStart {

    @Test
    public void start() throws Exception {
        if ("unplugged".equals(System.getProperty("start.reader"))) {
            ReaderDevice.unplug();
        } else {
            ReaderDevice device = ReaderDevice.plug();
            String card = System.getProperty("start.card", "stubs/samplecard");
            if (!"none".equals(card)) {
                device.insert(SmartCard.load(new File(card)));
            }
        }
        AppHost host = new AppHost();
        host.launch(CMMainActivity.class);
        host.idleUntilDone(60000);
        System.out.println("==== screen: " + host.top().getTitle());
        for (String text : host.texts()) {
            System.out.println(text);
        }
        File png = new File("target/screen.png");
        host.screenshot(png);
        System.out.println("==== screenshot: " + png.getAbsolutePath());
    }
}
