package standin;

import com.obvario.audiojack.CRC16;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Stand-in for the audio-jack card reader device. It listens to the phone's audio output (the
 * left channel, through ShadowReaderAudioTrack), demodulates the command frames there, answers
 * as the reader would, and plays its answer frames into the phone's recorder (through
 * ShadowAudioRecord's source), both at 44.1 kHz.
 *
 * Line coding towards the phone: Manchester cells of 16 samples (the level after the mid-cell
 * edge is the bit), each byte a start bit, 8 data bits LSB first, even parity and stop bits.
 *
 * Settings: plug() / unplug(), insert(card) / remove(), and the card's own settings (SmartCard).
 */
public class ReaderDevice {

    private static final short HIGH = 20000;
    private static final short LOW = -20000;
    private static final int READ_BLOCK = 2048;

    private static volatile ReaderDevice current;
    private static final ShadowReaderAudioTrack.Pacer silencePacer = new ShadowReaderAudioTrack.Pacer();

    /** The card in the contact slot, or null. */
    public volatile SmartCard card;
    /** Frames the device took from the phone and frames it sent, for tries that look at them. */
    public int framesReceived;

    // phone -> device demodulation
    private Object track;
    private int uartBits = -1;
    private int uartValue;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private int frameLength;

    // device -> phone modulation
    private final ArrayDeque<Boolean> bits = new ArrayDeque<Boolean>();
    private boolean cellBit = true;
    private int cellPos;
    private final ShadowReaderAudioTrack.Pacer recordPacer = new ShadowReaderAudioTrack.Pacer();

    final ReaderCommands commands = new ReaderCommands(this);

    /** The phone's recorder hears the plugged device, or silence. */
    private static final ShadowAudioRecord.AudioRecordSource SOURCE = new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
            return record(audioData, offset, size);
        }
    };

    /** Plugs a new reader into the phone's audio jack and returns it. */
    public static ReaderDevice plug() {
        ReaderDevice device = new ReaderDevice();
        current = device;
        ShadowAudioRecord.setSource(SOURCE);
        return device;
    }

    /** Pulls the reader out: the phone's output goes nowhere and its recorder hears silence. */
    public static void unplug() {
        current = null;
        ShadowAudioRecord.setSource(SOURCE);
    }

    static ReaderDevice current() {
        return current;
    }

    public void insert(SmartCard card) {
        this.card = card;
    }

    public void remove() {
        card = null;
    }

    /** Puts a contactless card in the reader's field, or takes it away (null). */
    public void setPicc(SmartCard card) {
        commands.picc = card;
    }

    /** Swipes a magnetic card with these two tracks through the reader's head. */
    public synchronized void swipe(String track1, String track2) throws Exception {
        commands.swipe(track1, track2);
    }

    static byte[] concatAll(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static int record(short[] audioData, int offset, int size) {
        int n = Math.min(size, READ_BLOCK);
        ReaderDevice device = current;
        if (device == null) {
            Arrays.fill(audioData, offset, offset + n, (short) 0);
            silencePacer.pace(n);
        } else {
            device.fill(audioData, offset, n);
            device.recordPacer.pace(n);
        }
        return n;
    }

    /** Takes samples that the phone plays; framesBefore counts the frames the track played before. */
    synchronized void play(Object fromTrack, short[] data, int offset, int size, long framesBefore) {
        if (fromTrack != track) {
            track = fromTrack;
            uartBits = -1;
            frame.reset();
        }
        boolean pilot = false;
        for (int i = 0; i + 1 < size; i += 2) {
            pilot |= data[offset + i + 1] != 0;
            if ((framesBefore + i / 2) % 16 == 12) {
                uart(data[offset + i] < 0 ? 1 : 0);
            }
        }
        if (pilot) {
            commands.pilotTone();
        }
    }

    private void uart(int bit) {
        if (uartBits < 0) {
            if (bit == 0) {
                uartBits = 0;
                uartValue = 0;
            }
            return;
        }
        uartBits++;
        if (uartBits <= 8) {
            uartValue |= bit << (uartBits - 1);
        } else if (uartBits == 9) {
            if ((Integer.bitCount(uartValue) & 1) != bit) {
                uartBits = -1;
            }
        } else {
            uartBits = -1;
            if (bit == 1) {
                frameByte(uartValue);
            }
        }
    }

    private void frameByte(int b) {
        if (frame.size() == 0 && b != 0x23) {
            return;
        }
        frame.write(b);
        byte[] f = frame.toByteArray();
        if (f.length == 3) {
            frameLength = ((f[1] & 0xFF) << 8) | (f[2] & 0xFF);
            if (frameLength < 3 || frameLength > 300) {
                frame.reset();
            }
        } else if (f.length == 3 + frameLength) {
            frame.reset();
            CRC16 crc = new CRC16();
            crc.update(f, 0, f.length - 2);
            long value = (f[f.length - 2] & 0xFF) | ((f[f.length - 1] & 0xFF) << 8);
            if (crc.getValue() == value) {
                framesReceived++;
                commands.handle(Arrays.copyOfRange(f, 3, f.length - 2));
            } else {
                send(0x82, 0xFD); // Result: invalid checksum
            }
        }
    }

    /** Sends an answer frame of the given type to the phone. */
    synchronized void send(int type, byte[] data) {
        byte[] f = new byte[data.length + 6];
        f[0] = 0x23;
        f[1] = (byte) ((data.length + 3) >> 8);
        f[2] = (byte) (data.length + 3);
        f[3] = (byte) type;
        System.arraycopy(data, 0, f, 4, data.length);
        CRC16 crc = new CRC16();
        crc.update(f, 0, f.length - 2);
        f[f.length - 2] = (byte) crc.getValue();
        f[f.length - 1] = (byte) (crc.getValue() >> 8);
        sendRaw(f);
    }

    void send(int type, int... data) {
        byte[] b = new byte[data.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) data[i];
        }
        send(type, b);
    }

    /** Puts bytes on the line as they are. */
    synchronized void sendRaw(byte[] bytes) {
        for (byte value : bytes) {
            bits.add(false);
            int parity = 0;
            for (int i = 0; i < 8; i++) {
                boolean bit = ((value >> i) & 1) != 0;
                bits.add(bit);
                parity ^= bit ? 1 : 0;
            }
            bits.add(parity == 1);
            bits.add(true);
            bits.add(true);
            bits.add(true);
        }
    }

    private synchronized void fill(short[] out, int offset, int n) {
        for (int i = 0; i < n; i++) {
            if (cellPos == 16) {
                cellPos = 0;
                Boolean next = bits.poll();
                cellBit = next == null || next;
            }
            boolean level = cellPos < 8 ? !cellBit : cellBit;
            out[offset + i] = level ? HIGH : LOW;
            cellPos++;
        }
    }
}
