package com.zallatia.android.audiojack.config;

import com.zallatia.android.audiojack.ReaderInfo;
import com.zallatia.android.audiojack.StructConfigParameters;
import com.zallatia.android.audiojack.tools.UMLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the phone settings file: a uniMagCfg root with SDKMajorVersion, SDKMinorVersion and
 * XMLVersion attributes, holding profile elements with one attribute per setting.
 */
public class UmXmlParser {
    private static final String TAG = "SDK::UmXmlParser";

    public static class UMXmlParseResult {
        public boolean fileExists = false;
        /** The profile of the phone asked for; null when none matches or the file is broken. */
        public StructConfigParameters config = null;
        /** Every profile, when templates were asked for; null when the file is broken. */
        public List<StructConfigParameters> templates = null;
        public String SDKMajorVersion = null;
        public String SDKMinorVersion = null;
        public String XMLVersion = null;
    }

    /**
     * @param manufacturer phone manufacturer, lower case without white space
     * @param model phone model, lower case without white space
     * @param templates true to return every profile instead of the phone's own
     */
    public static UMXmlParseResult parseFile(String path, String manufacturer, String model, boolean templates) {
        UMXmlParseResult r = new UMXmlParseResult();
        File file = new File(path);
        r.fileExists = file.isFile();
        if (!r.fileExists)
            return r;

        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
            List<StructConfigParameters> all = new ArrayList<StructConfigParameters>();
            StructConfigParameters match = null;
            NodeList profiles = root.getElementsByTagName("profile");
            for (int i = 0; i < profiles.getLength(); i++) {
                Element p = (Element) profiles.item(i);
                StructConfigParameters c = toConfig(p);
                all.add(c);
                if (match == null && !templates && normalize(p.getAttribute("manufacturer")).equals(manufacturer)
                        && normalize(p.getAttribute("model")).equals(model))
                    match = c;
            }
            r.SDKMajorVersion = root.getAttribute("SDKMajorVersion");
            r.SDKMinorVersion = root.getAttribute("SDKMinorVersion");
            r.XMLVersion = root.getAttribute("XMLVersion");
            r.config = match;
            if (templates)
                r.templates = all;
        } catch (Exception e) {
            UMLog.w(TAG, "cannot parse " + path + ": " + e);
        }
        return r;
    }

    private static String normalize(String s) {
        return s.toLowerCase(Locale.ENGLISH).replaceAll("\\s*", "");
    }

    private static StructConfigParameters toConfig(Element p) {
        StructConfigParameters c = new StructConfigParameters();
        c.setModelNumber(p.getAttribute("modelNumber"));
        c.setFrequenceInput(number(p, "frequenceInput", c.getFrequenceInput()));
        c.setFrequenceOutput(number(p, "frequenceOutput", c.getFrequenceOutput()));
        c.setBaudRate(number(p, "baudRate", c.getBaudRate()));
        c.setVolumeLevelAdjust((short) number(p, "volumeLevelAdjust", 0));
        c.setDirectionOutputWave((short) number(p, "directionOutputWave", 0));
        c.setUseVoiceRecognition((short) number(p, "useVoiceRecognition", 0));
        c.setReverseAudioEvents((short) number(p, "reverseAudioEvents", 0));
        c.setShuttleChannel((byte) number(p, "shuttleChannel", 0));
        for (String type : p.getAttribute("supported").trim().split("\\s+"))
            if (!type.isEmpty())
                c.addSupportedReader(ReaderInfo.DEVICE_TYPE.valueOf(type));
        return c;
    }

    private static int number(Element p, String name, int defaultValue) {
        String v = p.getAttribute(name).trim();
        return v.isEmpty() ? defaultValue : Integer.parseInt(v);
    }
}
