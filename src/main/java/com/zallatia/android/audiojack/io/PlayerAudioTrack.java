/*
 * Holds a cloned configuration for subclasses that turn command bytes into an AudioTrack;
 * checkInitializationState throws until setConfig has stored one.
 */
package com.zallatia.android.audiojack.io;

import android.media.AudioTrack;

import com.zallatia.android.audiojack.StructConfigParameters;

/**
 * The Class PlayerAudioTrack.
 */
public abstract class PlayerAudioTrack {
	public StructConfigParameters config;

	/**
	 * Each subclass builds its own playable track from the command bytes.
	 */
	public abstract AudioTrack getCommandAudioTrack(byte[] command);

	public void setConfig(StructConfigParameters newConfig) {
		config = newConfig.clone();
	}

	public void checkInitializationState() {
		if (config == null) {
			throw new IllegalStateException("Player not initialized");
		}

	}
}
