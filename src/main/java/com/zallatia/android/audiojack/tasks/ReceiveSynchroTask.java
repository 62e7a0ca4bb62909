package com.zallatia.android.audiojack.tasks;

import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.tools.ReaderCommunication;
import com.zallatia.android.audiojack.tools.UMLog;

public class ReceiveSynchroTask extends Task {
    private final double _timeoutIntervalSec;

    public ReceiveSynchroTask(TaskManager umMan, ReaderCommunication readerCommunication, double timeoutIntervalSec) {
        super(umMan, readerCommunication);

        _timeoutIntervalSec = timeoutIntervalSec;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.Command;
    }

    @Override
    public void processSound() {
        UMLog.i(TAG, "command detected");
    }

    /** Waits for a response from the reader synchronously, copies it into respData as far as it
     *  holds, and signals the task manager when done.
     *  @return false when the wait was canceled or failed
     */
    public boolean getResponse(byte[] respData){
        taskSetup();

     
        byte[] resp = getResponse();
        if (resp != null && respData != null)
            System.arraycopy(resp, 0, respData, 0, Math.min(resp.length, respData.length));
      
        taskCleanup();
        
        _taskManager.task_signalStoppedStatus();
        
        return resp != null;
    }

    /**
     *
     * @return the byte array returned from the Reader
     */
    public byte[] getResponse(){
        // Only listens for _timeoutIntervalSec seconds and sends nothing.
        IOManager.RPDResult r = _readerCommunication.waitResponse(_timeoutIntervalSec, this, this);
     
        // Only cancel or failure gives null. A timeout or unparsed reply gives a one-byte array,
        // so callers can tell it apart from a failure.
        if (r.isCanceledOrFailed()) 
            return null;
            
        byte[] returnedData;
        if (r.isParsed()) 
            returnedData = r.data.get(0); 
        else 
            returnedData = new byte[1];
        
        UMLog.i("**getResponse** ReceiveSynchro", Common.getHexStringFromBytes(returnedData));
        return returnedData;
  
    }
    
    @Override
    protected Runnable taskMain() {
        return null;
    }
}
