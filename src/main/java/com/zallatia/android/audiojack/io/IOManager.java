package com.zallatia.android.audiojack.io;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.android.audiojack.AudiojackControllerMsg;
import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.ReaderInfo;
import com.zallatia.android.audiojack.StructConfigParameters;
import com.zallatia.android.audiojack.tools.UMLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Audio input and output of the SDK: records the reader through AudioRecord, plays commands and
 * tones through AudioTrack, and decodes the F2F frames that the reader answers with.
 */
public class IOManager {
	private static final String TAG = "SDK::IOManager";

	/** Recorded audio kept while no call reads it: 5 s in chunks of 10 ms. */
	private static final int MAX_CHUNKS = 500;

	public interface ICancel {
		boolean isCanceled();
	}

	public interface ResponseProcessor {
		/**
		 * @param response the frames decoded since the last call
		 * @return true to end the call as parsed
		 */
		boolean processResponse(List<byte[]> response);

		/** Called once per call, when the first sound is heard. */
		void processSound();
	}

	public static class RPDResult {
		public enum Status { PARSED, TIMEDOUT, CANCELED, FAILED }

		public final Status status;
		/** Every frame decoded during the call, or null when there was none. */
		public final List<byte[]> data;

		RPDResult(Status status, List<byte[]> data) {
			this.status = status;
			this.data = data;
		}

		public boolean isParsed() {
			return status == Status.PARSED;
		}

		public boolean isTimedOut() {
			return status == Status.TIMEDOUT;
		}

		public boolean isCanceledOrFailed() {
			return status == Status.CANCELED || status == Status.FAILED;
		}
	}

	private final Context _context;
	private final ReaderInfo.DEVICE_TYPE _deviceType;
	private final AudioManager _audioManager;
	private final TonePlayer _tonePlayer = new TonePlayer();
	private final UARTPlayerAudioTrack _waveLog = new UARTPlayerAudioTrack();
	private volatile Player _player;
	private volatile StructConfigParameters _config = null;
	private volatile boolean _attached = false;
	private volatile boolean _saveLog = false;

	private RecordThread _recordThread = null;
	private final LinkedBlockingQueue<short[]> _heard = new LinkedBlockingQueue<short[]>();

	private final Object _rpdLock = new Object();
	private volatile boolean _listenOnlyRunning = false;
	private volatile boolean _endListen = false;

	public IOManager(AudiojackControllerMsg umrMsg, Context context, ReaderInfo.DEVICE_TYPE deviceType) {
		_context = context;
		_deviceType = deviceType;
		_audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		_player = new Player(deviceType);
	}

	public void release() {
		// ends a call in progress
		_attached = false;
		stopRecordThread();
		_tonePlayer.setPlayingTone(null);
		_player.release();
	}

	/**
	 * Hands the config to the players and the recorder; the recorder restarts when its rate or
	 * source changes.
	 */
	public synchronized void setConfig(StructConfigParameters config) {
		StructConfigParameters old = _config;
		_config = config.clone();
		_player.setConfig(_config);
		_tonePlayer.setConfig(_config);
		// the wave log holds recorded audio, so its header gives the input rate
		StructConfigParameters logConfig = _config.clone();
		logConfig.setFrequenceOutput(_config.getFrequenceInput());
		_waveLog.setConfig(logConfig);

		if (old != null && isRecording() && (old.getFrequenceInput() != _config.getFrequenceInput()
				|| old.getUseVoiceRecognition() != _config.getUseVoiceRecognition())) {
			stopRecordThread();
			startRecordThread();
		}
	}

	public void setAttached(boolean attached) {
		_attached = attached;
	}

	public void setSaveLog(boolean saveLog) {
		_saveLog = saveLog;
	}

	public TonePlayer getTonePlayer() {
		return _tonePlayer;
	}

	public synchronized void resetPlayer() {
		_player.release();
		_player = new Player(_deviceType);
		if (_config != null)
			_player.setConfig(_config);
	}

