/*
 * Tests that a reader connected at 9600 baud passes swipes and command answers to `events` as hex
 * strings. They also check that stopping, cancelling or a set timeout ends a waiting task. Each
 * test connects first, then starts a task on `tasks`, and drives the reader through `standIn`.
 */
package com.zallatia.android.audiojack;

import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;
import com.zallatia.android.audiojack.tasks.ReceiveSynchroTask;
import com.zallatia.android.audiojack.tasks.TaskManager;
import com.zallatia.android.audiojack.tasks.TaskManager.TaskStartRet;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SwipeAndCommandTest extends ReaderTestBase {
    private static final byte[] CARD = { 0x25, 0x42, 0x34, 0x31, 0x3F };
    private static final String CARD_FRAME = "02254234313F03";

    /**
     * True once the task manager reports no running task; tests poll it to know a task has
     * finished.
     */
    private boolean idle() {
        return tasks.getState_getRunningTask() == TaskManager.RUNING_TASK.NONE_TASK;
    }

    @Test
    public void uniMagSwipeDeliversTheCardOnce() {
        connect(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_swipe());
        sleep(200);
        standIn.swipe(CARD);
        assertTrue(waitFor(CARD_FRAME, 5));
        assertTrue(waitUntil(this::idle, 2));
        // Exactly one entry proves the card is delivered once and not repeated after the task
        // ends.
        assertEquals(Collections.singletonList(CARD_FRAME), events);
    }

    @Test
    public void uniJackSwipeGoesThroughSwipeTask() {
        connect(DEVICE_TYPE.DEVICE_UNIJACK, 9600);
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_swipe());
        sleep(200);
        standIn.swipe(CARD);
        assertTrue(waitFor(CARD_FRAME, 5));
    }

    @Test
    public void taskStopEndsAWaitingSwipe() {
        connect(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        tasks.task_start_swipe();
        sleep(200);
        long start = System.currentTimeMillis();
        tasks.task_stop();
        // Stop must return within a second even though the swipe is still waiting for a card.
        assertTrue(System.currentTimeMillis() - start < 1000);
        assertTrue(idle());
        // A new swipe starting with SUCCESS shows that stop left no task running.
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_swipe());
    }

    @Test
    public void aSwipeEndsAtTheTimeoutSet() {
        connect(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        // A value of 4 is refused and 5 accepted; the elapsed-time check below shows 5 means at
        // least 5000 ms.
        assertFalse(tasks.setWaitingResponseTimeout(0, 4));
        assertTrue(tasks.setWaitingResponseTimeout(0, 5));
        long start = System.currentTimeMillis();
        tasks.task_start_swipe();
        assertTrue(waitUntil(this::idle, 8));
        assertTrue(System.currentTimeMillis() - start >= 5000);
        // No card was swiped, so the timed-out swipe delivers nothing.
        assertTrue(events.isEmpty());
    }

    @Test
    public void commandsDeliverTheReadersAnswer() {
        connect(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_command(new byte[] { 0x52 }, StateList.cmdRawCommand));
        assertTrue(waitFor("0652", 5));
        assertTrue(waitUntil(this::idle, 2));

        byte[] reply = new byte[3];
        // The synchronous form fills `reply` with the answer 06 53 54, which is exactly three
        // bytes.
        assertEquals(TaskStartRet.SUCCESS, tasks.task_start_command_synchro(new byte[] { 0x53, 0x54 }, reply));
        assertEquals("065354", Common.getHexStringFromBytes(reply));
        assertEquals(3, tasks.Write(new byte[] { 0x55, 0x56, 0x57 }, 3));
        // All three answers, including the one from `Write`, reach `events` in the order they were
        // sent.
        assertEquals(Arrays.asList("0652", "065354", "06555657"), events);
    }

    @Test
    public void receiveSynchroPutsTheReplyInTheBuffer() {
        connect(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        // The frame becomes due 100 ms after queuing, well inside the receive task's 5 s window.
        standIn.swipe(CARD);
        // Seven bytes hold the five card bytes plus the 0x02 and 0x03 markers.
        byte[] reply = new byte[7];
        assertTrue(new ReceiveSynchroTask(tasks, reader, 5).getResponse(reply));
        assertEquals(CARD_FRAME, Common.getHexStringFromBytes(reply));
    }

    @Test
    public void cancelCurrentCommandEndsAWaitingCommand() throws Exception {
        connect(DEVICE_TYPE.DEVICE_UNIMAG, 9600);
        // an empty command decodes to nothing, so the reader does not answer
        Thread command = new Thread(() -> tasks.task_start_command_synchro(new byte[0], new byte[8]));
        long start = System.currentTimeMillis();
        command.start();
        sleep(300);
        // The command thread would wait for an answer that never comes; cancelling must release it
        // well within 2 s.
        tasks.cancelCurrentCommand();
        // The bounded join keeps the test from hanging if cancel fails.
        command.join(5000);
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
