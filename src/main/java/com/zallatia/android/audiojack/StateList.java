/*
 * Groups of integer codes for reader device types, commands and error results, plus two boolean
 * configuration outcomes; the class holds only constants.
 */
package com.zallatia.android.audiojack;

public class StateList
{
    /**
     * Device type codes; uniMagUnkown is 0, the same value as cmdUnknown, so a value alone does
     * not show which group it came from.
     */
    public static final int uniMag2G3GPro = 0x0001;
    public static final int uniMagII = 0x0002;
    public static final int uniMagShuttle = 0x0004;
    public static final int uniMagUnkown = 0x0000;
    public static final int UniPay   = 0x000A;
    public static final int UniPayII = 0x000C;

    /**
     * Command codes run from 0x0000 to 0x0015 with no gaps; 0x000A and 0x000C also appear among
     * the device codes as UniPay and UniPayII.
     */
    public static final int cmdUnknown = 0x0000;
    public static final int cmdEnableTDES = 0x0001;
    public static final int cmdEnableAES = 0x0002;
    public static final int cmdGetVersion = 0x0003;
    public static final int cmdGetSettings = 0x0004;
    public static final int cmdSwipeCard = 0x0005;
    public static final int cmdDefaultGeneralSetting = 0x0006;
    public static final int cmdGetSerialNumber = 0x0007;
    public static final int cmdGetNextKSN = 0x0008;
    public static final int cmdEnableErrorNotification = 0x0009;
    public static final int cmdDisableErrorNotification = 0x000A;
    public static final int cmdEnableExpDate = 0x000B;
    public static final int cmdDisableExpDate = 0x000C;
    public static final int cmdEnableForceEncryption = 0x000D;
    public static final int cmdDisableForceEncryption = 0x000E;
    public static final int cmdSetPrePAN = 0x000F;
    public static final int cmdSwitchToHidMode = 0x0010;
    public static final int cmdSwitchToKeyboardMode = 0x0011;
    public static final int cmdRawCommand = 0x0012;
    public static final int cmdSetEnhancedMode = 0x0013;
    public static final int cmdSetOriginalMode = 0x0014;
    public static final int cmdSetAutoMode = 0x0015;


    /**
     * Error codes start at 0x0065 (101), above every command code.
     */
    public static final int ERROR_PERMISSION_DENIED = 0x0065;
    public static final int ERROR_DATA_FORMAT = 0x0066;
    public static final int ERROR_CARD_DATA = 0x0067;

    /**
     * Configuration result flags: success is true, failure is false.
     */
    public static final boolean conifg_Okay = true;
    public static final boolean conifg_Failed = false;

}
