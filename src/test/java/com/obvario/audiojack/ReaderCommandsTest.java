/*
 * Drives the reader's command layer: each call sends a request and the answer arrives through one
 * of the listeners, so every listener feeds a single queue that next() reads in order. Tests pair
 * each command with the event it must cause, so an extra or missing event shifts every later
 * assertion. They cover status and sleep settings, authentication and the key and ID settings, and
 * magnetic-stripe swipes, both AES-encrypted and DUKPT-encrypted. The swipes are decrypted here
 * with javax.crypto and checked against the track strings the simulated device swiped. The rest
 * covers contactless power-on and transmit, and raw frames seen from both ends.
 */
package com.obvario.audiojack;

import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.ReaderDevice;
import standin.SmartCard;

@RunWith(RobolectricTestRunner.class)
public class ReaderCommandsTest {

    private static final byte[] MASTER_KEY = SmartCard.hex("00112233445566778899AABBCCDDEEFF");
    private static final byte[] AES_KEY = SmartCard.hex("FFEEDDCCBBAA99887766554433221100");
    private static final String TRACK1 = "%B4123456789012345^NOWAK/JAN^2812101123400000000?";
    private static final String TRACK2 = ";4123456789012345=28121011234?";
    /** ANSI X9.24-1 test data: the initial key of BDK 0123456789ABCDEFFEDCBA9876543210 and KSN FFFF9876543210E00000. */
    private static final byte[] IPEK = SmartCard.hex("6AC292FAA1315B4D858AB3A3D7D5933A");
    private static final byte[] IKSN = SmartCard.hex("FFFF9876543210E00000");

