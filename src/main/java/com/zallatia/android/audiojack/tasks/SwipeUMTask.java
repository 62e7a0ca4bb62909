/*
 * Waits for card-swipe data while a 2000 Hz tone plays, calling the IO manager's
 * record-play-decode directly with no command. Frames reach processResponse during that call. The
 * first acceptable frame is stored in _resp, and the Runnable returned by taskMain delivers it to
 * the message listener. The tone is stopped at once on cancel or failure, or later by the Runnable
 * on timeout or on delivered data.
 */
package com.zallatia.android.audiojack.tasks;

import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.io.ToneType;
import com.zallatia.android.audiojack.tools.ReaderCommunication;
import com.zallatia.android.audiojack.tools.UMLog;

import java.util.List;

public class SwipeUMTask extends Task {
    private final double _timeoutIntervalSec;
    /**
     * Set by isResponseValid while recordPlayDecode runs and read by the result Runnable.
     */
    private byte[] _resp = null;

    public SwipeUMTask(TaskManager umMan, ReaderCommunication readerCommunication, double timeoutIntervalSec){
        super(umMan, readerCommunication);

        _timeoutIntervalSec = timeoutIntervalSec;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.Swipe;
    }

    @Override
    protected void taskCleanup() {
        if (_ioManager != null)
            _ioManager.notifyTaskFinished();
    }

    @Override
    protected Runnable taskMain() {
        _ioManager.getTonePlayer().setPlayingTone(ToneType.T_2000Hz);
        IOManager.RPDResult r = _ioManager.recordPlayDecode(null,_timeoutIntervalSec, this, this,false,false,false);

        if (r.isCanceledOrFailed()) {
            _ioManager.getTonePlayer().setPlayingTone(null);
            return null;
        }

        // A timeout leaves stopping the tone to the Runnable; cancel or failure stops it before
        // returning null.
        if (r.isTimedOut()) {
            return new Runnable() {
                @Override
                public void run() {
                    _ioManager.getTonePlayer().setPlayingTone(null);
                }
            };
        }

        return new Runnable() {
            @Override
            public void run() {

                // The tone is stopped only when data was captured; a null _resp leaves it playing.
                if (_resp != null) {
                    UMLog.i(TAG, "Response MSR Data - Runnable");

                    _umrMsg.responseMsg(_resp, _resp.length);

                    _ioManager.getTonePlayer().setPlayingTone(null);
                }
            }
        };
    }

    @Override
    public boolean processResponse(List<byte[]> response) {
        boolean stopParsing = isResponseValid(response);

        return stopParsing;
    }

    private boolean isResponseValid(List<byte[]> response) {
        for (byte[] respI : response) {
            UMLog.i(TAG, "got: " + Common.getByteArrDesc(respI));

            UMLog.i(TAG, "got: " + Common.getHexStringFromBytes(respI));

            if (respI.length < 2)
                continue;

            if (Common.PUSType.parse(respI) != Common.PUSType.INVALID) {
                UMLog.i(TAG, "ignored PUS");
                continue;
            }
            // Unlike SwipeTask, a frame ending in 13 is rejected by this rule when it is exactly
            // 13 bytes long. A 13-byte frame ending in 13 also fails the next rule, whose last
            // byte must be 3, so it is always ignored.
            if (13 == respI[respI.length - 1] && respI.length != 13) {
                _resp = respI;
                return true;
            }

            // Accepts a frame with 2 in byte 0 or 1 that ends in 3; for example, {2, 65, 3} is
            // stored and parsing stops.
            if ((2 == respI[1] || 2 == respI[0])&& 3 == respI[respI.length-1]) {
                _resp = respI;
                return true;
            }

            UMLog.i(TAG, "ignored ill-formed swipe data");
        }

        // if none of the responses are valid, return false
        return false;
    }

    @Override
    public void processSound() {
        UMLog.i(TAG, "swipe detected");

        // Posts an empty Runnable; the swipe sound is only logged.
        post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
