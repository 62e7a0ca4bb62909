/*
 * Connects to an audio-jack reader, either straight from a PUS type given to the constructor or by
 * probing. Probing takes up to six attempts, flipping the output wave direction each time. Each
 * attempt either sends a baud-setting command for the device type or plays a probe tone and
 * listens. taskMain does the blocking work and returns a Runnable with the state changes for the
 * outcome: a reader type and connected state, or a disconnect report. It returns null when
 * canceled or failed. The shared Common.coverAllBaudRate and Common.beginTimeEachCmd are written
 * on each outcome.
 */
package com.zallatia.android.audiojack.tasks;

import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.ReaderInfo;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.io.ToneType;
import com.zallatia.android.audiojack.tools.ReaderCommunication;
import com.zallatia.android.audiojack.tools.UMLog;

public class ConnectTask extends Task {
    /**
     * Set only by the PUS constructor; when non-null, taskMain skips all probing and reports this
     * type as connected.
     */
    private Common.PUSType _pus;
    private ReaderInfo.DEVICE_TYPE _deviceType;
    private final boolean _connectWithCmd;
    /**
     * _connectWithCmd picks command probing over tone probing; _pus stays null here, so taskMain
     * always probes.
     */
    public ConnectTask(TaskManager umMan, ReaderCommunication readerCommunication, boolean connectWithCmd, ReaderInfo.DEVICE_TYPE deviceType) {
        super(umMan, readerCommunication);

        _connectWithCmd = connectWithCmd;
        _deviceType = deviceType;
    }

    public ConnectTask(TaskManager umMan, ReaderCommunication readerCommunication, Common.PUSType pus) {
        super(umMan, readerCommunication);
        _connectWithCmd = false;
        _pus = pus;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.Connect;
    }

    @Override
    protected void taskCleanup() {
        // Guarded so cleanup works whether or not an IO manager was set.
        if (_ioManager != null)
            _ioManager.notifyTaskFinished();
    }
    