	public void notifyTaskFinished() {
		_player.stopCommand();
	}

	public void setDeviceMediaVolumeToMax() {
		setDeviceMediaVolumeToMaxMinusArg(0);
	}

	public void setDeviceMediaVolumeToMaxMinusArg(int steps) {
		int max = _audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, max - steps), 0);
	}

	/**
	 * Deletes the wave logs.
	 *
	 * @return how many were deleted
	 */
	public int deleteLogs() {
		return UMLog.deleteLogs(new File(Common.getMyStorageFilePath(_context)), "IDT_Log_Wave_");
	}

	// -----------------------------------------------------------------------
	// recording
	// -----------------------------------------------------------------------

	public synchronized void startRecordThread() {
		if (_config == null || isRecording())
			return;
		_recordThread = new RecordThread(_config);
		_recordThread.start();
	}

	public synchronized void stopRecordThread() {
		RecordThread thread = _recordThread;
		_recordThread = null;
		if (thread == null)
			return;
		thread.running = false;
		while (thread.isAlive()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized boolean isRecording() {
		return _recordThread != null && _recordThread.isAlive();
	}

	private class RecordThread extends Thread {
		volatile boolean running = true;
		private final int rate;
		private final int source;

		RecordThread(StructConfigParameters config) {
			super("UMRecord");
			rate = config.getFrequenceInput();
			source = config.getUseVoiceRecognition() != 0 ? MediaRecorder.AudioSource.VOICE_RECOGNITION
					: MediaRecorder.AudioSource.MIC;
		}

		@Override
		public void run() {
			int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord recorder = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, rate / 5));
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				UMLog.w(TAG, "recorder not initialized at " + rate + " Hz");
				recorder.release();
				return;
			}
			recorder.startRecording();
			short[] buffer = new short[Math.max(1, rate / 100)];
			while (running) {
				int n = recorder.read(buffer, 0, buffer.length);
				if (n > 0) {
					_heard.offer(Arrays.copyOf(buffer, n));
					while (_heard.size() > MAX_CHUNKS)
						_heard.poll();
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			}
			recorder.stop();
			recorder.release();
		}
	}

	// -----------------------------------------------------------------------
	// record, play and decode
	// -----------------------------------------------------------------------

	/**
	 * Plays the command (when withPlay and it is not null) and decodes what the reader answers
	 * until waitSec pass, the processor accepts a frame, the call is canceled or the reader is
	 * detached. Calls run one at a time; a call that plays ends a call that only listens.
	 */
	public RPDResult recordPlayDecode(byte[] cmd, double waitSec, ICancel cancel, ResponseProcessor proc,
			boolean recordAfterPlay, boolean maximizeVolumeAfterPlay, boolean withPlay) {
		if (withPlay && _listenOnlyRunning)
			_endListen = true;
		synchronized (_rpdLock) {
			_listenOnlyRunning = !withPlay;
			_endListen = false;
			try {
				return decodeCall(withPlay ? cmd : null, waitSec, cancel, proc, recordAfterPlay,
						maximizeVolumeAfterPlay);
			} finally {
				_listenOnlyRunning = false;
				if (withPlay && cmd != null)
					_player.stopCommand();
			}
		}
	}

	private RPDResult decodeCall(byte[] cmd, double waitSec, ICancel cancel, ResponseProcessor proc,
			boolean recordAfterPlay, boolean maximizeVolumeAfterPlay) {
		StructConfigParameters config = _config;
		if (config == null || !_attached)
			return new RPDResult(RPDResult.Status.FAILED, null);
		startRecordThread();

		// recording starts where the audio heard before is dropped
		if (cmd != null && recordAfterPlay)
			_player.startPlayingCommand(cmd);
		_heard.clear();
		if (cmd != null && !recordAfterPlay)
			_player.startPlayingCommand(cmd);
		if (cmd != null && maximizeVolumeAfterPlay)
			setDeviceMediaVolumeToMax();

		F2FDecoder decoder = new F2FDecoder(config.getFrequenceInput(), config.getBaudRate());
		ByteArrayOutputStream wave = _saveLog ? new ByteArrayOutputStream() : null;
		List<byte[]> data = new ArrayList<byte[]>();
		RPDResult.Status status = RPDResult.Status.TIMEDOUT;
		boolean soundHeard = false;
		long end = System.nanoTime() + (long) (waitSec * 1e9);
		while (true) {
			if (cancel != null && cancel.isCanceled()) {
				status = RPDResult.Status.CANCELED;
				break;
			}
			if (!_attached) {
				status = RPDResult.Status.FAILED;
				break;
			}
			long left = end - System.nanoTime();
			if (_endListen || left <= 0)
				break;
			short[] chunk;
			try {
				chunk = _heard.poll(Math.min(left, 20000000L), TimeUnit.NANOSECONDS);
			} catch (InterruptedException e) {
				chunk = null;
			}
			if (chunk == null)
				continue;
			if (wave != null)
				for (short s : chunk)
					wave.write(s / 256 + 128);

			List<byte[]> frames = decoder.decode(chunk);
			if (!soundHeard && decoder.soundHeard) {
				soundHeard = true;
				if (proc != null)
					proc.processSound();
			}
			if (!frames.isEmpty()) {
				data.addAll(frames);
				if (proc != null && proc.processResponse(frames)) {
					status = RPDResult.Status.PARSED;
					break;
				}
			}
		}
		if (wave != null && wave.size() > 0)
			_waveLog.writethedata(wave.toByteArray(), wave.size(), false);
		return new RPDResult(status, data.isEmpty() ? null : data);
	}

	/**
	 * Reads F2F from 16-bit samples by the intervals between level changes: at least 3/4 of a bit
	 * time is a 0, two shorter ones a 1. A quiet stretch over 2 bit times ends a burst, and one
	 * burst is one frame.
	 */
	private static class F2FDecoder {
		private static final int THRESHOLD = 1000;
		private final double bitTime;
		private final List<Integer> bits = new ArrayList<Integer>();
		private long position = 0;
		private long lastEdge = 0;
		private int level = 0;
		private int quiet = 0;
		private boolean inBurst = false;
		private boolean halfBit = false;
		boolean soundHeard = false;

		F2FDecoder(int sampleRate, int baudRate) {
			bitTime = (double) sampleRate / baudRate;
		}

		List<byte[]> decode(short[] samples) {
			List<byte[]> frames = new ArrayList<byte[]>();
			for (short s : samples) {
				position++;
				int l = s > THRESHOLD ? 1 : (s < -THRESHOLD ? -1 : 0);
				if (l == 0) {
					if (inBurst && ++quiet > 2 * bitTime) {
						inBurst = false;
						byte[] frame = frame();
						if (frame != null)
							frames.add(frame);
					}
					continue;
				}
				quiet = 0;
				if (!inBurst) {
					inBurst = soundHeard = true;
					bits.clear();
					halfBit = false;
				} else if (l != level) {
					interval(position - lastEdge);
				} else {
					continue;
				}
				level = l;
				lastEdge = position;
			}
			return frames;
		}

		private void interval(long length) {
			if (length >= 0.75 * bitTime) {
				bits.add(0);
				halfBit = false;
			} else if (halfBit) {
				bits.add(1);
				halfBit = false;
			} else {
				halfBit = true;
			}
		}

		/** Skips the leading one-bits, then reads start bit, 8 data bits and stop bit per byte. */
		private byte[] frame() {
			int i = 0;
			while (i < bits.size() && bits.get(i) == 1)
				i++;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while (i + 10 <= bits.size() && bits.get(i) == 0 && bits.get(i + 9) == 1) {
				int value = 0;
				for (int k = 0; k < 8; k++)
					value |= bits.get(i + 1 + k) << k;
				out.write(value);
				i += 10;
			}
			return out.size() > 0 ? out.toByteArray() : null;
		}
	}
}
