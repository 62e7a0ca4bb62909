/*
 * Waits up to a set time for card-swipe data from the reader and hands the first acceptable frame
 * to the message listener. While waitResponse blocks, the reader communication feeds parsed frames
 * to processResponse. processResponse stores a match in _resp and returns true to stop parsing.
 * The Runnable from taskMain then delivers _resp, so _resp is shared between the parsing callback
 * and the result.
 */
package com.zallatia.android.audiojack.tasks;

import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.tools.ReaderCommunication;
import com.zallatia.android.audiojack.tools.UMLog;

import java.util.List;

public class SwipeTask extends Task {
    private final double _timeoutIntervalSec;
    /**
     * Written by isResponseValid during the wait and read by the result Runnable; it stays null if
     * nothing matched.
     */
    private byte[] _resp = null;
    
    public SwipeTask(TaskManager umMan, ReaderCommunication readerCommunication, double timeoutIntervalSec){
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
        IOManager.RPDResult r = _readerCommunication.waitResponse(_timeoutIntervalSec, this, this);
        
        if (r.isCanceledOrFailed()) 
            return null;
        
        // A timeout gives an empty Runnable, so no data is delivered; only cancel or failure gives
        // null.
        if (r.isTimedOut()) {
            return new Runnable() { 
                @Override
                public void run() { }
            };
        }
        
        return new Runnable() {
            @Override
            public void run() {
                if (_resp != null) {
                    UMLog.i(TAG, "Response MSR Data - Runnable");
                    
                    _umrMsg.responseMsg(_resp, _resp.length);
                }
            }
        };
    }
    
    @Override
    public boolean processResponse(List<byte[]> response) {
        boolean stopParsing = isResponseValid(response);

        return stopParsing;
    }
    
    /**
     * Scans the frames in order and accepts the first one that has at least 2 bytes, is not a PUS,
     * and either ends in 13 or has 2 in byte 0 or 1 and ends in 3. For example, {2, 65, 3} passes
     * the second rule.
     */
    private boolean isResponseValid(List<byte[]> response) {
        for (byte[] respI : response) {
            UMLog.i(TAG, "got: " + Common.getByteArrDesc(respI));	
            if (respI.length < 2)
                continue;
            
            if (Common.PUSType.parse(respI) != Common.PUSType.INVALID) {
                UMLog.i(TAG, "ignored PUS");
                continue;
            }

            if (13 == respI[respI.length - 1]) {
                _resp = respI;
                return true;
            }
            //for swipe msr data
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
        
        // Posts an empty Runnable; the sound event does not change any state here.
        post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