    @Override
    protected Runnable taskMain() {
        _readerCommunication.cxn_setThis(this, this);
        
        // PUSType was given directly, no scanning needed
        if (_pus != null) {
            UMLog.i(TAG, "connected " +_pus.name);

            // Reduce audio output by one volume step
            if (_config.getVolumeLevelAdjust() > 1) {
                _ioManager.setDeviceMediaVolumeToMaxMinusArg(1);
            }
            
            final Common.PUSType fpus = _pus;
            // The connected-state updates sit in the Runnable, so they take effect only when the
            // task's result is run. The reader type is set only if the PUS carries one.
            return new Runnable() {
                @Override
                public void run() {
                    if (fpus.readerType != null)
                        _readerCommunication.readerType_set(fpus.readerType);

                    Common.coverAllBaudRate = false;
                    _readerCommunication.cxn_setConnected(ToneType.T_2000Hz);

                    Common.beginTimeEachCmd  = Common.getCurrentTime();
                }
            };            
        }
        
        Common.PUSType pus = null;
        // Start time for the probe sequence; every outcome Runnable below restarts it.
        Common.beginTimeEachCmd  = Common.getCurrentTime();

        // An unknown device is probed as UNIMAG, after the player is reset.
        if (_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN) {
            _deviceType = ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG;
            _ioManager.resetPlayer();
        }


        //cancel EMV-Contact and EMV-Contactless transaction before connecting the reader
        if (_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || _deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
            String cancelEMVTransactionCmd = "5669564F7465636832000501000092EF";
            cancelEMVTransactionCmd = Common.packageCommandForVendi(cancelEMVTransactionCmd);

            // Both pre-connect commands use a fixed 1.5 timeout. Their replies are cleared and
            // never parsed for a PUS.
            IOManager.RPDResult r = _readerCommunication.sendCommand(Common.getBytesFromHexString(cancelEMVTransactionCmd), 1.5, this, this);
            if (r != null && r.data != null)
                r.data.clear();


            //turn off pass through modes
            String passThroughModeOffCmd = "5669564F7465636832002C01000100380D";
            passThroughModeOffCmd = Common.packageCommandForVendi(passThroughModeOffCmd);

            r = _readerCommunication.sendCommand(Common.getBytesFromHexString(passThroughModeOffCmd), 1.5, this, this);
            if (r != null && r.data != null)
                r.data.clear();
        }


        //number of repetitions for connecting command set
        int repetition = 6;
        // Each attempt flips the wave direction (1 becomes 0, any other value becomes 1) and
        // pushes the config, so consecutive attempts alternate. In tone mode each attempt waits up
        // to 2 and then pauses 0.4, so six misses cost 6 × 2.4 = 14.4 timeout units.
        for (int reps = 1; reps <= repetition; reps++) {
            UMLog.i(TAG, "Connect Task: changing output wave direction");
            _config.setDirectionOutputWave((short) ((_config.getDirectionOutputWave() == 1) ? 0 : 1));
            _ioManager.setConfig(_config);

            if (_connectWithCmd) {
                UMLog.i(TAG, "set baud rate and channel level. baudrate = " + _config.getBaudRate() + " , level = " + _config.getShuttleChannel());

                IOManager.RPDResult r;
                // Connect timeouts by device type: UNIMAG 1.5, UNIJACK 1, VP3300_AJ and UNIPAY_I_V
                // 1.5, any other type 3.
                if (_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG) {
                    UMLog.i(TAG, "Try to connect for UNIMAG with " + _config.getBaudRate() + " baud rate");
                    r = _readerCommunication.connect(Common.makeSetBaudCommand(_config), 1.5, this, this);
                }else if (_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK){
                    UMLog.i(TAG, "Try to connect for UNIJACK with " + _config.getBaudRate() + " baud rate");
                    r = _readerCommunication.connect(Common.makeSetBaudCommandForUniJack(_config), 1, this, this);
                }else if (_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || _deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V){
                    r = _readerCommunication.connect(Common.makeSetBaudAndLevelCommand(_config, _config.getBaudRate()), 1.5, this, this);

                    //compare the response with the success packet
                    if (r != null && r.data != null && !r.data.isEmpty() && r.data.get(0) != null) {
                        // For these two types, only a reply equal to this fixed packet counts as
                        // connected, with cxn_setConnected given no tone. A reply that parses as a
                        // PUS still breaks the loop, but the final check excludes these types, so
                        // they end on the disconnected path.
                        if (Common.getHexStringFromBytes(r.data.get(0)).equalsIgnoreCase("5669564F74656368320030000000480E")) {
                            UMLog.i(TAG, "connected");

                            return new Runnable() {
                                @Override
                                public void run() {
                                    _readerCommunication.cxn_setConnected(null);
                                }
                            };
                        }
                    }

                }
                else {
                    UMLog.i(TAG, "Try to connect for UNIPAY with " + _config.getBaudRate() + " baud rate");
                    r = _readerCommunication.connect(Common.makeSetBaudAndLevelCommand(_config, _config.getBaudRate()), 3, this, this);
                }

                // A canceled or failed connect ends the whole task with null. An unparsed reply or
                // a timeout just moves on to the next attempt.
                if (r.isCanceledOrFailed()) {
                    return null;
                }
                if (r.isParsed()) {
                    if ((pus = Common.PUSType.parse(r.data)) != Common.PUSType.INVALID) {
                        break;
                    }
                }
            }
            else {
                UMLog.i(TAG, "tone");

                // The 2400 Hz tone plays at full media volume only while the null-command send
                // waits up to 2; it is switched off right after.
                _tonePlayer.setPlayingTone(ToneType.T_2400Hz);
                _ioManager.setDeviceMediaVolumeToMax();
                IOManager.RPDResult r = _readerCommunication.sendCommand(null, 2, this, this);
                _tonePlayer.setPlayingTone(null); 
                
                if (r.isCanceledOrFailed()) {
                    return null;
                }
                if (r.isParsed()) {
                    if ((pus = Common.PUSType.parse(r.data)) != Common.PUSType.INVALID) {
                        break;
                    }
                }
            }

            // A true result from safeWait ends the task with null before the next attempt.
            if(safeWait(0.4)) return null;
        }
        
        if (isCanceled())
            return null;

        // A valid PUS from any type other than VP3300_AJ or UNIPAY_I_V gives the same connected
        // Runnable as the direct-PUS path.
        if (pus != null  && Common.PUSType.INVALID != pus && _deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ && _deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {

            // Reduce audio output by one volume step
            if (_config.getVolumeLevelAdjust() > 1) {
                _ioManager.setDeviceMediaVolumeToMaxMinusArg(1);
            }
            
            final Common.PUSType fpus = pus;
            return new Runnable() {
                @Override
                public void run() {
                    if (fpus.readerType != null)
                        _readerCommunication.readerType_set(fpus.readerType);
                    
                    Common.coverAllBaudRate = false;
                    _readerCommunication.cxn_setConnected(ToneType.T_2000Hz);
                    
                    Common.beginTimeEachCmd  = Common.getCurrentTime();
                }
            };
        }
        
        UMLog.i(TAG, "timed out");
        // Reached after six attempts without a match, or on the excluded types' PUS break. The
        // Runnable restarts the command timer and reports the device disconnected.
        return new Runnable() {
            @Override
            public void run() {
                Common.beginTimeEachCmd = Common.getCurrentTime();
                _umrMsg.deviceDisconnected();
            }
        };
    }
}
