package com.zallatia.android.audiojack.tasks;

import android.os.Handler;
import android.os.Looper;

import com.zallatia.android.audiojack.AudiojackControllerMsg;
import com.zallatia.android.audiojack.StructConfigParameters;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.io.TonePlayer;
import com.zallatia.android.audiojack.tools.ReaderCommunication;

import java.util.List;

/**
 * Base of the tasks that TaskManager runs on their own thread: setup, main, cleanup, then the
 * Runnable that main returns runs on the main looper and the task manager is told the task stopped.
 */
public abstract class Task implements Runnable, IOManager.ICancel, IOManager.ResponseProcessor {
    protected final String TAG;
    protected final TaskManager _taskManager;
    protected final ReaderCommunication _readerCommunication;
    protected final AudiojackControllerMsg _umrMsg;
    protected final IOManager _ioManager;
    protected final TonePlayer _tonePlayer;
    /** The reader communication's config; null when none is set. */
    protected final StructConfigParameters _config;

    private volatile boolean _canceled = false;
    private volatile boolean _finished = false;

    public Task(TaskManager umMan, ReaderCommunication readerCommunication) {
        TAG = "SDK::" + getClass().getSimpleName();
        _taskManager = umMan;
        _readerCommunication = readerCommunication;
        _umrMsg = readerCommunication.getIntern_uniMagReaderMsg();
        _ioManager = readerCommunication.getIntern_IOManager();
        _tonePlayer = _ioManager.getTonePlayer();
        _config = readerCommunication.getIntern_StructConfigParameters();
    }

    public abstract TaskManager.TaskType getType();

    /**
     * @return what to run on the main looper when the task ends, or null
     */
    protected abstract Runnable taskMain();

    protected void taskSetup() { }

    protected void taskCleanup() { }

    @Override
    public void run() {
        taskSetup();
        Runnable r = taskMain();
        _finished = true;
        taskCleanup();
        if (r != null)
            post(r);
        _taskManager.task_signalStoppedStatus();
    }

    public void cancel() {
        _canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return _canceled;
    }

    /**
     * Waits, waking early when the task is canceled.
     *
     * @return true if the task was canceled
     */
    protected boolean safeWait(double sec) {
        long end = System.currentTimeMillis() + (long) (sec * 1000);
        while (!_canceled && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                break;
            }
        }
        return _canceled;
    }

    protected void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Accepts the first frame. Once the task has finished, CommManagerAudio's listen thread may
     * still hold it as its processor: each frame then goes to the controller.
     */
    @Override
    public boolean processResponse(List<byte[]> response) {
        if (_finished) {
            for (byte[] frame : response)
                _umrMsg.responseMsg(frame, frame.length);
            return false;
        }
        return !response.isEmpty();
    }

    @Override
    public void processSound() { }
}
