package com.obvario.audiojack;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderDevice;
import standin.SmartCard;

@RunWith(RobolectricTestRunner.class)
public class CardSlotTest {

    private ReaderDevice device;
    private SmartCard card;
    private AudioJackReader reader;

    @Before
    public void setUp() {
        device = ReaderDevice.plug();
        card = new SmartCard("1234567890123456");
        device.insert(card);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        reader = new AudioJackReader(audio);
        reader.start();
    }

    @After
    public void tearDown() {
        reader.stop();
    }

    @Test
    public void coldResetGivesAtrAndT1IsNegotiated() throws Exception {
        long t = System.currentTimeMillis();
        byte[] atr = reader.power(0, AudioJackReader.CARD_COLD_RESET, 3000);
        System.out.println("power took " + (System.currentTimeMillis() - t));
        assertArrayEquals(card.atr, atr);
        assertEquals(AudioJackReader.CARD_NEGOTIABLE, reader.getState(0));
        assertEquals(AudioJackReader.PROTOCOL_T1, reader.setProtocol(0, 3, 1000));
        byte[] r = reader.transmit(0, SmartCard.hex("00CADF2000"), 4000);
        assertEquals("1234567890123456", new String(r, 0, r.length - 2));
        System.out.println("all took " + (System.currentTimeMillis() - t));
    }
}
