/*
 * Tests the audio-jack card reader's contact slot from two sides: the ACReader facade that powers
 * the card and answers its identity, and AudioJackReader's calls for power, protocol choice, APDU
 * transmit, control codes and frame checks. Each test plugs a simulated reader with a fresh card
 * in setUp, and tests that call startReader get a started AudioJackReader that tearDown stops
 * again. The power tests check the slot's state after each call, from negotiable and specific to
 * present and absent. The refusal tests check the exception that each fault raises. The card's
 * counters (apduCount, protocol) show what actually reached the card.
 */
package com.obvario.audiojack;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import com.pelritec.android.cardmanageracr32.ACReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReaderDevice;
import standin.SmartCard;

@RunWith(RobolectricTestRunner.class)
public class CardSlotTest {

    private static final byte[] GET_IDENTITY = SmartCard.hex("00CADF2000");
    /** T=0 only: no TD1, so no TCK. */
    private static final byte[] T0_ATR = SmartCard.hex("3B 02 41 42");
    /** Specific mode: TD1 offers T=1, TA2 = 01 (T=1). */
    private static final byte[] SPECIFIC_ATR = atrWithTck("3B 90 11 11 01");

    private ReaderDevice device;
    private SmartCard card;
    private AudioJackReader reader;

    @Before
    public void setUp() {
        device = ReaderDevice.plug();
        card = new SmartCard("1234567890123456");
        device.insert(card);
    }