    private ReaderDevice device;
    private AudioJackReader reader;
    /**
     * One FIFO queue for every listener: the order of events is the order in which the tests
     * consume them.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        device = ReaderDevice.plug();
        reader = new AudioJackReader((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
        // Each listener only queues its payload. A test learns which kind arrived by the cast in
        // next().
        reader.setOnResultAvailableListener((r, result) -> events.add(result));
        reader.setOnStatusAvailableListener((r, status) -> events.add(status));
        reader.setOnFirmwareVersionAvailableListener((r, version) -> events.add(version));
        reader.setOnAuthCompleteListener((r, code) -> events.add(code));
        reader.setOnCustomIdAvailableListener((r, id) -> events.add(id));
        reader.setOnDeviceIdAvailableListener((r, id) -> events.add(id));
        reader.setOnDukptOptionAvailableListener((r, enabled) -> events.add(enabled));
        reader.setOnTrackDataOptionAvailableListener((r, options) -> events.add(options));
        reader.setOnTrackDataAvailableListener((r, data) -> events.add(data));
        reader.setOnPiccAtrAvailableListener((r, atr) -> events.add(atr));
        reader.setOnPiccResponseApduAvailableListener((r, response) -> events.add(response));
        reader.start();
    }

    @After
    public void tearDown() {
        reader.stop();
    }

    @SuppressWarnings("unchecked")
    private <T> T next() throws InterruptedException {
        // Waits at most ten seconds. A missing answer fails the test instead of hanging it.
        Object o = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer from the reader", o);
        // The cast is unchecked, so a wrong expected type only fails where the caller uses the
        // value.
        return (T) o;
    }

    private int result() throws InterruptedException {
        return this.<Result>next().getErrorCode();
    }

    private void authenticate(byte[] key, int expected) throws InterruptedException {
        reader.authenticate(key);
        // A failed authentication first yields a Result with ERROR_VERIFICATION_FAILED, and only
        // then the auth code. A success yields the code alone.
        if (expected != AudioJackReader.AUTH_ERROR_SUCCESS) {
            assertEquals(Result.ERROR_VERIFICATION_FAILED, result());
        }
        assertEquals(expected, (int) this.<Integer>next());
    }

    /**
     * Decrypts in CBC mode with no padding and an all-zero IV of the cipher's block size: 16 bytes
     * for AES, 8 otherwise.
     */
    private static byte[] decrypt(String algorithm, byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance(algorithm + "/CBC/NoPadding");
        if (algorithm.equals("DESede")) {
            // Builds a 24-byte triple-DES key by placing the first 8 key bytes after the 16 given,
            // so bytes 16 to 23 repeat bytes 0 to 7.
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            key = k;
        }
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(new byte[algorithm.equals("AES") ? 16 : 8]));
        return c.doFinal(data);
    }

    @Test
    public void statusFirmwareSleepTimeoutAndSleep() throws Exception {
        assertTrue(reader.getStatus());
        Status status = next();
        // The simulated reader starts with battery level 1 and a 60-second sleep timeout.
        assertEquals(1, status.getBatteryLevel());
        assertEquals(60, status.getSleepTimeout());
        assertTrue(reader.setSleepTimeout(30));
        assertEquals(Result.ERROR_SUCCESS, result());
        reader.getStatus();
        assertEquals(30, this.<Status>next().getSleepTimeout());
        reader.setSleepTimeout(2);
        // A 2-second timeout is rejected with ERROR_INVALID_PARAMETER, and the earlier 30 stays in
        // effect.
        assertEquals(Result.ERROR_INVALID_PARAMETER, result());
        reader.getFirmwareVersion();
        assertEquals("AJR-FW-1.0.0", next());
        assertTrue(reader.sleep());
        assertEquals(Result.ERROR_SUCCESS, result());
    }

    @Test
    public void authenticationKeysAndIds() throws Exception {
        // The AES key is not the master key, so the first attempt fails before the master key
        // succeeds.
        authenticate(AES_KEY, AudioJackReader.AUTH_ERROR_FAILURE);
        authenticate(MASTER_KEY, AudioJackReader.AUTH_ERROR_SUCCESS);
        byte[] newMaster = SmartCard.hex("0F0E0D0C0B0A09080706050403020100");
        reader.setMasterKey(newMaster);
        assertEquals(Result.ERROR_SUCCESS, result());
        // After the master key changes, the old key fails and only the new one authenticates.
        authenticate(MASTER_KEY, AudioJackReader.AUTH_ERROR_FAILURE);
        authenticate(newMaster, AudioJackReader.AUTH_ERROR_SUCCESS);
        // The reader's AES key is set to the old master key's bytes, which is why the swipe below
        // decrypts with MASTER_KEY.
        reader.setAesKey(MASTER_KEY);
        assertEquals(Result.ERROR_SUCCESS, result());
        byte[] customId = "CUSTOM-ID1".getBytes();
        reader.setCustomId(customId);
        assertEquals(Result.ERROR_SUCCESS, result());
        reader.getCustomId();
        assertArrayEquals(customId, next());
        reader.getDeviceId();
        // The device ID is checked only for its length of 8 bytes.
        assertEquals(8, this.<byte[]>next().length);
        // A swipe now uses the new AES key.
        device.swipe(TRACK1, TRACK2);
        byte[] plain = decrypt("AES", MASTER_KEY, this.<AesTrackData>next().getTrackData());
        assertEquals(TRACK1, new String(plain, 0, TRACK1.length()));
    }

    @Test
    public void swipeWithAesThenWithDukpt() throws Exception {
        // The option flags are combined bitwise, and the same combination must come back from
        // getTrackDataOption.
        reader.setTrackDataOption(AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK2 | AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK2);
        assertEquals(Result.ERROR_SUCCESS, result());
        reader.getTrackDataOption();
        assertEquals(AudioJackReader.TRACK_DATA_OPTION_ENCRYPTED_TRACK2 | AudioJackReader.TRACK_DATA_OPTION_MASKED_TRACK2, (int) this.<Integer>next());

        device.swipe(TRACK1, TRACK2);
        AesTrackData aes = next();
        // The reported track lengths equal the swiped strings' lengths. Decryption yields whole
        // blocks, so the text is cut to those lengths.
        assertEquals(TRACK1.length(), aes.getTrack1Length());
        assertEquals(TRACK2.length(), aes.getTrack2Length());
        byte[] plain = decrypt("AES", AES_KEY, aes.getTrackData());
        assertEquals(TRACK1, new String(plain, 0, aes.getTrack1Length()));
        Track2Data track2 = new Track2Data(plain, 79, aes.getTrack2Length());
        assertEquals("4123456789012345", track2.getPrimaryAccountNumber());
        assertEquals("2812", track2.getExpirationDate());
        assertEquals("101", track2.getServiceCode());
        assertEquals("1234", track2.getDiscretionaryData());

        // Loading the initial KSN and key on the reader has to come before DUKPT is switched on.
        // The receiver below starts from the same pair to derive matching keys.
        reader.initializeDukpt(IKSN, IPEK);
        assertEquals(Result.ERROR_SUCCESS, result());
        reader.setDukptOption(true);
        assertEquals(Result.ERROR_SUCCESS, result());
        reader.getDukptOption();
        assertEquals(true, next());
        DukptReceiver receiver = new DukptReceiver();
        receiver.setKeySerialNumber(IKSN);
        receiver.loadInitialKey(IPEK);
        for (int swipe = 1; swipe <= 2; swipe++) {
            device.swipe(TRACK1, TRACK2);
            DukptTrackData dukpt = next();
            assertNull(dukpt.getTrack1Data());
            // Under DUKPT, track 1 is absent and the masked track 2 keeps the first six and last
            // four digits of the account number.
            assertEquals(";412345******2345=28121011234?", dukpt.getTrack2MaskedData());
            byte[] ksn = dukpt.getKeySerialNumber();
            assertTrue(DukptReceiver.compareKeySerialNumber(IKSN, ksn));
            // The KSN's counter rises by one per swipe, starting at 1.
            assertEquals(swipe, DukptReceiver.getEncryptionCounter(ksn));
            while (receiver.getEncryptionCounter() < DukptReceiver.getEncryptionCounter(ksn)) receiver.getKey();
            byte[] key = receiver.getKey();
            // Track 2 is decrypted with the data-encryption request key derived from the session
            // key, not with the session key itself.
            byte[] track = decrypt("DESede", DukptReceiver.generateDataEncryptionRequestKey(key), dukpt.getTrack2Data());
            assertEquals(TRACK2, new String(track, 0, dukpt.getTrack2Length()));
            byte[] mac = DukptReceiver.generateMac(DukptReceiver.generateMacRequestKey(key), track);
            // The frame carries only the first 4 bytes of the MAC computed over the decrypted
            // track.
            assertArrayEquals(Arrays.copyOf(mac, 4), dukpt.getTrack2Mac());
        }
        reader.setDukptOption(false);
        assertEquals(Result.ERROR_SUCCESS, result());
        reader.getDukptOption();
        assertEquals(false, next());
    }

    @Test
    public void dukptReceiverMeetsTheX924TestVectors() {
        DukptReceiver receiver = new DukptReceiver();
        receiver.setKeySerialNumber(IKSN);
        receiver.loadInitialKey(IPEK);
        // Expected session keys for the first three transactions after the initial key.
        String[] keys = {"042666B49184CFA368DE9628D0397BC9", "C46551CEF9FD24B0AA9AD834130D3BC7", "0DF3D9422ACA56E547676D07AD6BADFA"};
        byte[] first = receiver.getKey();
        assertArrayEquals(SmartCard.hex(keys[0]), first);
        // The PIN key expected here differs from the first key only in bytes 7 and 15, each
        // inverted (A3 to 5C, C9 to 36).
        assertArrayEquals(SmartCard.hex("042666B49184CF5C68DE9628D0397B36"), DukptReceiver.generatePinEncryptionKey(first));
        assertArrayEquals(SmartCard.hex(keys[1]), receiver.getKey());
        assertArrayEquals(SmartCard.hex(keys[2]), receiver.getKey());
        // After three keys the counter reads 4, so it reports the counter of the next key to be
        // produced.
        assertEquals(4, receiver.getEncryptionCounter());
    }

    @Test
    public void dukptTrackDataAtAnOffsetAndBatteryUnknown() {
        // 20 bytes laid out as the field comments below say, with a 10-byte KSN at indices 9 to
        // 18.
        byte[] frame = new byte[4 + 1 + 1 + 1 + 1 + 1 + 10 + 2];
        frame[4] = 0; // no track blocks
        frame[6] = 1; // battery
        frame[7] = 5; // track 1 length
        frame[8] = 6; // track 2 length
        for (int i = 0; i < 10; i++) frame[9 + i] = (byte) (i + 1);
        byte[] shifted = new byte[frame.length + 7];
        // The frame is moved 7 bytes into a larger array, so the parser must honour the offset
        // passed to it.
        System.arraycopy(frame, 0, shifted, 7, frame.length);
        DukptTrackData data = new DukptTrackData(shifted, 7, frame.length);
        assertEquals(6, data.getTrack2Length());
        assertArrayEquals(Arrays.copyOfRange(frame, 9, 19), data.getKeySerialNumber());
        // A 10-byte buffer is too short to hold a battery byte, and AesTrackData then reports -1.
        assertEquals(-1, new AesTrackData(new byte[10]).getBatteryStatus());
    }

    @Test
    public void contactlessCardInTheField() throws Exception {
        reader.piccPowerOn(1, AudioJackReader.PICC_CARD_TYPE_AUTO_RATS);
        // With no card in the field, power-on answers with error code 0xF6 instead of an ATR.
        assertEquals(0xF6, result());
        SmartCard picc = new SmartCard("CONTACTLESS-01");
        device.setPicc(picc);
        reader.piccPowerOn(1, AudioJackReader.PICC_CARD_TYPE_ISO14443_TYPE_A);
        assertArrayEquals(picc.atr, next());
        reader.piccTransmit(1, SmartCard.hex("00CADF2000"));
        byte[] r = next();
        assertEquals("CONTACTLESS-01", new String(r, 0, r.length - 2));
        // A 19-byte RF configuration of zeros is accepted.
        reader.setPiccRfConfig(new byte[19]);
        assertEquals(Result.ERROR_SUCCESS, result());
        reader.piccPowerOff();
        assertEquals(Result.ERROR_SUCCESS, result());
        reader.piccTransmit(1, SmartCard.hex("00CADF2000"));
        // After power-off the field is down, so transmit fails with 0xF6 again.
        assertEquals(0xF6, result());
    }

    @Test
    public void rawFramesGoOutAndComeBack() throws Exception {
        BlockingQueue<byte[]> raw = new LinkedBlockingQueue<>();
        reader.setOnRawDataAvailableListener((r, frame) -> raw.add(frame));
        int before = device.framesReceived;
        // Command byte 0x6E sends one frame to the device and brings back a Status event.
        assertTrue(reader.sendCommand(new byte[] {0x6E}));
        Status status = next();
        assertEquals(before + 1, device.framesReceived);
        byte[] frame = raw.poll(10, TimeUnit.SECONDS);
        // The raw frame answering 0x6E has 0x80 at index 3 and the sleep timeout at index 5,
        // matching the parsed Status.
        assertEquals(0x80, frame[3] & 0xFF);
        assertEquals(status.getSleepTimeout(), frame[5] & 0xFF);
        assertTrue(reader.verifyData(frame));
        reader.sendCommand(new byte[] {0x7F});
        assertEquals(Result.ERROR_INVALID_COMMAND, result());
        // An unknown command 0x7F gives ERROR_INVALID_COMMAND, and its raw frame carries 0x82 at
        // index 3.
        assertEquals(0x82, raw.poll(10, TimeUnit.SECONDS)[3] & 0xFF);
    }
}
