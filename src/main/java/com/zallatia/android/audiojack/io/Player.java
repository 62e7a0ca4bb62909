package com.zallatia.android.audiojack.io;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.zallatia.android.audiojack.ReaderInfo;
import com.zallatia.android.audiojack.StructConfigParameters;

/*
 ** Play data.
 ** All units of frequency are hertz. All units of length are in audio frames(2 bytes).
 */
class Player {
	/** Configuration for command AudioTrack. */
	static final int kAUDIO_CHANNEL = AudioFormat.CHANNEL_OUT_STEREO; // To output 2 channels.
	/**
	 * AudioTrack 8-bit PCM is unsigned: byte -128 is 0x80, the midpoint, -1 is 255 and 1 is near
	 * the bottom.
	 */
	static final int kAUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT; // Linear PCM format.
	private static final int kFRAME_SIZE = 2; // Length of 1 frame in byte. If use stereo, one frame is 2 bytes, composed by one byte for each channel (high byte and low byte orderby).

	/** command for send data to device. */
	private AudioTrack command_At;
	PlayerAudioTrack playerAudioTrack = null;

	/**
	 * Any other device type, including null, gets FreqCommPlayerAudioTrack.
	 */
	public Player(ReaderInfo.DEVICE_TYPE deviceType) {
		if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY) {
			playerAudioTrack = new UARTPlayerAudioTrack();
		} else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
			playerAudioTrack = new UniJackCommandEncoder();
		} else if (deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
				|| deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			playerAudioTrack = new UniPayIIICommandEncoder();
		} else
			playerAudioTrack = new FreqCommPlayerAudioTrack();

	}

	public void release() {
		stopCommand();

		if (command_At != null) {
			command_At.release();
			command_At = null;
		}

	}

	/**
	 * @param frequency
	 *            square wave frequency (hertz).
	 * @param audioSampleRate
	 *            playback frequency (hertz).
	 * @return one period of the square wave as audio frames.
	 */
	static byte[] synthesizeSquareWavePeriod(StructConfigParameters config, int frequency, int audioSampleRate) {
		// check arguments
		if (frequency <= 0 || audioSampleRate <= 0) {
			throw new IllegalArgumentException();
		}

		// declarations
		int totalPeriods = (int) Math.round((double) audioSampleRate / frequency);
		// Two frames are zero markers. An odd frame goes to the positive half: 23 gives 11 and 10,
		// 24 gives 11 and 11.
		int totalHalfPeriodsPos = totalPeriods / 2 - 1 + (totalPeriods & 1); // adding remaining wave length
		int totalHalfPeriodsNeg = totalPeriods / 2 - 1;
		// initializations
		byte[] zero = { -128, -128 };
		byte[] positive = { -1, 1 };
		byte[] negative = { 1, -1 };

		// Any nonzero direction swaps the channel levels.
		if (config.getDirectionOutputWave() != 0) {
			byte[] temp = positive;
			positive = negative;
			negative = temp;
		}

		// The ratio must round to at least 2, or the zero frames overrun the array and arraycopy
		// throws.
		byte[] waveform = new byte[kFRAME_SIZE * totalPeriods];
		// calculations
		int offset = 0;
		System.arraycopy(zero, 0, waveform, offset, kFRAME_SIZE);
		offset += kFRAME_SIZE;
		for (int i = 0; i < totalHalfPeriodsPos; i++) {
			System.arraycopy(positive, 0, waveform, offset, kFRAME_SIZE);
			offset += kFRAME_SIZE;
		}
		System.arraycopy(zero, 0, waveform, offset, kFRAME_SIZE);
		offset += kFRAME_SIZE;
		for (int i = 0; i < totalHalfPeriodsNeg; i++) {
			System.arraycopy(negative, 0, waveform, offset, kFRAME_SIZE);
			offset += kFRAME_SIZE;
		}

		return waveform;

	}

	public void setConfig(StructConfigParameters newConfig) {
		// Refuses a config change while a command plays.
		if (command_At != null)
			if (command_At.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				throw new IllegalStateException();

		if (newConfig == null)
			throw new NullPointerException();

		release();
		playerAudioTrack.setConfig(newConfig);

	}

	public void startPlayingCommand(byte[] command) {
		if (command == null)
			throw new NullPointerException();

		checkInitializationState();

		// Only one command track is held, so the previous one is stopped and released first.
		stopCommand();

		command_At = playerAudioTrack.getCommandAudioTrack(command);
		command_At.play();

		return;

	}

	public void stopCommand() {
		try {
			if (command_At != null) {
				command_At.stop();
			}
		} catch (Exception c) {
			// Exceptions are only printed, so release and setConfig carry on.
			c.printStackTrace();
		} finally {
			// The track is released even when stopping it failed.
			if (command_At != null) {
				command_At.release();
				command_At = null;
			}
		}
	}

	/**
	 * A static 8-bit stereo track at the given rate holding pcm.
	 */
	static AudioTrack makeCommandTrack(int playbackFreq, byte[] pcm) {
		AudioTrack track = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, playbackFreq, kAUDIO_CHANNEL,
				kAUDIO_ENCODING, pcm.length, AudioTrack.MODE_STATIC);
		if (track.write(pcm, 0, pcm.length) != pcm.length || track.getState() != AudioTrack.STATE_INITIALIZED) {
			track.release();
			throw new RuntimeException();
		}
		return track;
	}

	private void checkInitializationState() {
		playerAudioTrack.checkInitializationState();
		return;
	}
}
