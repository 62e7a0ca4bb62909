package com.zallatia.android.audiojack.io;

/**
 * VP3300 and UniPay I V readers take the same symbol waveforms as the UniJack.
 */
public class UniPayIIICommandEncoder extends UniJackCommandEncoder {
}
