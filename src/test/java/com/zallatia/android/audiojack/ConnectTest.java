/*
 * Checks plug events and connecting each reader type through the connect task. Also covers data
 * reaching the app without a task on a VP3300, the outcome when nothing answers, connecting from a
 * known power-up sequence, and the reasons a task start is refused.
 */
package com.zallatia.android.audiojack;

import android.content.Intent;
import android.os.Looper;

import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;
import com.zallatia.android.audiojack.tasks.TaskManager.TaskStartRet;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends ReaderTestBase {

    @Test
    public void plugAndUnplugReachTheAppAndUnplugDisconnects() {
        open(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        standIn.plugIn();
        // Plugging in alone reports only the plug; no connect is attempted.
        assertEquals(Arrays.asList("plug true"), events);
        assertTrue(reader.getState_isAttached());

        connectPlugged(9600);
        standIn.unplug();
        // Unplugging a connected reader reports the plug change first, then the disconnect.
        assertEquals(Arrays.asList("plug false", "disconnected"), events);
        assertFalse(reader.getState_isAttached());
        assertFalse(reader.getState_isConnected());
    }

    @Test
    public void uniMagConnectsWithTheSetBaudCommand() {
        connect(DEVICE_TYPE.DEVICE_UNIMAG, 4800);
        assertTrue(reader.getState_isConnected());
        assertEquals(DEVICE_TYPE.DEVICE_UNIMAG, reader.getState_readerType());
    }

    @Test
    public void uniMagProConnectsWithTheTone() {
        connect(DEVICE_TYPE.DEVICE_UNIMAG_PRO, 9600);
        assertEquals(DEVICE_TYPE.DEVICE_UNIMAG_PRO, reader.getState_readerType());
    }

    @Test
    public void uniPayHearsTheSetBaudCommandAtEveryBaud() {
        connect(DEVICE_TYPE.DEVICE_UNIPAY, 2400);
        assertEquals(DEVICE_TYPE.DEVICE_UNIPAY, reader.getState_readerType());
        // open sets coverAllBaudRate to true, yet it is false once the UniPay has connected.
        assertFalse(Common.coverAllBaudRate);
    }

    @Test
    public void vp3300ConnectsByItsPacketAndCardDataArrivesWithoutATask() {
        connect(DEVICE_TYPE.DEVICE_VP3300_AJ, 9600);
        assertTrue(reader.getState_isConnected());

        standIn.swipe(new byte[] { 0x25, 0x42, 0x3F });
        assertTrue(events.toString(), waitFor("0225423F03", 5));

        // a command ends the listen thread's call and gets its answer
        byte[] command = Common.getBytesFromHexString(Common.packageCommandForVendi("1122"));
        // Write returns the byte count, and the answer is already in events when it returns,
        // without any waiting.
        assertEquals(command.length, tasks.Write(command, command.length));
        assertTrue(events.toString(), events.contains("061122"));

        // a reconnect at once, while the old listen thread still sleeps, still listens
        reader.cxn_setDisconnected();
        reader.cxn_setConnected(null);
        sleep(500);
        standIn.swipe(new byte[] { 0x25, 0x43, 0x3F });
        assertTrue(events.toString(), waitFor("0225433F03", 5));

        // release ends the listen thread
        reader.release();
        // The listen thread is found by its class's simple name; none may remain within 2 seconds
        // after release.
        assertTrue(waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("listenForDataOnThread")), 2));
    }

    @Test
    public void noAnswerEndsDisconnected() {
        // A baud of 0 makes no standIn, so the plug comes from a headset broadcast, and idling the
        // main looper delivers it.
        open(DEVICE_TYPE.DEVICE_UNIJACK, 0);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        reader.setCfg_config(config(9600));
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_connect());
        // With nothing to answer, the connect gives up with a disconnect and never reports
        // connected.
        assertTrue(waitFor("disconnected", 15));
        assertFalse(events.contains("connected"));
    }

    @Test
    public void aKnownPowerUpSequenceConnectsAtOnce() {
        open(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        standIn.plugIn();
        reader.setCfg_config(config(9600));
        long start = System.currentTimeMillis();
        // Passing a parsed power-up sequence of 06 04 skips waiting for an answer: the reader is
        // connected in under a second, as a UNIMAG.
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_connect(Common.PUSType.parse(new byte[] { 0x06, 0x04 })));
        assertTrue(waitFor("connected", 2));
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertEquals(DEVICE_TYPE.DEVICE_UNIMAG, reader.getState_readerType());
    }

    @Test
    public void tasksAreRefusedWithTheReason() {
        open(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        // The refusal reasons, in order: no reader plugged, then no config, then a swipe before
        // any connect, then a command while the connect task runs.
        assertEquals(TaskStartRet.NO_READER, tasks.task_start_connect());
        standIn.plugIn();
        assertEquals(TaskStartRet.NO_CONFIG, tasks.task_start_connect());
        reader.setCfg_config(config(9600));
        assertEquals(TaskStartRet.NOT_CONNECTED, tasks.task_start_swipe());
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_connect());
        assertEquals(TaskStartRet.SDK_BUSY, tasks.task_start_command(new byte[] { 1 }, 0));
        assertTrue(waitFor("connected", 10));
    }
}
