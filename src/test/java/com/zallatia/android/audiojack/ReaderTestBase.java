/*
 * Gives each test a CommManagerAudio and a TaskManager wired as an app wires them, records every
 * callback as a string in events, and offers helpers to open, connect and wait. Task results are
 * posted to the main looper, which runs here only when idled, so every wait goes through
 * waitUntil. After each test the running task is stopped and the reader is released.
 */
package com.zallatia.android.audiojack;

import android.content.Context;
import android.os.Looper;

import com.zallatia.android.audiojack.tasks.TaskManager;
import com.zallatia.android.audiojack.tools.CommManagerAudio;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ReaderStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Joins CommManagerAudio and TaskManager as an app does, with a reader stand-in, and records the
 * callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase implements AudiojackControllerMsg {
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because callbacks can arrive on the task or listen threads while the test
     * thread reads the list.
     */
    protected final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    protected CommManagerAudio reader;
    protected TaskManager tasks;
    protected ReaderStandIn standIn;

    @Override
    public void deviceConnected() {
        events.add("connected");
    }

    @Override
    public void deviceDisconnected() {
        events.add("disconnected");
    }

    @Override
    public void responseMsg(byte[] returnByte, int payload_length) {
        // Frames are recorded as hex, which tests compare against strings such as "023B3F03".
        events.add(Common.getHexStringFromBytes(returnByte));
    }

    @Override
    public void plugStatusChange(boolean isPlugged) {
        events.add("plug " + isPlugged);
    }

    /** Creates the library's objects for the reader type, and a stand-in at the baud (none for 0). */
    protected void open(ReaderInfo.DEVICE_TYPE type, int baud) {
        // This is a static flag, so it is reset here before every test; the UniPay connect test
        // shows it can end up false.
        Common.coverAllBaudRate = true;
        reader = new CommManagerAudio(this, context, type);
        tasks = new TaskManager(this, context, type);
        tasks.setReaderXommunication(reader);
        // Registers for plug broadcasts, so a headset plug intent reaches the reader.
        reader.listener_register();
        if (baud > 0)
            standIn = new ReaderStandIn(type, baud);
    }

    protected static StructConfigParameters config(int baud) {
        StructConfigParameters c = new StructConfigParameters();
        c.setBaudRate(baud);
        return c;
    }

    /** Plugs in the stand-in, sets the config and connects. */
    protected void connect(ReaderInfo.DEVICE_TYPE type, int baud) {
        open(type, baud);
        standIn.plugIn();
        connectPlugged(baud);
    }

    /** Sets the config and connects the plugged-in reader. */
    protected void connectPlugged(int baud) {
        reader.setCfg_config(config(baud));
        if (tasks.task_start_connect() != TaskManager.TaskStartRet.SUCCESS || !waitFor("connected", 15))
            throw new AssertionError("not connected: " + events);
        // Waits for the connect task to end, since a new start would be refused as busy, and
        // clears events so callers see only later callbacks.
        waitUntil(() -> tasks.getState_getRunningTask() == TaskManager.RUNING_TASK.NONE_TASK, 2);
        events.clear();
    }

    /** Runs the main looper as an app's main thread would, until the condition holds. */
    protected static boolean waitUntil(BooleanSupplier condition, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        // One last idle lets main-looper work posted just before the deadline run before the final
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    protected boolean waitFor(String event, double seconds) {
        return waitUntil(() -> events.contains(event), seconds);
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void release() {
        if (tasks != null)
            tasks.task_stop();
        if (reader != null)
            reader.release();
    }
}
