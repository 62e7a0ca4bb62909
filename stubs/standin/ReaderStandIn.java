/*
 * STAND-IN for the card reader device in the headset jack; it is not the real reader. It hears
 * what the library plays through Robolectric's ShadowAudioTrack, and answers in F2F sound through
 * ShadowAudioRecord, as the reader would:
 * - a set-baud command for its own baud -> its power-up answer {0x06, code}, or for VP3300_AJ and
 *   UNIPAY_I_V the 16-byte "connected" packet;
 * - a 2400 Hz tone (UNIMAG_PRO) -> its power-up answer;
 * - any other command -> {0x06} + the bytes it decoded; nothing when nothing decodes.
 * It answers 100 ms after what was played ends. swipe(data) sends the card frame {0x02, data, 0x03}
 * 100 ms later.
 */
package standin;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;

import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class ReaderStandIn implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
    private static final byte[] VP3300_CONNECTED = { 0x56, 0x69, 0x56, 0x4F, 0x74, 0x65, 0x63, 0x68, 0x32, 0x00,
            0x30, 0x00, 0x00, 0x00, 0x48, 0x0E };
    private static final int AMPLITUDE = 12000;

    private final DEVICE_TYPE type;
    private final int baud;
    private final LinkedList<Answer> answers = new LinkedList<Answer>();
    private volatile int recordRate = 48000;
    private short[] sounding = null;
    private int soundingPos = 0;

    private static class Answer {
        final long due;
        final byte[] frame;
        final short[] audio;

        Answer(long due, byte[] frame, short[] audio) {
            this.due = due;
            this.frame = frame;
            this.audio = audio;
        }
    }

    public ReaderStandIn(DEVICE_TYPE type, int baud) {
        this.type = type;
        this.baud = baud;
        ShadowAudioTrack.addAudioDataListener(this);
        ShadowAudioRecord.setSourceProvider(record -> {
            recordRate = record.getSampleRate();
            return this;
        });
    }

    public void plugIn() {
        headset(1);
    }

    public void unplug() {
        headset(0);
    }

    private void headset(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A card swipe: the reader sends {0x02, data, 0x03}. */
    public void swipe(byte[] data) {
        byte[] frame = new byte[data.length + 2];
        frame[0] = 0x02;
        System.arraycopy(data, 0, frame, 1, data.length);
        frame[frame.length - 1] = 0x03;
        send(System.currentTimeMillis() + 100, frame, null);
    }

    /** Audio to hand out as recorded, 100 ms from now. */
    public void queue(short[] audio) {
        send(System.currentTimeMillis() + 100, null, audio);
    }

    private void send(long due, byte[] frame, short[] audio) {
        synchronized (answers) {
            answers.add(new Answer(due, frame, audio));
        }
    }

    // -----------------------------------------------------------------------
    // hearing
    // -----------------------------------------------------------------------

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        int channels = format.getChannelCount();
        int rate = format.getSampleRate();
        int[] levels = new int[data.length / channels];
        for (int i = 0; i < levels.length; i++) {
            int u = data[i * channels] & 0xFF;
            levels[i] = u > 168 ? 1 : (u < 88 ? -1 : 0);
        }
        byte[] answer = answerFor(levels, rate, channels);
        if (answer != null)
            send(System.currentTimeMillis() + levels.length * 1000L / rate + 100, answer, null);
    }

    private byte[] answerFor(int[] levels, int rate, int channels) {
        if (Math.abs((double) rate / levels.length - 2400) < 50)
            return type == DEVICE_TYPE.DEVICE_UNIMAG_PRO ? powerUpAnswer() : null;

        List<byte[]> heard = new ArrayList<byte[]>();
        if (type == DEVICE_TYPE.DEVICE_UNIMAG || type == DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
            byte[] bytes = f2fDecode(levels, (double) rate / baud);
            if (bytes.length > 0)
                heard.add(bytes);
        } else {
            double unit = channels == 1 ? (double) rate / baud : (rate == 48000 ? 5 : 2);
            heard.addAll(symbolDecode(levels, unit));
            int[] inverted = new int[levels.length];
            for (int i = 0; i < levels.length; i++)
                inverted[i] = -levels[i];
            heard.addAll(symbolDecode(inverted, unit));
        }
        for (byte[] bytes : heard)
            if (bytes.length >= 4 && bytes[0] == 0x02 && bytes[1] == 'B' && bytes[2] == baud / 100
                    && bytes[bytes.length - 1] == 0x03)
                return powerUpAnswer();
        if (heard.isEmpty())
            return null;
        byte[] answer = new byte[heard.get(0).length + 1];
        answer[0] = 0x06;
        System.arraycopy(heard.get(0), 0, answer, 1, answer.length - 1);
        return answer;
    }

    private byte[] powerUpAnswer() {
        switch (type) {
        case DEVICE_UNIMAG_PRO:
            return new byte[] { 0x06, 0x01 };
        case DEVICE_UNIMAG:
            return new byte[] { 0x06, 0x02 };
        case DEVICE_UNIPAY:
            return new byte[] { 0x06, 0x0A };
        case DEVICE_VP3300_AJ:
        case DEVICE_UNIPAY_I_V:
            return VP3300_CONNECTED.clone();
        default:
            return new byte[] { 0x06, 0x00 };
        }
    }

    /** F2F by level-change intervals: 3/4 of a bit time or more is a 0, two shorter ones a 1. */
    private static byte[] f2fDecode(int[] levels, double bitTime) {
        List<Integer> bits = new ArrayList<Integer>();
        boolean half = false;
        int last = 0;
        for (int i = 1; i < levels.length; i++) {
            if (levels[i] == levels[i - 1])
                continue;
            if (i - last >= 0.75 * bitTime) {
                bits.add(0);
                half = false;
            } else if (half) {
                bits.add(1);
                half = false;
            } else {
                half = true;
            }
            last = i;
        }
        int i = 0;
        while (i < bits.size() && bits.get(i) == 1)
            i++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (; i + 10 <= bits.size() && bits.get(i) == 0 && bits.get(i + 9) == 1; i += 10) {
            int value = 0;
            for (int k = 0; k < 8; k++)
                value |= bits.get(i + 1 + k) << k;
            out.write(value);
        }
        return out.toByteArray();
    }

    /**
     * Symbol waveforms: a run of 3 or more high units (the power-up mark) starts a message; each
     * data symbol is a low start unit, 4 bits lowest first (high-low a 0, low-high a 1) and a high
     * stop unit; two symbols, low nibble first, make a byte. Idle glitches shorter than a unit are
     * dropped.
     */
    private static List<byte[]> symbolDecode(int[] levels, double unit) {
        List<int[]> runs = new ArrayList<int[]>();
        for (int i = 0; i < levels.length;) {
            int j = i;
            while (j < levels.length && levels[j] == levels[i])
                j++;
            int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            if (levels[i] == 0 && j - i < unit) {
                // glitch: dropped
            } else if (last != null && last[0] == levels[i]) {
                last[1] += j - i;
            } else {
                runs.add(new int[] { levels[i], j - i });
            }
            i = j;
        }
        List<Integer> u = new ArrayList<Integer>();
        for (int[] run : runs)
            for (long n = Math.round(run[1] / unit); n > 0; n--)
                u.add(run[0]);

        List<byte[]> messages = new ArrayList<byte[]>();
        ByteArrayOutputStream message = null;
        int lowNibble = -1;
        for (int i = 0; i < u.size();) {
            if (u.get(i) == 1) {
                int j = i;
                while (j < u.size() && u.get(j) == 1)
                    j++;
                if (j - i >= 3) {
                    addMessage(messages, message);
                    message = new ByteArrayOutputStream();
                    lowNibble = -1;
                }
                i = j;
            } else if (u.get(i) == -1 && message != null && i + 9 < u.size() && u.get(i + 9) == 1) {
                int nibble = 0;
                for (int k = 0; k < 4 && nibble >= 0; k++) {
                    int a = u.get(i + 1 + 2 * k), b = u.get(i + 2 + 2 * k);
                    if (a == -1 && b == 1)
                        nibble |= 1 << k;
                    else if (a != 1 || b != -1)
                        nibble = -1;
                }
                if (nibble < 0) {
                    addMessage(messages, message);
                    message = null;
                    i++;
                } else {
                    if (lowNibble < 0) {
                        lowNibble = nibble;
                    } else {
                        message.write(lowNibble | nibble << 4);
                        lowNibble = -1;
                    }
                    i += 10;
                }
            } else {
                i++;
            }
        }
        addMessage(messages, message);
        return messages;
    }

    private static void addMessage(List<byte[]> messages, ByteArrayOutputStream message) {
        if (message != null && message.size() > 0)
            messages.add(message.toByteArray());
    }

    // -----------------------------------------------------------------------
    // answering
    // -----------------------------------------------------------------------

    /**
     * F2F at the given rate and baud as 16-bit samples: 8 one-bits, each byte as a 0 start bit, 8
     * data bits lowest first and a 1 stop bit, then 4 one-bits.
     */
    public static short[] f2f(byte[] data, int rate, int baud, boolean inverted) {
        int[] bits = new int[8 + data.length * 10 + 4];
        int n = 0;
        for (int i = 0; i < 8; i++)
            bits[n++] = 1;
        for (byte b : data) {
            bits[n++] = 0;
            for (int k = 0; k < 8; k++)
                bits[n++] = (b >> k) & 1;
            bits[n++] = 1;
        }
        for (int i = 0; i < 4; i++)
            bits[n++] = 1;

        double bitTime = (double) rate / baud;
        short[] audio = new short[(int) Math.round(bits.length * bitTime)];
        int level = inverted ? AMPLITUDE : -AMPLITUDE;
        int s = 0;
        for (int k = 0; k < bits.length; k++) {
            level = -level;
            int mid = (int) Math.round((k + 0.5) * bitTime);
            for (int end = (int) Math.round((k + 1) * bitTime); s < end; s++) {
                if (s == mid && bits[k] == 1)
                    level = -level;
                audio[s] = (short) level;
            }
        }
        return audio;
    }

    /**
     * `isBlocking` is ignored in this stub: every read fills all `sizeInShorts` samples, with
     * zeros when nothing is due, and sleeps for their play time. A non-blocking AudioRecord read
     * instead returns at once with only the samples available.
     */
    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        int rate = recordRate;
        synchronized (answers) {
            for (int i = 0; i < sizeInShorts; i++) {
                if ((sounding == null || soundingPos >= sounding.length) && !answers.isEmpty()
                        && answers.getFirst().due <= System.currentTimeMillis()) {
                    Answer a = answers.removeFirst();
                    sounding = a.audio != null ? a.audio : f2f(a.frame, rate, baud, false);
                    soundingPos = 0;
                }
                boolean playing = sounding != null && soundingPos < sounding.length;
                audioData[offsetInShorts + i] = playing ? sounding[soundingPos++] : 0;
            }
        }
        try {
            Thread.sleep(sizeInShorts * 1000L / rate);
        } catch (InterruptedException e) {
        }
        return sizeInShorts;
    }
}
