/*
 * Searches for a working audio profile: for each template it applies the profile to the IO
 * manager, makes one connect attempt and reads the answer. How it attempts depends on the
 * connectWithCmd flag and the reader type given at construction. The search runs on the task
 * thread. Its outcome is a Runnable that Task.run posts to the main looper after taskCleanup; it
 * either installs the winning profile and marks the reader connected, or reports a disconnect.
 */
package com.zallatia.android.audiojack.tasks;

import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.ReaderInfo;
import com.zallatia.android.audiojack.StructConfigParameters;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.io.ToneType;
import com.zallatia.android.audiojack.tools.ReaderCommunication;
import com.zallatia.android.audiojack.tools.UMLog;

import java.util.List;

/**
 * Tries each profile in turn with one connect attempt, as ConnectTask makes it for the reader type.
 * The first profile that the reader answers becomes the config, and the reader is connected.
 */
public class AutoConfigTask extends Task {
    private final boolean _connectWithCmd;
    private final List<StructConfigParameters> _templates;
    private final ReaderInfo.DEVICE_TYPE _deviceType;

    public AutoConfigTask(TaskManager umMan, ReaderCommunication readerCommunication, boolean connectWithCmd,
            List<StructConfigParameters> templates, ReaderInfo.DEVICE_TYPE deviceType) {
        super(umMan, readerCommunication);

        _connectWithCmd = connectWithCmd;
        _templates = templates;
        _deviceType = deviceType;
    }

    @Override
    public TaskManager.TaskType getType() {
        return TaskManager.TaskType.AutoConfig;
    }

    @Override
    protected void taskCleanup() {
        if (_ioManager != null)
            _ioManager.notifyTaskFinished();
    }

    @Override
    protected Runnable taskMain() {
        // Hands this task to the reader communication before any attempt, just as each attempt
        // below passes it twice.
        _readerCommunication.cxn_setThis(this, this);

        if (_templates != null) {
            for (final StructConfigParameters profile : _templates) {
                // Checked before each profile, so a cancel between attempts ends the search with
                // nothing posted: the app hears neither connected nor disconnected.
                if (isCanceled())
                    return null;
                UMLog.i(TAG, "AutoConfig: trying profile " + profile.getModelNumber());
                // The IO manager must carry the profile before the attempt, so that the attempt
                // uses that profile's settings.
                _ioManager.setConfig(profile);

                IOManager.RPDResult r;
                if (!_connectWithCmd) {
                    // Without a command the reader is probed by a looping 2400 Hz tone at full
                    // media volume. sendCommand gets no command, only a wait value of 2, and the
                    // tone is stopped afterwards whatever the answer.
                    _tonePlayer.setPlayingTone(ToneType.T_2400Hz);
                    _ioManager.setDeviceMediaVolumeToMax();
                    r = _readerCommunication.sendCommand(null, 2, this, this);
                    _tonePlayer.setPlayingTone(null);
                } else if (_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG
                        || _deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNKNOWN) {
                    r = _readerCommunication.connect(Common.makeSetBaudCommand(profile), 1.5, this, this);
                } else if (_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIJACK) {
                    r = _readerCommunication.connect(Common.makeSetBaudCommandForUniJack(profile), 1, this, this);
                } else if (_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                        || _deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
                    // These two types connect only on one fixed answer in their first frame,
                    // checked here. The power-up check below excludes them, so any other answer
                    // that is not a failure moves on to the next profile.
                    r = _readerCommunication.connect(Common.makeSetBaudAndLevelCommand(profile, profile.getBaudRate()), 1.5, this, this);
                    if (r.data != null && Common.getHexStringFromBytes(r.data.get(0))
                            .equalsIgnoreCase("5669564F74656368320030000000480E"))
                        return connected(profile, null);
                } else {
                    r = _readerCommunication.connect(Common.makeSetBaudAndLevelCommand(profile, profile.getBaudRate()), 3, this, this);
                }

                // A canceled or failed attempt stops the whole search, not just this profile, and
                // posts nothing.
                if (r.isCanceledOrFailed())
                    return null;
                Common.PUSType pus = Common.PUSType.parse(r.data);
                // A parsed answer holding a valid power-up sequence wins, and its reader type
                // replaces the configured one.
                if (r.isParsed() && pus != Common.PUSType.INVALID
                        && _deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ
                        && _deviceType != ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V)
                    return connected(profile, pus.readerType);
            }
        }

        // Reached when every profile was tried without a usable answer, or when no templates were
        // given.
        UMLog.i(TAG, "AutoConfig: no profile worked");
        return new Runnable() {
            @Override
            public void run() {
                _umrMsg.deviceDisconnected();
            }
        };
    }

    private Runnable connected(final StructConfigParameters profile, final ReaderInfo.DEVICE_TYPE readerType) {
        UMLog.i(TAG, "AutoConfig: connected with profile " + profile.getModelNumber());
        return new Runnable() {
            @Override
            public void run() {
                _readerCommunication.setCfg_config(profile);
                if (readerType != null)
                    _readerCommunication.readerType_set(readerType);
                _readerCommunication.cxn_setConnected(ToneType.T_2000Hz);
            }
        };
    }
}
