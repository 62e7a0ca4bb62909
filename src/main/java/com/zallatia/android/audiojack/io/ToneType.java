package com.zallatia.android.audiojack.io;

/**
 * Square tones that the SDK plays to the reader.
 */
public enum ToneType
{
    T_2000Hz(2000),
    T_2400Hz(2400);

    public final int frequency;

    ToneType(int frequency)
    {
        this.frequency = frequency;
    }
}
