package com.zallatia.android.audiojack.io;

import android.media.AudioTrack;

/**
 * Renders raw command bytes in F2F as 8-bit stereo PCM at the output rate. A burst opens with 8
 * one-bits and closes with 4; each byte is a 0 start bit, 8 data bits lowest first and a 1 stop
 * bit. Every bit flips the level at its start and a 1 flips it again mid-bit.
 */
public class FreqCommPlayerAudioTrack extends PlayerAudioTrack {

	@Override
	public AudioTrack getCommandAudioTrack(byte[] command) {
		int playbackFreq = config.getFrequenceOutput();
		double bitTime = (double) playbackFreq / config.getBaudRate();

		int[] bits = new int[8 + command.length * 10 + 4];
		int n = 0;
		for (int i = 0; i < 8; i++)
			bits[n++] = 1;
		for (byte b : command) {
			bits[n++] = 0;
			for (int k = 0; k < 8; k++)
				bits[n++] = (b >> k) & 1;
			bits[n++] = 1;
		}
		for (int i = 0; i < 4; i++)
			bits[n++] = 1;

		byte[] positive = { -1, 1 };
		byte[] negative = { 1, -1 };
		if (config.getDirectionOutputWave() != 0) {
			byte[] temp = positive;
			positive = negative;
			negative = temp;
		}

		byte[] pcm = new byte[2 * (int) Math.round(bits.length * bitTime)];
		boolean high = false;
		int frame = 0;
		for (int k = 0; k < bits.length; k++) {
			high = !high;
			int mid = (int) Math.round((k + 0.5) * bitTime);
			int end = (int) Math.round((k + 1) * bitTime);
			for (; frame < end; frame++) {
				if (frame == mid && bits[k] == 1)
					high = !high;
				System.arraycopy(high ? positive : negative, 0, pcm, 2 * frame, 2);
			}
		}
		return Player.makeCommandTrack(playbackFreq, pcm);
	}
}
