/*
 * Finds a configuration XML for this phone's manufacturer and model, parses it with UmXmlParser
 * and keeps the resulting StructConfigParameters and version data. Callers set a path with
 * setPathFileName and call loadingXMLFile, then read getConfigParams, getLoadedXmlVersion or
 * getXMLVersionInfo. The caller's file is tried first. After that comes a default file named from
 * the constructor's SDK version, on external storage if present, otherwise in the application
 * path.
 */
package com.zallatia.android.audiojack.config;

import android.content.Context;
import android.os.Build;

import com.zallatia.android.audiojack.AudiojackControllerMsg;
import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.StructConfigParameters;

import java.io.File;
import java.util.Locale;

public final class UniMagConfigHelper {
    private final AudiojackControllerMsg _cbMagReaderMsg;
    private final String _strManufacture;
    private final String _strModel;
    private final Context mContext;
    private String _strFileName = null;
    private StructConfigParameters myConfigParams;
    private final int SDKMajorVersion;
    private final int SDKMinorVersion;
    private int XMLBuildVersion_FromXML = 0;
    private String _concatenatedXmlVersion;

    public UniMagConfigHelper(AudiojackControllerMsg _callback, Context ctx, int majorVer, int minorVer) {
        this._cbMagReaderMsg = _callback;
        mContext = ctx;
        SDKMajorVersion = majorVer;
        SDKMinorVersion = minorVer;

        // English-locale lowercasing keeps the key independent of the device language, and
        // removing all whitespace turns, for example, "Galaxy S5" into "galaxys5" before it is
        // passed to UmXmlParser.
        _strManufacture = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).replaceAll("\\s*", "");

        _strModel = Build.MODEL.toLowerCase(Locale.ENGLISH).replaceAll("\\s*", "");
    }

    public void setPathFileName(String strFileName) {
        _strFileName = strFileName;
    }

    public String getManufacture() {
        return _strManufacture;
    }

    public String getModel() {
        return _strModel;
    }


    public StructConfigParameters getConfigParams() {
        return myConfigParams;
    }

    public boolean loadingXMLFile(boolean bAuto) {
        // With no path set and bAuto false there is nothing to try, so it fails at once; otherwise
        // the path, possibly null, is passed on.
        if (_strFileName == null && bAuto == false) {
            return false;
        }
        return loadingXMLFile(_strFileName, bAuto);
    }

    public String getLoadedXmlVersion() {
        return _concatenatedXmlVersion;
    }

    private boolean downloadXMLFile() {
        return false;
    }

    private boolean tryToReadXML(String strXMLFileName) {
        return true;
    }

    private boolean loadingXMLFile(String strXMLFileNameWithPath, boolean bAuto) {
        boolean bReadyToReadXML = false;
        String strAppPath;

        if (Common.isFileExist(strXMLFileNameWithPath)) {
            bReadyToReadXML = tryToReadXML(strXMLFileNameWithPath);
            if (bReadyToReadXML) {
                UmXmlParser.UMXmlParseResult r = UmXmlParser.parseFile(strXMLFileNameWithPath, _strManufacture, _strModel, false);
                if (readXMLCfgByModel(r)) {
                    return true;
                }
                // Given file has no config for this model: fall back to the default file
                bReadyToReadXML = false;
            }
        } else {
            // Only a missing caller file stops here when bAuto is false; a present file that lacks
            // this model's config still reaches the default lookup.
            if (bAuto == false) {
                return false;
            }
        }
        if (bReadyToReadXML == false) {
            if (Common.isStorageExist()) {
                strAppPath = Common.getSDRootFilePath();
                // The default name is built from the constructor's SDK numbers; for example, major
                // 4 and minor 2 give IDT_uniMagCfg4.2.xml in the storage root.
                String strTmpFileName = strAppPath + File.separator + "IDT_uniMagCfg" + SDKMajorVersion + "." + SDKMinorVersion + ".xml";

                if (Common.isFileExist(strTmpFileName)) {
                    bReadyToReadXML = tryToReadXML(strTmpFileName);
                    if (bReadyToReadXML) {
                        strXMLFileNameWithPath = strTmpFileName;
                    }
                }

            } else {
                // Without external storage, the same default name is looked up in the application
                // path.
                strAppPath = Common.getApplicationPath(mContext);
                String strTmpFileName = strAppPath + File.separator + "IDT_uniMagCfg" + SDKMajorVersion + "." + SDKMinorVersion + ".xml";

                if (Common.isFileExist(strTmpFileName)) {
                    bReadyToReadXML = tryToReadXML(strTmpFileName);
                    if (bReadyToReadXML) {
                        strXMLFileNameWithPath = strTmpFileName;
                    }
                }
            }
        }


        // bReadyToReadXML is true here only after the default file was accepted, so this parse
        // always reads the default file.
        if (bReadyToReadXML) {
            UmXmlParser.UMXmlParseResult r = UmXmlParser.parseFile(strXMLFileNameWithPath, _strManufacture, _strModel, false);
            if (readXMLCfgByModel(r)) {
                return true;
            }
            boolean bAutoUpdate = false;
            if (bAutoUpdate) {
                return downloadXMLFile();
            }
            return false;
        } else {
            if (bAuto == false) {
                boolean bAutoUpdate = false;
                if (bAutoUpdate == false) {
                    return false;
                }
            }
            return downloadXMLFile();
        }
    }

    private boolean readXMLCfgByModel(UmXmlParser.UMXmlParseResult r) {
        // A result without config fails and leaves any earlier configuration and versions
        // untouched.
        if (r.config == null) return false;

        // Load configuration
        myConfigParams = r.config;

        // Concatenate XML version
        _concatenatedXmlVersion = (r.SDKMajorVersion == null || r.SDKMinorVersion == null || r.XMLVersion == null) ? "" :
                r.SDKMajorVersion + "." + r.SDKMinorVersion + "." + r.XMLVersion;
        // A non-numeric XMLVersion keeps the previous build number, which is 0 before any load;
        // for example, SDK "4", "2" and XML "7" give "4.2.7" above and build 7 here.
        try {
            XMLBuildVersion_FromXML = Integer.parseInt(r.XMLVersion);
        } catch (NumberFormatException e) {
        }

        return true;
    }



    /**
     * Parses only the given path, with no fallback to the default file, and stores the config on
     * success.
     */
    private boolean loadingXMLFileAfterDownload(String strXMLFileNameWithPath) {
        boolean bReadyToReadXML = false;

        if (Common.isFileExist(strXMLFileNameWithPath)) {
            bReadyToReadXML = tryToReadXML(strXMLFileNameWithPath);
        }

        if (bReadyToReadXML) {
            UmXmlParser.UMXmlParseResult r = UmXmlParser.parseFile(strXMLFileNameWithPath, _strManufacture, _strModel, false);
            if (readXMLCfgByModel(r)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Combines the constructor's SDK numbers with the build number read from the XML, unlike
     * getLoadedXmlVersion, which uses the XML's own SDK fields; before any load, major 4 and minor
     * 2 give "4.2.0".
     */
    public String getXMLVersionInfo() {
        String str = Integer.toString(SDKMajorVersion) + "."
                + Integer.toString(SDKMinorVersion) + "."
                + Integer.toString(XMLBuildVersion_FromXML);

        return str;
    }
}
