package standin;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the phone's audio output jack: the samples that an AudioTrack plays with
 * write(short[]) go to the reader device plugged into it (ReaderDevice), at the pace of 44.1 kHz
 * audio. Robolectric's own ShadowAudioTrack does not see write(short[]).
 */
@Implements(AudioTrack.class)
public class ShadowReaderAudioTrack extends ShadowAudioTrack {

    private final Pacer pacer = new Pacer();
    private long played;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        ReaderDevice device = ReaderDevice.current();
        if (device != null) {
            device.play(this, audioData, offsetInShorts, sizeInShorts, played);
        }
        played += sizeInShorts / 2;
        pacer.pace(sizeInShorts / 2);
        return sizeInShorts;
    }

    /** Sleeps so that the samples go at 44.1 kHz from the first one on. */
    static final class Pacer {
        private long start = -1;
        private long frames;

        void pace(int count) {
            if (start < 0) {
                start = System.nanoTime();
            }
            frames += count;
            long due = start + frames * 1_000_000_000L / 44100;
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
