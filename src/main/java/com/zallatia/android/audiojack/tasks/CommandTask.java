/*
 * Sends the stored command to the reader once, with the standard command timeout, as a
 * Command-type task. No reply bytes are kept; the result only tells whether the send was canceled
 * or failed.
 */
package com.zallatia.android.audiojack.tasks;

import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.tools.ReaderCommunication;
import com.zallatia.android.audiojack.tools.UMLog;

public class CommandTask extends Task {
    private final byte[] _cmd;

    public CommandTask(TaskManager umMan, ReaderCommunication readerCommunication, byte[] command, int commandID) {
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

    @Override
    protected Runnable taskMain() {
        // Null marks a canceled or failed send; any other outcome, a timeout included, yields an
        // empty Runnable.
        IOManager.RPDResult r = _readerCommunication.sendCommand(_cmd, Common.commandTime, this, this);
        if (r.isCanceledOrFailed()) 
            return null;
        else
            return new Runnable() {
                public void run() { }
            };
    }
}
