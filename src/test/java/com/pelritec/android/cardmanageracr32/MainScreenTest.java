/*
 * Checks how the main screen shows the card it reads at start: the certificate list with its
 * section texts, a token without a PIN, an unrecognized card, no card present, and a screen
 * recreated by rotation or from saved state. Each test arranges the shared card and device before
 * start(). device.framesReceived counts traffic to the card, which lets a test prove that no read
 * took place.
 */
package com.pelritec.android.cardmanageracr32;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    private List<String> listTexts(CMMainActivity main) {
        return texts(main.findViewById(R.id.LVCertList));
    }

    @Test
    public void readsTheCardIntoTheList() {
        CMMainActivity main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.LVCertList).getVisibility());
        // The list flattens to section headers, card number, then per certificate its name, issuer
        // and " - "; the second qualified certificate adds "Expired".
        assertEquals("[Card, Card number, 4123 0000 1111 2222, Qualified certificates, "
                + "Jan Nowak, Sample Qualified CA,  - , Jan Nowak, Sample Qualified CA,  - , Expired, "
                + "Common certificates, Jan Nowak Login, Sample Qualified CA,  - ]", listTexts(main).toString());
    }

    @Test
    public void tokenWithoutPinShowsPinNotInitialized() {
        card.qualified.pin = null;
        CMMainActivity main = start();
        List<String> texts = listTexts(main);
        // With no qualified PIN, text 4 joins the no-certificate and PIN-not-initialized messages
        // with a newline, and text 5 is the TnQCertificateList header.
        assertEquals(main.getString(R.string.TNoCertOnCard) + "\n" + main.getString(R.string.TPinNotInitialized), texts.get(4));
        assertEquals(main.getString(R.string.TnQCertificateList), texts.get(5));
    }

    @Test
    public void unrecognizedCardShowsItsErrorText() {
        card.identity = null;
        CMMainActivity main = start();
        TextView error = main.findViewById(R.id.TCardError);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The shown text equals CMUtil.getCardErrorText for an empty string and code 0xE1, and the
        // retry button shows as well.
        assertEquals(CMUtil.getCardErrorText(main, "", 0xE1), error.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.BNoCard).getVisibility());
    }

    @Test
    public void retryAndRefreshReadTheCardAgain() {
        device.remove();
        CMMainActivity main = start();
        assertEquals(View.VISIBLE, main.findViewById(R.id.TNoCard).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.BNoCard).getVisibility());
        host.rotate();
        main = (CMMainActivity) host.top();
        // The no-card view survives a rotation.
        assertEquals(View.VISIBLE, main.findViewById(R.id.TNoCard).getVisibility());
        device.insert(card);
        // Once the card is back, the retry button reads it and hides the no-card layout.
        main.findViewById(R.id.BNoCard).performClick();
        host.idleUntilDone(30000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.LVCertList).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.nocardLayout).getVisibility());
        card.common.certificates.clear();
        // Refresh reads the card again: with the common certificates cleared, the list shows the
        // no-certificate text.
        shadowOf(main).clickMenuItem(R.id.MIRefresh);
        host.idleUntilDone(30000);
        assertTrue(listTexts(main).contains(main.getString(R.string.TNoCertOnCard)));
    }

    @Test
    public void recreatedScreenKeepsTheListWithoutReading() {
        start();
        int frames = device.framesReceived;
        host.rotate();
        CMMainActivity main = (CMMainActivity) host.top();
        // An unchanged frame count shows the recreated screen kept its list without talking to the
        // card.
        assertEquals(frames, device.framesReceived);
        assertTrue(listTexts(main).contains("Jan Nowak Login"));
        // A screen recreated in a new process has only its saved state.
        Bundle saved = new Bundle();
        main.onSaveInstanceState(saved);
        // Clearing these static fields leaves the Bundle as the only source for the restored list.
        CMMainActivity.tInfo = CMMainActivity.qtInfo = null;
        CMMainActivity.certList = CMMainActivity.qcertList = null;
        CMMainActivity restored = Robolectric.buildActivity(CMMainActivity.class).setup(saved).get();
        assertEquals(frames, device.framesReceived);
        // The restored screen rebuilds the same texts without a read.
        assertEquals(listTexts(main), listTexts(restored));
    }
}
