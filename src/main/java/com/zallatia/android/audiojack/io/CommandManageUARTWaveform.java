/*
 * Base for waveform generators: subclasses set output polarity and turn a flagged half-byte into
 * sample bytes.
 */
package com.zallatia.android.audiojack.io;

public abstract class CommandManageUARTWaveform {
    protected static final byte peakValue = -1;
    protected static final byte valleyValue = 1;

    public abstract void adjustDirection(int directionOutput);

    public abstract byte[] getWaveBufferDataByFlag(byte halfByte);

}
