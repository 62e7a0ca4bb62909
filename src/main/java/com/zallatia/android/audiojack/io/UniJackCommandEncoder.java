package com.zallatia.android.audiojack.io;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * Renders a symbol stream (one symbol per byte, high nibble the tag) as 8-bit stereo PCM: with
 * CommandManageUARTWaveform48K at a 48000 output rate, else with CommandManageUARTWaveform24K
 * played at 24000.
 */
public class UniJackCommandEncoder extends PlayerAudioTrack {

	@Override
	public AudioTrack getCommandAudioTrack(byte[] symbols) {
		boolean at48K = config.getFrequenceOutput() == 48000;
		CommandManageUARTWaveform waveform = at48K ? new CommandManageUARTWaveform48K()
				: new CommandManageUARTWaveform24K();
		waveform.adjustDirection(config.getDirectionOutputWave());

		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (byte symbol : symbols) {
			byte[] wave = waveform.getWaveBufferDataByFlag(symbol);
			if (wave != null)
				pcm.write(wave, 0, wave.length);
		}
		return Player.makeCommandTrack(at48K ? 48000 : 24000, pcm.toByteArray());
	}
}
