package com.zallatia.android.audiojack;

/**
 * Reader types that the SDK drives, and whether a phone supports one.
 */
public class ReaderInfo
{
    public static enum DEVICE_TYPE
    {
        DEVICE_UNKNOWN,
        DEVICE_UNIMAG,
        DEVICE_UNIMAG_PRO,
        DEVICE_UNIJACK,
        DEVICE_UNIPAY,
        DEVICE_UNIPAY_USB,
        DEVICE_UNIPAY_I_V,
        DEVICE_VP3300_AJ
    }

    public static enum SupportStatus
    {
        SUPPORTED,
        UNSUPPORTED
    }
}
