/*
 * Exercises the card info screen and the PIN, PUK and initialize screens it opens for each token.
 * Each test starts main, taps row 1 for card info, then taps a PIN or PUK row. submit fills the
 * next screen's fields, calls its OK handler directly and waits for card work to end. Checks cover
 * toasts, the card's stored PIN, PUK and retry counters, and the refreshed info rows.
 */
package com.pelritec.android.cardmanageracr32;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class PinManagementTest extends AppTestBase {

    /** Card info rows with both tokens: the qualified PIN / PUK, then the common PIN / PUK. */
    private static final int Q_PIN = 8, Q_PUK = 9, PIN = 12, PUK = 13;

    private Activity cardInfo() {
        start();
        // Row 1 of the main list opens card info.
        tap(1);
        assertTrue(host.top() instanceof CMCardInfoActivity);
        return host.top();
    }

    private void submit(String... fields) {
        Activity a = host.top();
        // Initialize takes new PUK, confirmation, new PIN, confirmation; the change screens take
        // old, new, confirmation. fields maps to these ids by position and needs at least as many
        // values.
        int[] ids = a instanceof CMPinInitializeActivity
                ? new int[] {R.id.ENewPuk, R.id.EConfPuk, R.id.ENewPin, R.id.EConfPin}
                : new int[] {R.id.EOldPin, R.id.ENewPin, R.id.EConfirmPin};
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(fields[i]);
        if (a instanceof CMPinInitializeActivity) ((CMPinInitializeActivity) a).OnBOkClick(null);
        else ((CMPinChangeActivity) a).OnBOkClick(null);
        host.idleUntilDone(30000);
    }

    @Test
    public void cardInfoShowsCardAndBothTokens() {
        // Zero tries shows the common PIN row as Locked, in red, with Unlock PIN.
        card.common.pinTries = 0;
        Activity info = cardInfo();
        assertEquals("[Reader, ACR32]", row(1).toString());
        assertEquals("[Card number, 4123 0000 1111 2222]", row(2).toString());
        assertEquals("[Card model, Sample 3.0]", row(3).toString());
        assertEquals("[Public memory, 32000 / 31298 free]", row(4).toString());
        assertEquals("[PIN and PUK length, from 6 to 8 characters]", row(7).toString());
        assertEquals("[PIN, OK, Change PIN]", row(Q_PIN).toString());
        assertEquals("[PUK, OK, Change PUK]", row(Q_PUK).toString());
        assertEquals("[PIN and PUK length, from 4 to 8 characters]", row(11).toString());
        assertEquals("[PIN, Locked, Unlock PIN]", row(PIN).toString());
        ListView list = list();
        TextView state = list.getAdapter().getView(PIN, null, list).findViewById(R.id.TCardNumber);
        assertEquals(Color.RED, state.getCurrentTextColor());
    }

    @Test
    public void changePinRightWrongAndLocking() {
        Activity info = cardInfo();
        tap(PIN);
        // 1234 is the common PIN the card starts with; success closes back to card info.
        submit("1234", "4321", "4321");
        assertEquals(info.getString(R.string.ToPinChangeOkText), toast());
        assertEquals("4321", card.common.pin);
        assertSame(info, host.top());
        tap(PIN);
        submit("1111", "5555", "5555");
        assertEquals(info.getString(R.string.ToPinFailText), toast());
        // A wrong old PIN costs one try, 3 to 2, and keeps the change screen on top, so the next
        // submit retries there.
        assertEquals(2, card.common.pinTries);
        submit("4321", "5555", "5555");
        assertEquals(info.getString(R.string.ToPinChangeOkText), toast());
        // A right PIN resets the counter to 3.
        assertEquals(3, card.common.pinTries);
        card.common.pinTries = 1;
        tap(PIN);
        // With one try left a wrong PIN locks it; the screen closes and the row now offers Unlock
        // PIN.
        submit("1111", "6666", "6666");
        assertEquals(info.getString(R.string.ToPinLockedText), toast());
        assertSame(info, host.top());
        assertEquals("[PIN, Locked, Unlock PIN]", row(PIN).toString());
    }

    @Test
    public void resetLockedPinWithPukAndLockThePuk() {
        card.qualified.pinTries = 0;
        Activity info = cardInfo();
        tap(Q_PIN);
        // On a locked qualified PIN the screen resets it: the first field takes the PUK, then the
        // new PIN twice.
        submit("12345678", "654321", "654321");
        assertEquals(info.getString(R.string.ToPinResetOkText), toast());
        assertEquals("654321", card.qualified.pin);
        assertEquals("[PIN, OK, Change PIN]", row(Q_PIN).toString());
        card.qualified.pinTries = 0;
        card.qualified.pukTries = 1;
        // Back on main, Refresh reads the changed counters before card info is reopened.
        host.back();
        shadowOf(host.top()).clickMenuItem(R.id.MIRefresh);
        host.idleUntilDone(30000);
        tap(1);
        tap(Q_PIN);
        // A wrong PUK with one try left locks the PUK, and the row's action becomes the
        // ToCantResetPinLocked text.
        submit("11111111", "654321", "654321");
        assertEquals(info.getString(R.string.ToPukLockedText), toast());
        assertEquals("[PIN, Locked, " + info.getString(R.string.ToCantResetPinLocked) + "]", row(Q_PIN).toString());
    }

    @Test
    public void changePuk() {
        Activity info = cardInfo();
        tap(Q_PUK);
        submit("12345678", "87654321", "87654321");
        assertEquals(info.getString(R.string.ToPukChangeOkText), toast());
        assertEquals("87654321", card.qualified.puk);
        tap(Q_PUK);
        // After one wrong old PUK the counter shows 2.
        submit("12345678", "11112222", "11112222");
        assertEquals(info.getString(R.string.ToPukFailText), toast());
        assertEquals(2, card.qualified.pukTries);
    }

    @Test
    public void initialiseTokenWithoutPin() {
        // A qualified token with no PIN, no PUK and no certificates.
        card.qualified.pin = card.qualified.puk = null;
        card.qualified.certificates.clear();
        Activity info = cardInfo();
        assertEquals("[PIN, Not initialized, Initialize]", row(Q_PIN).toString());
        tap(Q_PIN);
        assertTrue(host.top() instanceof CMPinInitializeActivity);
        // Initialize takes the PUK and the PIN, each entered twice.
        submit("87654321", "87654321", "246810", "246810");
        assertEquals(info.getString(R.string.ToPinInitialized), toast());
        assertEquals("87654321", card.qualified.puk);
        assertEquals("246810", card.qualified.pin);
        assertEquals("[PIN, OK, Change PIN]", row(Q_PIN).toString());
        host.back();
        assertSame(main, host.top());
        List<String> texts = texts(main.findViewById(R.id.LVCertList));
        // Back on main, the qualified section shows only the no-certificate text, without the
        // not-initialized line.
        assertEquals(main.getString(R.string.TNoCertOnCard), texts.get(4));
    }

    @Test
    public void screensCheckTheirFieldsBeforeTheCard() {
        Activity info = cardInfo();
        tap(PIN);
        // Every field check fails before any card work, so the PIN and its tries stay as they
        // were.
        submit("", "4321", "4321");
        assertEquals(info.getString(R.string.ToOldPinNotEnteredText), toast());
        submit("1234", "12", "12");
        // A new PIN that is too short is reported with the screen's required-length label text.
        assertEquals(host.top().<TextView>findViewById(R.id.TRequiredPinLength).getText().toString(), toast());
        submit("1234", "4321", "4322");
        assertEquals(info.getString(R.string.ToPinNotConfirmedText), toast());
        assertEquals("1234", card.common.pin);
        assertEquals(3, card.common.pinTries);
    }
}
