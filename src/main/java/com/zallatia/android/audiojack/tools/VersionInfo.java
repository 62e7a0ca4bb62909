package com.zallatia.android.audiojack.tools;

/**
 * Holds the SDK version string in one central location.
 */
public class VersionInfo
{
  /**
   * Returned by getInfo_VersionString and logged at startup and when log saving starts.
   */
  static final String VER_STRING =
      "AudioJack Ver 1.00.101";
}
