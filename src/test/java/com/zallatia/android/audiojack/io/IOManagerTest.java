/*
 * Tests `IOManager.recordPlayDecode` against audio that a `ReaderStandIn` hands out through
 * Robolectric's `ShadowAudioRecord`. `hear()` queues samples, and `listen()` records and decodes
 * without playing anything. The processor collects every decoded frame and counts sound callbacks,
 * and its return value is taken from `accept`. `canceled` is read through the cancel lambda on
 * each call. The tests cover frame decoding at two rates and both polarities, timeouts, cancel and
 * detach, one call ending another, and playing then decoding bytes through
 * `FreqCommPlayerAudioTrack`.
 */
package com.zallatia.android.audiojack.io;

import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;
import com.zallatia.android.audiojack.StructConfigParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ReaderStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class IOManagerTest {
    /**
     * Contains 0x00 and 0xFF, which give runs of eight equal data bits, besides mixed values.
     */
    private static final byte[] BYTES = { 0x56, 0x69, 0x00, (byte) 0xFF, 0x32, 0x00, 0x30, 0x0E, 0x02, 0x25, 0x42, 0x3F,
            0x0D, (byte) 0xA5, 0x11, 0x03 };
    private IOManager io;
    private ReaderStandIn standIn;
    private final List<byte[]> processed = new ArrayList<byte[]>();
    private int sounds = 0;
    /**
     * Returned from `processResponse`. With false, the two-burst test gets a timed-out result
     * holding both frames rather than a parsed one.
     */
    private boolean accept = true;
    /**
     * Volatile so a value set on the test thread is seen by whatever thread evaluates the cancel
     * lambda.
     */
    private volatile boolean canceled = false;

    private final IOManager.ResponseProcessor processor = new IOManager.ResponseProcessor() {
        @Override
        public boolean processResponse(List<byte[]> response) {
            // Frames are accumulated across calls, so tests that reuse the list clear it first.
            processed.addAll(response);
            return accept;
        }

        @Override
        public void processSound() {
            sounds++;
        }
    };

    @Before
    public void setUp() {
        io = new IOManager(null, RuntimeEnvironment.getApplication(), DEVICE_TYPE.DEVICE_UNIMAG);
        // Without this the call fails at once, as `cancelOrDetachEndsTheCall` shows.
        io.setAttached(true);
        // Default: 48 kHz input at 9600 baud, which is 5 samples per bit, with direction 0.
        configure(48000, 9600, 0);
    }

    @After
    public void tearDown() {
        io.release();
    }

    private void configure(int rate, int baud, int direction) {
        StructConfigParameters c = new StructConfigParameters();
        c.setFrequenceInput(rate);
        c.setBaudRate(baud);
        c.setDirectionOutputWave((short) direction);
        io.setConfig(c);
    }

    private IOManager.RPDResult listen(double seconds) {
        // Null means nothing is played and the call only listens; the three trailing flags are all
        // false here.
        return io.recordPlayDecode(null, seconds, () -> canceled, processor, false, false, false);
    }

    private void hear(short[] audio) {
        // Created once per test, because its constructor registers it as the audio listener and
        // record source. Queued audio is handed out as given, so its 9600 baud does not limit the
        // rates tested.
        if (standIn == null)
            standIn = new ReaderStandIn(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        standIn.queue(audio);
    }

    @Test
    public void aBurstIsOneFrameAtEitherPolarityAndRate() {
        // 48000/9600 gives 5 samples per bit; 11025/2400 gives about 4.59, so bit edges fall
        // between samples.
        int[][] rates = { { 48000, 9600 }, { 11025, 2400 } };
        for (int[] rate : rates) {
            configure(rate[0], rate[1], 0);
            for (boolean inverted : new boolean[] { false, true }) {
                processed.clear();
                // `inverted` flips the starting polarity of every level, so the decoder must
                // accept either sign.
                hear(ReaderStandIn.f2f(BYTES, rate[0], rate[1], inverted));
                IOManager.RPDResult r = listen(2);
                assertTrue(r.isParsed());
                // One burst must decode to exactly one frame holding all 16 bytes.
                assertEquals(1, r.data.size());
                assertArrayEquals(BYTES, r.data.get(0));
            }
        }
    }

    @Test
    public void twoBurstsAreTwoFramesAndOneSound() {
        accept = false;
        short[] first = ReaderStandIn.f2f(new byte[] { 0x02, 0x41, 0x03 }, 48000, 9600, false);
        short[] second = ReaderStandIn.f2f(new byte[] { 0x06, 0x02 }, 48000, 9600, true);
        // `copyOf` pads with zeros, leaving 100 silent samples between the bursts; the second
        // burst is inverted.
        short[] both = Arrays.copyOf(first, first.length + 100 + second.length);
        System.arraycopy(second, 0, both, first.length + 100, second.length);
        hear(both);
        IOManager.RPDResult r = listen(0.6);
        assertTrue(r.isTimedOut());
        assertEquals(2, r.data.size());
        assertArrayEquals(new byte[] { 0x06, 0x02 }, r.data.get(1));
        // Both frames reached the processor, which kept refusing them, so the call ran to its 0.6
        // s limit.
        assertEquals(2, processed.size());
        assertEquals(1, sounds);
    }

    @Test
    public void silenceTimesOutWithNoData() {
        // Nothing is queued, so the record source returns only zero samples.
        hear(new short[0]);
        IOManager.RPDResult r = listen(0.3);
        assertTrue(r.isTimedOut());
        // On silence the result carries null data, not an empty list.
        assertNull(r.data);
        assertEquals(0, sounds);
    }

    @Test
    public void cancelOrDetachEndsTheCall() {
        canceled = true;
        // A lambda that is already true gives CANCELED; once detached the call gives FAILED even
        // with cancel false.
        assertEquals(IOManager.RPDResult.Status.CANCELED, listen(5).status);
        canceled = false;
        io.setAttached(false);
        assertEquals(IOManager.RPDResult.Status.FAILED, listen(5).status);
    }

    @Test
    public void aCallThatPlaysEndsACallThatOnlyListens() throws Exception {
        final IOManager.RPDResult[] listened = new IOManager.RPDResult[1];
        // Asks to listen for 20 s; the test expects the playing call to end it far sooner.
        Thread listener = new Thread(() -> listened[0] = listen(20));
        long start = System.currentTimeMillis();
        listener.start();
        Thread.sleep(300);
        IOManager.RPDResult played = io.recordPlayDecode(new byte[] { 0x01 }, 0.2, null, processor, false, false, true);
        listener.join(5000);
        assertTrue(listened[0].isTimedOut());
        assertTrue(played.isTimedOut());
        // Both calls ended well before the listener's 20 s, so the playing call cut the listener
        // short.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    public void theFreqCommTrackReadsBackAsTheBytesPlayed() {
        final ByteArrayOutputStream played = new ByteArrayOutputStream();
        // Captures every byte written to any AudioTrack, so the played command can be fed back as
        // recorded audio.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        FreqCommPlayerAudioTrack freqComm = new FreqCommPlayerAudioTrack();
        StructConfigParameters c = new StructConfigParameters();
        c.setDirectionOutputWave((short) 1);
        freqComm.setConfig(c);
        freqComm.getCommandAudioTrack(BYTES).release();

        byte[] pcm = played.toByteArray();
        short[] audio = new short[pcm.length / 2];
        for (int i = 0; i < audio.length; i++)
            audio[i] = (short) (((pcm[2 * i] & 0xFF) - 128) * 256);
        hear(audio);
        IOManager.RPDResult r = listen(2);
        assertTrue(r.isParsed());
        assertArrayEquals(BYTES, r.data.get(0));
    }
}