    @After
    public void tearDown() {
        if (reader != null) {
            reader.stop();
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private AudioJackReader startReader() {
        // The reader is kept in the field so tearDown can stop it even when an assertion fails
        // partway.
        reader = new AudioJackReader((AudioManager) context().getSystemService(Context.AUDIO_SERVICE));
        reader.start();
        return reader;
    }

    /**
     * Appends one zero byte and then overwrites it with the XOR of every byte after the first (the
     * leading 3B is left out), so the result is always one byte longer than the hex given.
     */
    private static byte[] atrWithTck(String hex) {
        byte[] atr = SmartCard.hex(hex + "00");
        int x = 0;
        // The loop stops before the last index, so the placeholder byte never goes into its own
        // checksum.
        for (int i = 1; i < atr.length - 1; i++) {
            x ^= atr[i];
        }
        atr[atr.length - 1] = (byte) x;
        return atr;
    }

    @Test
    public void getACReaderPowersTheCardAndCachesItsIdentity() {
        ACReader acr = ACReader.GetACReader(context());
        try {
            assertArrayEquals(card.atr, acr.GetATR(0));
            assertEquals(ACReader.CARD_PRES_NO_CHANGE, acr.CardStatus());
            assertEquals(1, card.protocol);
            byte[] r = acr.Transmit(GET_IDENTITY);
            // Rebuilds the response as text: all bytes but the last two as characters, then the
            // two status bytes in upper-case hex.
            assertEquals("1234567890123456 90 00", new String(r, 0, r.length - 2) + " " + String.format("%02X %02X", r[r.length - 2], r[r.length - 1]));
            // A second identical request must not raise the card's APDU count, so the reader is
            // expected to answer it from its cache.
            int apdus = card.apduCount;
            assertArrayEquals(r, acr.Transmit(GET_IDENTITY));
            assertEquals(apdus, card.apduCount);
        } finally {
            acr.Close();
        }
    }

    @Test
    public void getACReaderWithoutCardOrWithoutReader() {
        device.remove();
        ACReader acr = ACReader.GetACReader(context());
        assertNotNull(acr);
        assertNull(acr.GetATR(0));
        // With no card, CardStatus reports 0 rather than CARD_PRES_NO_CHANGE.
        assertEquals(0, acr.CardStatus());
        acr.Close();
        ReaderDevice.unplug();
        // Once the reader itself is unplugged, GetACReader returns no object at all.
        assertNull(ACReader.GetACReader(context()));
    }

    @Test
    public void powerColdResetPowerDownAndEmptySlot() throws Exception {
        startReader();
        assertArrayEquals(card.atr, reader.power(0, AudioJackReader.CARD_COLD_RESET, 3000));
        assertArrayEquals(card.atr, reader.getAtr(0));
        // After a cold reset the slot waits in the negotiable state until a protocol is chosen.
        assertEquals(AudioJackReader.CARD_NEGOTIABLE, reader.getState(0));
        assertNull(reader.power(0, AudioJackReader.CARD_POWER_DOWN, 3000));
        // Power-down keeps the card counted as present but drops its ATR.
        assertEquals(AudioJackReader.CARD_PRESENT, reader.getState(0));
        assertNull(reader.getAtr(0));
        device.remove();
        try {
            reader.power(0, AudioJackReader.CARD_COLD_RESET, 3000);
            fail();
        } catch (RemovedCardException e) {
            // The removal is only noticed on the next power call, which both throws and moves the
            // slot to absent.
            assertEquals(AudioJackReader.CARD_ABSENT, reader.getState(0));
        }
    }

    @Test
    public void silentCardAndBadAtrAreRefused() throws Exception {
        startReader();
        card.silent = true;
        try {
            reader.power(0, AudioJackReader.CARD_COLD_RESET, 3000);
            fail();
        } catch (UnresponsiveCardException e) {
        }
        card.silent = false;
        // The ATR offers T=1 and so needs a check byte, and the last byte does not match it, so
        // the card is refused as unsupported rather than as silent.
        card.atr = SmartCard.hex("3B 80 01 00"); // TD1 offers T=1, wrong TCK
        try {
            reader.power(0, AudioJackReader.CARD_COLD_RESET, 3000);
            fail();
        } catch (UnsupportedCardException e) {
        }
        ReaderDevice.unplug();
        try {
            // With the reader unplugged no answer comes, so the call ends in its timeout.
            reader.power(0, AudioJackReader.CARD_COLD_RESET, 500);
            fail();
        } catch (CommunicationTimeoutException e) {
        }
    }

    @Test
    public void setProtocolChoosesT1ThenTransmits() throws Exception {
        startReader();
        reader.power(0, AudioJackReader.CARD_COLD_RESET, 3000);
        try {
            // Transmit is refused while the slot is still negotiable.
            reader.transmit(0, GET_IDENTITY, 3000);
            fail();
        } catch (InvalidDeviceStateException e) {
        }
        // PROTOCOL_TX lets the reader pick a protocol, and for the default card it settles on T=1.
        assertEquals(AudioJackReader.PROTOCOL_T1, reader.setProtocol(0, AudioJackReader.PROTOCOL_TX, 1000));
        assertEquals(AudioJackReader.CARD_SPECIFIC, reader.getState(0));
        assertEquals(AudioJackReader.PROTOCOL_T1, reader.getProtocol(0));
        byte[] r = reader.transmit(0, GET_IDENTITY, 3000);
        assertEquals("1234567890123456", new String(r, 0, r.length - 2));
        // The same command gives the same status bytes whether it is sent through transmit or
        // wrapped in an XFR_BLOCK control call.
        assertArrayEquals(SmartCard.hex("6D00"), reader.transmit(0, SmartCard.hex("00B0000000"), 3000));
        assertArrayEquals(SmartCard.hex("6D00"), reader.control(0, AudioJackReader.IOCTL_CCID_XFR_BLOCK, SmartCard.hex("00B0000000"), 3000));
        // An escape with payload byte 1 returns the firmware version text.
        assertEquals("AJR-FW-1.0.0", new String(reader.control(0, AudioJackReader.IOCTL_CCID_ESCAPE, new byte[] {1}, 3000)));
    }

    @Test
    public void setProtocolT0OnlyCardAndMismatch() throws Exception {
        startReader();
        card.atr = T0_ATR;
        reader.power(0, AudioJackReader.CARD_COLD_RESET, 3000);
        try {
            // Asking for T=1 on a card whose ATR offers only T=0 fails before anything is
            // negotiated.
            reader.setProtocol(0, AudioJackReader.PROTOCOL_T1, 1000);
            fail();
        } catch (ProtocolMismatchException e) {
        }
        assertEquals(AudioJackReader.PROTOCOL_T0, reader.setProtocol(0, AudioJackReader.PROTOCOL_TX, 1000));
        // The card's own protocol field shows that T=0 was really applied.
        assertEquals(0, card.protocol);
    }

    @Test
    public void specificModeCardSkipsPps() throws Exception {
        startReader();
        card.atr = SPECIFIC_ATR;
        // The card refuses speed changes, yet power and setProtocol still succeed with T=1 already
        // in place.
        card.refusesSpeedChange = true;
        reader.power(0, AudioJackReader.CARD_COLD_RESET, 3000);
        // This ATR puts the slot straight into the specific state after the reset.
        assertEquals(AudioJackReader.CARD_SPECIFIC, reader.getState(0));
        assertEquals(AudioJackReader.PROTOCOL_T1, reader.getProtocol(0));
        assertEquals(AudioJackReader.PROTOCOL_T1, reader.setProtocol(0, AudioJackReader.PROTOCOL_TX, 1000));
        assertNotNull(reader.transmit(0, GET_IDENTITY, 3000));
    }

    @Test
    public void refusedPpsIsRetriedWithDefaultParameters() throws Exception {
        startReader();
        // Even with its speed-change request refused, the reader still ends up in T=1 and can
        // transmit.
        card.refusesSpeedChange = true;
        reader.power(0, AudioJackReader.CARD_COLD_RESET, 3000);
        assertEquals(AudioJackReader.PROTOCOL_T1, reader.setProtocol(0, AudioJackReader.PROTOCOL_TX, 1000));
        assertNotNull(reader.transmit(0, GET_IDENTITY, 3000));
    }

    @Test
    public void createFrameAndVerifyDataAgree() {
        // The reader is never started, since only frame building and checking are exercised.
        AudioJackReader r = new AudioJackReader((AudioManager) context().getSystemService(Context.AUDIO_SERVICE));
        byte[] frame = r.createFrame(new byte[] {0x6E});
        assertTrue(r.verifyData(frame));
        // Flipping the lowest bit of byte 3 must break verification.
        frame[3] ^= 1;
        assertFalse(r.verifyData(frame));
    }
}
