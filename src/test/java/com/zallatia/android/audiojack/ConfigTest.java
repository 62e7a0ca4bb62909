/*
 * Checks config_load. From a given path it picks the profile matching this phone and copies its
 * fields, the XML version and the supported reader types into CommManagerAudio. With searching on,
 * it looks in external storage and then in the app's files directory. A file without this phone's
 * profile, a missing file or broken XML loads nothing.
 */
package com.zallatia.android.audiojack;

import android.os.Environment;

import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;
import com.zallatia.android.audiojack.ReaderInfo.SupportStatus;
import com.zallatia.android.audiojack.tools.CommManagerAudio;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigTest extends ReaderTestBase {

    @Before
    public void create() {
        // Only CommManagerAudio is needed here; no TaskManager or standIn is made.
        reader = new CommManagerAudio(this, context, DEVICE_TYPE.DEVICE_UNIMAG);
    }

    private String write(String name, String text) throws IOException {
        File f = new File(context.getFilesDir(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private static void copySample(File dir) throws IOException {
        Files.copy(new File("IDT_uniMagCfg4.0.xml").toPath(), new File(dir, "IDT_uniMagCfg4.0.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void loadsTheProfileOfThisPhone() throws IOException {
        // The first profile shares only the model with the phone Robolectric reports, so the test
        // expects the second. Its manufacturer "Robo Lectric" and model "ROBOLECTRIC" must match
        // the reported "robolectric" despite the case and the space.
        reader.config_setPath(write("cfg.xml", "<uniMagCfg SDKMajorVersion='4' SDKMinorVersion='0' XMLVersion='7'>"
                + "<profile manufacturer='Other' model='robolectric' baudRate='2400'/>"
                + "<profile manufacturer='Robo Lectric' model='ROBOLECTRIC' modelNumber='m1' frequenceInput='44100'"
                + " frequenceOutput='24000' baudRate='4800' volumeLevelAdjust='2' directionOutputWave='1'"
                + " useVoiceRecognition='1' reverseAudioEvents='1' shuttleChannel='3' supported='DEVICE_UNIPAY DEVICE_UNIJACK'/>"
                + "</uniMagCfg>"));
        // False loads from the path set above without searching.
        assertTrue(reader.config_load(false));

        StructConfigParameters c = reader.getCfg_config();
        assertEquals("m1", c.getModelNumber());
        assertEquals(44100, c.getFrequenceInput());
        assertEquals(24000, c.getFrequenceOutput());
        assertEquals(4800, c.getBaudRate());
        assertEquals(2, c.getVolumeLevelAdjust());
        assertEquals(1, c.getDirectionOutputWave());
        assertEquals(1, c.getUseVoiceRecognition());
        assertEquals(1, c.getReverseAudioEvents());
        assertEquals(3, c.getShuttleChannel());
        // The version joins SDKMajorVersion, SDKMinorVersion and XMLVersion with dots.
        assertEquals("4.0.7", reader.getInfo_loadedXmlVersion());
        assertEquals(SupportStatus.SUPPORTED, reader.getInfo_supportStatus(DEVICE_TYPE.DEVICE_UNIPAY));
        // UNIMAG is missing from the supported list, so it counts as unsupported even though the
        // reader was made for it.
        assertEquals(SupportStatus.UNSUPPORTED, reader.getInfo_supportStatus(DEVICE_TYPE.DEVICE_UNIMAG));
    }

    @Test
    public void searchFindsTheSampleInExternalStorageElseInTheFilesDir() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        copySample(Environment.getExternalStorageDirectory());
        // True searches instead of using a set path; external storage, mounted above, is tried and
        // holds the sample.
        assertTrue(reader.config_load(true));
        assertEquals("4.0.1", reader.getInfo_loadedXmlVersion());
        assertEquals(SupportStatus.SUPPORTED, reader.getInfo_supportStatus(DEVICE_TYPE.DEVICE_VP3300_AJ));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With external storage removed, the search fails until the sample is also put in the
        // files directory.
        assertFalse(reader.config_load(true));
        copySample(context.getFilesDir());
        assertTrue(reader.config_load(true));
        assertEquals(9600, reader.getCfg_config().getBaudRate());
    }

    @Test
    public void aFileWithoutThisPhoneAMissingFileAndABrokenFileLoadNothing() throws IOException {
        reader.config_setPath(write("other.xml", "<uniMagCfg SDKMajorVersion='4' SDKMinorVersion='0' XMLVersion='1'>"
                + "<profile manufacturer='Other' model='Phone'/></uniMagCfg>"));
        assertFalse(reader.config_load(false));
        reader.config_setPath(new File(context.getFilesDir(), "missing.xml").getPath());
        assertFalse(reader.config_load(false));
        reader.config_setPath(write("broken.xml", "<uniMagCfg><profile manufacturer='robolectric' model='robolectric'"));
        assertFalse(reader.config_load(false));
        // After the three failures nothing is loaded, so neither a config nor a version is left.
        assertNull(reader.getCfg_config());
        assertNull(reader.getInfo_loadedXmlVersion());
    }
}
