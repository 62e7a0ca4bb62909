package com.zallatia.android.audiojack.tasks;

import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.tools.ReaderCommunication;
import com.zallatia.android.audiojack.tools.UMLog;

public class CommandSynchroTask extends Task {
    private final byte[] _cmd;

    public CommandSynchroTask(TaskManager umMan, ReaderCommunication readerCommunication, byte[] command) {
        super(umMan, readerCommunication);

        _cmd = command;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.Command;
    }

    @Override
    public void processSound() {
        UMLog.i(TAG, "command detected");
    }

    /**
     * Runs the command synchronously and signals the task manager when done.
     * If respData isn't null then getResponse(0) is used,
     * if respData is null, then getResponse(1).
     */
    public boolean getResponse(byte[] respData) {
        // Setup, the send, cleanup and the stop signal all run in this order on the caller's
        // thread. The result is false when the command was canceled or failed.
        taskSetup();

        // A non-null respData gets the longer wait, and the reply as far as it holds.
        byte[] resp;
        if (respData != null) {
            resp = getResponse(0);
        }
        else {
            resp = getResponse(1);
        }
        if (resp != null && respData != null)
            System.arraycopy(resp, 0, respData, 0, Math.min(resp.length, respData.length));

        taskCleanup();
        UMLog.i(TAG, " to do task_signalStoppedStatus.");
        _taskManager.task_signalStoppedStatus();
        UMLog.i(TAG, "task_signalStoppedStatus ok.");
        return resp != null;
    }

    /**
     * @param mode, if 1, the command is sent with the standard command timeout, otherwise with two extra seconds
     * @return the byte array returned from the Reader
     */
    public byte[] getResponse(int mode) {
        IOManager.RPDResult r;
        // Any mode other than 1 waits Common.commandTime + 2.
        if (mode == 1)
            r = _readerCommunication.sendCommand(_cmd, Common.commandTime, this, this);
        else {
            r = _readerCommunication.sendCommand(_cmd, Common.commandTime + 2, this, this);
        }

        // A null result means cancel, failure or no data. A one-byte array means a timeout, an
        // unparsed reply or an empty data list.
        if (r.isCanceledOrFailed()) {
            return null;
        } else if (r.isTimedOut()) {
            return new byte[1];
        } else if (r.data == null) {
            return null;
        } else {
            try {
                byte[] returnedData;
                if (r.isParsed()) {
                    returnedData = r.data.get(0);
                } else {
                    returnedData = new byte[1];
                }
                UMLog.i("**getResponse CommandSynchro**", Common.getHexStringFromBytes(returnedData));
                return returnedData;
            } catch (IndexOutOfBoundsException e) {
                return new byte[1];
            }

        }
    }

    @Override
    protected Runnable taskMain() {
        return null;
    }
}
