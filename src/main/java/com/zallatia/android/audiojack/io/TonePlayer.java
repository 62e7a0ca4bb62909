package com.zallatia.android.audiojack.io;

import android.media.AudioTrack;

import com.zallatia.android.audiojack.StructConfigParameters;

/**
 * Plays a square tone in a loop until it is stopped or replaced.
 */
public class TonePlayer {
	private StructConfigParameters config = new StructConfigParameters();
	private AudioTrack toneTrack = null;

	void setConfig(StructConfigParameters newConfig) {
		config = newConfig.clone();
	}

	/**
	 * @param tone the tone to loop, or null to stop playing
	 */
	public synchronized void setPlayingTone(ToneType tone) {
		if (toneTrack != null) {
			toneTrack.stop();
			toneTrack.release();
			toneTrack = null;
		}
		if (tone == null)
			return;

		int playbackFreq = config.getFrequenceOutput();
		byte[] period = Player.synthesizeSquareWavePeriod(config, tone.frequency, playbackFreq);
		toneTrack = Player.makeCommandTrack(playbackFreq, period);
		toneTrack.setLoopPoints(0, period.length / 2, -1);
		toneTrack.play();
	}
}
