/*
 * Checks that an auto-config search finds the baud standIn answers at, using either the built-in
 * profiles or every profile of a file. Also checks that a missing file ends disconnected and that
 * a UNIPAY_USB reader is refused.
 */
package com.zallatia.android.audiojack;

import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;
import com.zallatia.android.audiojack.tasks.TaskManager;
import com.zallatia.android.audiojack.tasks.TaskManager.TaskStartRet;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AutoConfigTest extends ReaderTestBase {

    @Test
    public void builtInProfilesFindTheReadersBaudAndASwipeWorks() {
        open(DEVICE_TYPE.DEVICE_UNIMAG, 4800);
        standIn.plugIn();
        // A null path selects the built-in profiles; the one chosen must have the baud of 4800
        // that standIn uses.
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_autoConfig(null));
        assertTrue(events.toString(), waitFor("connected", 10));
        assertEquals(4800, reader.getCfg_config().getBaudRate());
        assertEquals("48K 48K 4800", reader.getCfg_config().getModelNumber());

        // A swipe started while the auto-config task still runs would be refused as busy, so the
        // test first waits for that task to end.
        waitUntil(() -> tasks.getState_getRunningTask() == TaskManager.RUNING_TASK.NONE_TASK, 2);
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_swipe());
        sleep(200);
        standIn.swipe(new byte[] { 0x3B, 0x3F });
        // The swiped bytes come back through responseMsg framed by 02 and 03.
        assertTrue(waitFor("023B3F03", 5));
    }

    @Test
    public void everyProfileOfAFileIsATemplate() {
        open(DEVICE_TYPE.DEVICE_UNIMAG, 4800);
        standIn.plugIn();
        // the sample's 4800 profile belongs to another phone
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_autoConfig(new File("IDT_uniMagCfg4.0.xml").getAbsolutePath()));
        assertTrue(events.toString(), waitFor("connected", 10));
        assertEquals(44100, reader.getCfg_config().getFrequenceInput());
        assertEquals("48K 44.1K 4800", reader.getCfg_config().getModelNumber());
    }

    @Test
    public void aMissingFileGivesNoTemplatesAndDisconnected() {
        open(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        standIn.plugIn();
        // An unreadable path still starts the task; with no templates it posts a disconnect and
        // sets no config.
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_autoConfig("/no/such/IDT_uniMagCfg4.0.xml"));
        assertTrue(waitFor("disconnected", 3));
        assertFalse(reader.getState_isConnected());
        assertNull(reader.getCfg_config());
    }

    @Test
    public void uniPayUsbIsNotSupported() {
        open(DEVICE_TYPE.DEVICE_UNIPAY_USB, 9600);
        standIn.plugIn();
        assertEquals(TaskStartRet.NOT_SUPPORTED, tasks.task_start_autoConfig(null));
    }
}
