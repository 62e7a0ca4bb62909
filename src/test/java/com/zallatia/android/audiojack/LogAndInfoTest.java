/*
 * Checks saved logs, the version and phone info, and reading secure data from a language XML file.
 */
package com.zallatia.android.audiojack;

import android.os.Environment;

import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;
import com.zallatia.android.audiojack.config.LaguageXMLHelper;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.tools.CommManagerAudio;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LogAndInfoTest extends ReaderTestBase {

    @Before
    public void create() {
        reader = new CommManagerAudio(this, context, DEVICE_TYPE.DEVICE_UNIMAG);
    }

    /**
     * Lists the files in the app's files directory whose names start with prefix.
     */
    private File[] logs(String prefix) {
        return context.getFilesDir().listFiles((dir, name) -> name.startsWith(prefix));
    }

    @Test
    public void savedLogsHoldTheVersionAndTheAudioAndDeleteCountsThem() throws IOException {
        reader.log_setEnableSave(true);
        File[] text = logs("IDT_Log_Txt_");
        // Turning saving on opens one text log, and the version string is already in it.
        assertEquals(1, text.length);
        assertTrue(new String(Files.readAllBytes(text[0].toPath()), StandardCharsets.UTF_8).contains("AudioJack Ver 1.00.101"));

        reader.setCfg_config(new StructConfigParameters());
        IOManager io = reader.getIntern_IOManager();
        io.setAttached(true);
        // recordPlayDecode needs a config and an attached reader; this run writes one wave log
        // beside the text log.
        io.recordPlayDecode(null, 0.2, null, null, false, false, false);
        assertEquals(1, logs("IDT_Log_Wave_").length);

        reader.log_setEnableSave(false);
        // Saving is turned off before deleting, and the count covers both the text log and the
        // wave log.
        assertEquals(2, reader.log_delete());
        assertEquals(0, logs("IDT_Log_").length);
    }

    @Test
    public void infoGivesVersionAndPhone() {
        assertEquals("AudioJack Ver 1.00.101", reader.getInfo_VersionString());
        // Robolectric reports "robolectric" as both the manufacturer and the model.
        assertEquals("robolectric", reader.getInfo_Manufacturer());
        assertEquals("robolectric", reader.getInfo_Model());
    }

    @Test
    public void readXmlGivesTheSecureDataOfAnItem() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        Files.write(new File(root, "en_RSAData.xml").toPath(), ("<Data><Item id=\"1\"><SecureData>00 11</SecureData></Item>"
                + "<Item id=\"2\"><Other>FF</Other><SecureData>A1 B2 C3</SecureData></Item></Data>").getBytes(StandardCharsets.UTF_8));
        // readXML finds the Item with the given id in en_RSAData.xml at the external storage root
        // and turns its space-separated SecureData hex into bytes, ignoring other children. An id
        // with no Item gives null.
        assertArrayEquals(new byte[] { (byte) 0xA1, (byte) 0xB2, (byte) 0xC3 }, LaguageXMLHelper.readXML(2, "en"));
        assertNull(LaguageXMLHelper.readXML(3, "en"));
    }
}
