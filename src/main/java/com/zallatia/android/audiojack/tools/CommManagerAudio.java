package com.zallatia.android.audiojack.tools;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.android.audiojack.AudiojackControllerMsg;
import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.ReaderInfo;
import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;
import com.zallatia.android.audiojack.StructConfigParameters;
import com.zallatia.android.audiojack.config.UniMagConfigHelper;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.io.IOManager.ICancel;
import com.zallatia.android.audiojack.io.IOManager.RPDResult;
import com.zallatia.android.audiojack.io.IOManager.ResponseProcessor;
import com.zallatia.android.audiojack.io.ToneType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

/**
 * <p>
 *   CommManagerAudio is part of the backend communication system.
 *   </p>
 *   <p>
 *   It is responsible for:
 *   <ul>
 *   <li>listening for media events from Android (headset attach/detach, etc.)</li>
 *   <li>managing readers
 *   </ul>
 *   </p>
 *   <p>
 *   A snapshot of important internal state info pertaining to readers and
 *   the state of their communication is recorded in this object.
 *   </p>
 *   <p><b>Threading Model:</b></p>
 *   <p>
 *   CommManagerAudio is served on multiple independent threads:
 *   <ul>
 *   <li>
 *   main activity thread - facilitates events originating from Android (headset
 *   attach/detach, etc.) and direct calls from client (app)
 *   </li>
 *   <li>
 *   worker threads - facilitates notification of events from reader to client
 *   (connect, disconnect, card data, etc.).
 *   </li>
 *   </ul>
 *   </p>
 */

public class CommManagerAudio implements ReaderCommunication
{
	private static final String DB_NAME = "IDT_Device";
	private static final String DB_TABLE = "idt_device_table";
	private static final String DB_COLUMN = "device_type";
	private static final int SDK_VER_MAJOR = 4;
	private static final int SDK_VER_MINOR = 0;

	private static final String TAG = "SDK::CommManager";

	/* External dependencies: These are objects that are instantiated elsewhere in the SDK */

	// the controller object
	private final AudiojackControllerMsg _umrMsg;
	// Create context.
	private final Context _context;

	/**
	 * Turns Android broadcasts into attach and detach events. Detach is reported on unplug, on a
	 * missing plug state, and when audio is about to leave the headset.
	 */
	private class UMListener extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String act = intent.getAction();
			if(act.equals(Intent.ACTION_MEDIA_BUTTON) )
			{
				// For ordered media button broadcasts, this stops delivery to lower-priority
				// receivers.
				abortBroadcast();
			}
			if (act.equals(Intent.ACTION_HEADSET_PLUG))
			{
				// -999 marks an absent extra. Plug events that carry any "false_event" value are
				// ignored entirely.
				int iPlugState = intent.getIntExtra("state", -999);
				int iFalseEvent = intent.getIntExtra("false_event", -999);
				if (iFalseEvent == -999)
				{
					// A plug event with no state is treated as a detach. Any nonzero state counts
					// as attached.
					if (iPlugState == -999)
					{
						UMLog.w(TAG, "headset plug broadcast: failed to determine plug state");
						processAttachmentStateChange(false);
					} else if (iPlugState == 0)
					{
						processAttachmentStateChange(false);
					}
					else
					{
						processAttachmentStateChange(true);
					}
				}
			}

			// audio output is about to switch away from the headset
			if (act.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
			{
				processAttachmentStateChange(false);
			}

		}

		/**
		 * Does nothing when the state is unchanged, so an unplug followed by a noisy broadcast
		 * reports only one detach.
		 */
		private void processAttachmentStateChange(boolean newState)
		{
			if (_state_isAttached == newState) return;

			UMLog.i(TAG, "headset " + (newState ? "attached" : "detached"));
			if (newState)
			{
				// The flag is set before anyone is notified, so listeners that query
				// getState_isAttached see true.
				_state_isAttached = true;
				_ioManager.setAttached(true);
				_umrMsg.plugStatusChange(true);
			} else
			{
				_ioManager.setAttached(false);
				_umrMsg.plugStatusChange(false);

				// Clearing the flag under _actLock keeps cxn_setConnected, which checks it under
				// the same lock, from marking a detached reader as connected.
				synchronized (_actLock)
				{
					_state_isAttached = false;
					cxn_setDisconnected();
				}
				readerType_set(null);
			}
		}
	}

	// receiver of headset plug broadcasts from Android
	private final BroadcastReceiver _listener;
	
	/**
	 * While true, the listen thread skips its polling reads.
	 */
	private volatile boolean isCommandRunning = false;

	// hardware i/o
	private final IOManager _ioManager;
	/**
	 * Selects the background listen thread in cxn_setConnected and the reversed audio handling for
	 * DEVICE_UNIMAG.
	 */
	private DEVICE_TYPE _deviceType;

	// config helper for XML load
	private final UniMagConfigHelper _configHelper;

	/**
	 * Stored by cxn_setThis and used only by the listen thread's polling reads.
	 */
	private IOManager.ICancel cancelHandle;
	private IOManager.ResponseProcessor respProc;
	
	// -----------------------------------------------------------------------
	//  internal states of the object
	// -----------------------------------------------------------------------

	// strict access lock
	private final Object _actLock;

	// runtime state: configuration parameters currently being employed in comm. connections
	//                null if no config loaded
	private StructConfigParameters _cfg_config;

	// runtime state: version of the XML last loaded
	private String _cfg_loadedXmlVersion;

	// runtime state: true if Broadcast listener is currently registered
	private volatile boolean _state_isListenerRegistered;

	// runtime state: true if headset is currently attached
	private volatile boolean _state_isAttached;

	// runtime state: true if reader is currently actively connected
	private volatile boolean _state_isConnected;

	// runtime state: type of reader currently connected
	private volatile DEVICE_TYPE _state_readerType;
	private Cursor cursor = null;

	/**
	 * Null when no listen thread exists. The thread clears this itself when it exits.
	 */
	private listenForDataOnThread listenThread = null;

	// -----------------------------------------------------------------------
	// object init/release
	// -----------------------------------------------------------------------

	/**
	 * Constructor
	 *
	 * @param umrMsg - register the interface to AudiojackControllerMsg app.
	 */
	public CommManagerAudio(AudiojackControllerMsg umrMsg, Context context, DEVICE_TYPE deviceType)
	{
		// don't work with null
		if (umrMsg == null || context == null)
			throw new NullPointerException();

		_deviceType = deviceType;

		// ----------------------------------------------------------------------
		// initialize internal state vars
		// ----------------------------------------------------------------------
		_state_isListenerRegistered = false;
		_state_isAttached = false;
		_state_isConnected = false;
		_state_readerType = null;

		// ----------------------------------------------------------------------
		// init permanent setup objects
		// ----------------------------------------------------------------------
		_umrMsg = umrMsg;
		_context = context;
		// Published through Common, so the most recently constructed instance's context is the one
		// held there.
		Common.context = context;

		_listener = new UMListener();

		// ----------------------------------------------------------------------
		// initialize io manager
		// ----------------------------------------------------------------------
		_ioManager = new IOManager(umrMsg, context, _deviceType);
		// The SDK version 4.0 is handed to the config helper.
		_configHelper = new UniMagConfigHelper(umrMsg, context, SDK_VER_MAJOR,
				SDK_VER_MINOR);

		// ----------------------------------------------------------------------
		// allocate actor lock
		// ----------------------------------------------------------------------
		_actLock = new Object();

		// ----------------------------------------------------------------------
		// misc
		// ----------------------------------------------------------------------
		_cfg_config = null;

		_cfg_loadedXmlVersion = null;

		// ----------------------------------------------------------------------
		// initialization completed
		// ----------------------------------------------------------------------
		UMLog.i(TAG, "initialized");
		// Must come after _configHelper is created, because it queries the helper for manufacturer
		// and model.
		log_printAbout();
	}

	/**
	 * Release object resources
	 */
	public void release()
	{
		// ----------------------------------------------------------------------
		// clean peripheral
		// ----------------------------------------------------------------------
		UMLog.i(TAG, "un-initializing");
		// stop listening for card data
		listenForDataOnThread thread = listenThread;
		if (thread != null) thread.isRunning = false;
		// stopping the record thread in ioManager
		_ioManager.stopRecordThread();

		if (_ioManager != null) _ioManager.release();

		// Runs before the flag reset below, because it only unregisters while the flag is still
		// true.
		listener_unregister();
		UMLog.close();

		// ----------------------------------------------------------------------
		// reset internal state vars
		// ----------------------------------------------------------------------
		_state_isListenerRegistered = false;
		_state_isAttached = false;
		_state_isConnected = false;
		_state_readerType = null;

		// ----------------------------------------------------------------------
		// reset internal objects
		// ----------------------------------------------------------------------
		_cfg_config = null;
		_cfg_loadedXmlVersion = null;
	}

	// -----------------------------------------------------------------------
	// platform integration: Android broadcast listener
	// -----------------------------------------------------------------------

	/**
	 * Register broadcast listener for headset plug events
	 */

	public void listener_register()
	{
		// Registering twice is a no-op, so the receiver is never registered more than once.
		if (_state_isListenerRegistered) return;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(Intent.ACTION_MEDIA_BUTTON);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

		_context.registerReceiver(_listener, filter);

		// Media button registration failures are only logged and do not stop the broadcast
		// listener from being marked registered.
		listener_mediaButtonReceiver(true);

		_state_isListenerRegistered = true;
		UMLog.i(TAG, "registered broadcast listener");
	}

	/**
	 * Un-register broadcast listener for headset plug events
	 */
	public void listener_unregister()
	{
		if (!_state_isListenerRegistered) return;

		_context.unregisterReceiver(_listener);
		listener_mediaButtonReceiver(false);

		_state_isListenerRegistered = false;
		UMLog.i(TAG, "un-registered broadcast listener");
	}

	/**
	 * Register / un-register for Android media button broadcasts and audio manager events
	 *
	 * @param isRegistering - if true, register for media button broadcast, otherwise not
	 */
	private void listener_mediaButtonReceiver(boolean isRegistering)
	{
		// The media button methods are looked up by reflection and only called on API level 8 or
		// higher. Any failure is logged and swallowed.
		if (android.os.Build.VERSION.SDK_INT >= 8)
		{
			AudioManager am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

			Exception ex = null;
			try
			{
				String s = isRegistering ?
						"registerMediaButtonEventReceiver" :
						"unregisterMediaButtonEventReceiver";
				Method regReceiver = AudioManager.class.getMethod(s, ComponentName.class);

				// The component is the UMListener class, the same class that receives the filtered
				// broadcasts.
				regReceiver.invoke(am, new ComponentName(_context, _listener.getClass()));
			} catch (SecurityException e)
			{
				ex = e;
			} catch (NoSuchMethodException e)
			{
				ex = e;
			} catch (IllegalArgumentException e)
			{
				ex = e;
			} catch (IllegalAccessException e)
			{
				ex = e;
			} catch (InvocationTargetException e)
			{
				ex = e;
			}
			if (ex != null)
			{
				UMLog.w(TAG, (isRegistering ? "register" : "unregister") + " media button receiver failed: " + ex);
			}
		}
	}

	// -----------------------------------------------------------------------
	// reader interface and info
	// -----------------------------------------------------------------------

	// [threaded]
	// Is the reader attached to the headjack?
	// This state may change any time while the program is running.
	@Override
	public boolean getState_isAttached()
	{
		return _state_isAttached;
	}

	// [threaded]
	// Is the reader connected?
	// This state may change any time while the program is running.
	@Override
	public boolean getState_isConnected()
	{
		return _state_isConnected;
	}

	// [threaded]
	// What type of reader is currently connected?
	public DEVICE_TYPE getState_readerType()
	{
		return _state_readerType;
	}

	// [threaded]
	public String getInfo_VersionString()
	{
		return VersionInfo.VER_STRING;
	}

	// [threaded]
	public String getInfo_Manufacturer()
	{
		return _configHelper.getManufacture();
	}

	// [threaded]
	public String getInfo_Model()
	{
		return _configHelper.getModel();
	}

	// [threaded]
	public ReaderInfo.SupportStatus getInfo_supportStatus(DEVICE_TYPE readerType)
	{
		// A null reader type gives null, while a missing config gives UNSUPPORTED.
		if (readerType == null) return null;
		if (_cfg_config == null)
		{
			UMLog.w(TAG, "get mobile device support status: no config loaded");
			return ReaderInfo.SupportStatus.UNSUPPORTED;
		}

		return _cfg_config.querySupportStatus(readerType);
	}

	// [threaded]
	public String getInfo_loadedXmlVersion()
	{
		return _cfg_loadedXmlVersion;
	}

	// -----------------------------------------------------------------------
	// reader interface and info: internal
	// -----------------------------------------------------------------------

	// [internal]
	public AudiojackControllerMsg getIntern_uniMagReaderMsg()
	{
		return _umrMsg;
	}

	// [internal]
	public IOManager getIntern_IOManager()
	{
		return _ioManager;
	}

	// [internal]
	public StructConfigParameters getIntern_StructConfigParameters()
	{
		return _cfg_config;
	}

	// -----------------------------------------------------------------------
	// configuration
	// -----------------------------------------------------------------------
	/**
	 * Update and use a new Config Parameter
	 *
	 * @param config - config params structure
	 * @return success - Whether the config parameter was set successfully. true if the config
	 * parameter was set successfully, false otherwise.
	 */
	public boolean setCfg_config(StructConfigParameters config)
	{
		UMLog.w("SDK", "setting config: config not set, SDK busy running task");
		if (config != null)
		{
			// A clone is stored, so later changes to the caller's object do not affect active
			// connections.
			_cfg_config = config.clone();

			_ioManager.setConfig(_cfg_config);
			// A config set directly has no XML version. config_load sets the version afterwards.
			_cfg_loadedXmlVersion = null;

			return true;
		}

		// A null config leaves the current config unchanged.
		return false;
	}

	/**
	 * Get audio config for communication
	 *
	 * @return Config object
	 */
	public StructConfigParameters getCfg_config()
	{
		return _cfg_config;
	}

	// -----------------------------------------------------------------------
	// logger
	// -----------------------------------------------------------------------

	/**
	 * Whether it will log additional diagnostic info for further troubleshooting regarding the
	 * audio signal.
	 *
	 * @param enable - true if logging audio related info, false otherwise.
	 */
	public void log_setEnableVerbose(boolean enable)
	{
		UMLog.setEnableVerbose(enable);
	}

	/**
	 * Whether to enable writing logs to phone storage in real time
	 *
	 * @param enable - true if writing logs to phone storage in real time, false otherwise
	 */
	public void log_setEnableSave(boolean enable)
	{
		if (enable)
		{
			File dir = Common.getDir_externalOrSandbox(_context);
			UMLog.open(dir, log_getPrefix());
			log_printAbout();
		} else
		{
			UMLog.close();
		}

		// -------------------------------------------
		// pass on to internal objects that implement logging
		// -------------------------------------------
		_ioManager.setSaveLog(enable);
	}

	/**
	 * Delete the logs saved on the device (app files dir, SD card root and the IOManager's logs).
	 *
	 * @return the total number reported as deleted from the three places.
	 */
	public int log_delete()
	{
		int ta = UMLog.deleteLogs(_context.getFilesDir(), log_getPrefix());
		int ts = 0;
		if (Common.isStorageExist())
		{
			ts = UMLog.deleteLogs(new File(Common.getSDRootFilePath()), log_getPrefix());
		}

		int w = _ioManager.deleteLogs();
		// For example, 2 app-dir logs, 1 SD-card log and 3 IOManager logs return 6.
		return ta + ts + w;
	}

	/**
	 * Get log prefix
	 *
	 * @return Log file prefix
	 */

	private String log_getPrefix()
	{
		return "IDT_Log_Txt_";
	}

	/**
	 * Print log SDK version and device info.
	 */
	private void log_printAbout()
	{
		UMLog.i(TAG, getInfo_VersionString());
		UMLog.i(TAG, "Device Manufacturer: " + getInfo_Manufacturer());
		UMLog.i(TAG, "Device Model: " + getInfo_Model());
		UMLog.i(TAG, "Android version: " + android.os.Build.VERSION.RELEASE);
	}

	// -----------------------------------------------------------------------
	//  config load from file
	// -----------------------------------------------------------------------
	/**
	 * Pass XML file path on to the config helper
	 */
	public void config_setPath(String path)
	{
		_configHelper.setPathFileName(path);
	}

	/**
	 * Load XML configuration file
	 *
	 * @param searchOtherPlaces - passed on to the config helper when loading the XML file
	 *
	 * @return success - Whether the XML configuration file was loaded successfully. true if
	 * successfully loaded, false otherwise.
	 */
	public boolean config_load(boolean searchOtherPlaces)
	{
		// ----------------------------------------------------------------------
		// load whole xml file
		// ----------------------------------------------------------------------
		if (_configHelper.loadingXMLFile(searchOtherPlaces))
		{
			// select and set config (which will clone)
			// version identifies loaded config
			boolean r = setCfg_config(_configHelper.getConfigParams());
			// Must follow setCfg_config, because that call clears the version.
			_cfg_loadedXmlVersion = _configHelper.getLoadedXmlVersion();

			return r;
		}
		// xml load failed for some reason
		return false;
	}

	// -----------------------------------------------------------------------
	// connections
	// -----------------------------------------------------------------------

	/**
	 * Tell the SDK whether a command is currently being processed.
	 *
	 * @param isCommanding true if I/O is busy processing a command, false otherwise.
	 */
	public void setCommanding(boolean isCommanding)
	{
		this.isCommandRunning = isCommanding;
	}

	/**
	 * This function save user's call back function and object.
	 *
	 * @param icancelCallback
	 * @param responseProcessor
	 */
	public void cxn_setThis(ICancel icancelCallback, ResponseProcessor responseProcessor)
	{

		cancelHandle = icancelCallback;
		respProc = responseProcessor;
	}

	// -----------------------------------------------------------------------
	// (internal or controlled use methods except for where noted)
	// -----------------------------------------------------------------------

	/**
	 * transition to connected state
	 * Notify the device has connected.
	 *
	 * @param newTone - Handshake tone for synchronization
	 */
	public void cxn_setConnected(ToneType newTone)
	{
		// Connection is only accepted while attached. The check and the update share _actLock with
		// detach handling.
		synchronized (_actLock)
		{
			// attached? if not, disallow connection status
			if (!_state_isAttached) return;

			_state_isConnected = true;
		}
		// start listening for card data from reader only if reader is VP3300 or UniPay
		if (_deviceType == DEVICE_TYPE.DEVICE_VP3300_AJ || _deviceType == DEVICE_TYPE.DEVICE_UNIPAY)
		{

			// Clears any stale command flag so the new listen thread starts polling immediately.
			isCommandRunning = false;

			UMLog.i(TAG, "SDK starts listening card data from reader.");
			// One listen thread is kept. A new one starts when none runs or the previous one has
			// been told to stop; that one ends after its current pass.
			if (listenThread == null || !listenThread.isRunning)
			{
				listenThread = new listenForDataOnThread();
				listenThread.isRunning = true;
				listenThread.start();
			}
		}

		// connection state changed, notify on the main thread
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable()
		{
			public void run()
			{
				_umrMsg.deviceConnected();
			}
		});

	}

	/**
	 * Transition to the disconnected state
	 */
	@Override
	public void cxn_setDisconnected()
	{
		synchronized (_actLock)
		{
			listenForDataOnThread thread = this.listenThread;
			// The thread stops only after its current poll and sleeps have finished.
			if (thread != null) thread.isRunning = false;
			// connection state changed, notify the state change has taken place
			_state_isConnected = false;

			// tell the i/o system a disconnect has occured
			_ioManager.getTonePlayer().setPlayingTone(null);
			_ioManager.stopRecordThread();
		}
		// Unlike deviceConnected, deviceDisconnected is called synchronously on the calling
		// thread, outside the lock.
		if (_umrMsg != null) _umrMsg.deviceDisconnected();
	}

	/**
	 * Set the reader type in internal state.
	 * The type will remain set until explicitly set null.
	 *
	 * @param newType DEVICE_TYPE
	 */
	public void readerType_set(DEVICE_TYPE newType)
	{
		_state_readerType = newType;
	}

	// -----------------------------------------------------------------------
	// "comm actions"
	// -----------------------------------------------------------------------

	@Override
	public RPDResult connect(byte[] cmdString, double waitLen, ICancel cancelHandle,
			ResponseProcessor respProc)
	{
		// A connect always plays the command and maximizes the volume after playback.
		return recordPlayDecode(cmdString, waitLen, false, true,
				true, cancelHandle, respProc);
	}

	@Override
	public RPDResult sendCommand(byte[] commandBytes, double lenData, ICancel cancelHandle,
			ResponseProcessor respProc)
	{
		// With reverse audio events enabled in the config, DEVICE_UNIMAG records after playback.
		// Without a config, normal order is used.
		if (_deviceType == DEVICE_TYPE.DEVICE_UNIMAG
				&& _cfg_config != null && _cfg_config.getReverseAudioEvents() == 1)
		{
			// special case if the mobile device has the audio events reversed: record after play
			return recordPlayDecode(commandBytes, lenData, true, false, true, cancelHandle, respProc);
		} else
		{
			// send the command with playback.
			return recordPlayDecode(commandBytes, lenData, false, false, true, cancelHandle, respProc);
		}
	}

	@Override
	public RPDResult waitResponse(double lenData, ICancel cancelHandle, ResponseProcessor respProc)
	{
		if (_deviceType == DEVICE_TYPE.DEVICE_UNIMAG
				&& _cfg_config != null && _cfg_config.getReverseAudioEvents() == 1)
		{
			// special case if the mobile device has the audio events reversed: record after play
			return recordPlayDecode(null, lenData, true, false, false, cancelHandle, respProc);
		} else
		{
			// no command is sent, only wait for the response.
			return recordPlayDecode(null, lenData, false, false, false, cancelHandle, respProc);
		}
	}

	/**
	 * Record, play and decode through the IOManager, report the first response to the
	 * controller and log the result.
	 *
	 * @param commandBytes the command that will be sent to IO port, or null
	 * @param lenData - wait length
	 * @param recordAfterPlay - force recording after the tone is played
	 * @param maximizeVolumeAfterPlay
	 * @param withPlay - whether to play the command
	 * @param cancelHandle - handle for canceling the operation
	 * @param respProc - response processor
	 *
	 * @return RPDResult - result of the operation. See RPDResult.
	 */
	protected RPDResult recordPlayDecode(byte[] commandBytes, double lenData,
			boolean recordAfterPlay, boolean maximizeVolumeAfterPlay, boolean withPlay,
			ICancel cancelHandle, ResponseProcessor respProc)
	{

		// Only the first response goes to the controller. A second response is logged only if it
		// differs from the first.
		long tStart = System.currentTimeMillis();
		RPDResult r = _ioManager.recordPlayDecode(commandBytes, lenData, cancelHandle, respProc,
				recordAfterPlay, maximizeVolumeAfterPlay,
				withPlay);
		long tEnd = System.currentTimeMillis();

		String respDesc = "";
		if (r.data != null && r.data.size() > 0)
		{
			byte[] response = r.data.get(0);
			UMLog.i(TAG, "Response CommManagerAudio 834");
			_umrMsg.responseMsg(response, response.length);
			respDesc = "Read " + Common.getHexStringFromBytes(response);
			if (r.data.size() > 1 && !Arrays.equals(response, r.data.get(1)))
			{
				respDesc = respDesc + " " + Common.getHexStringFromBytes(r.data.get(1));
			}
		}

		// Elapsed time is logged in seconds with US formatting, so 1534 ms appears as "1.534s".
		UMLog.i("RPD", String.format(Locale.US, "%s after %.3fs. %s", r.status.name(),
				(tEnd - tStart) / 1000.0, respDesc));

		return r;
	}

	// -----------------------------------------------------------------------
	// Listening for data from the reader thread.
	// -----------------------------------------------------------------------
	private class listenForDataOnThread extends Thread
	{

		public volatile boolean isRunning = true;

		@Override
		public void run()
		{
			// Each pass sleeps 100 ms, waits 32 for data without playing anything, and sleeps 100
			// ms again. Passes are skipped while a command is running.
			while (isRunning)
			{
				if (!isCommandRunning)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					// Calls the IOManager directly, so the results are neither forwarded to the
					// controller nor logged here.
					_ioManager.recordPlayDecode(null, 32, cancelHandle, respProc, false, false, false);
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			// Allows a later cxn_setConnected to start a fresh thread, unless one has started already.
			synchronized (_actLock)
			{
				if (listenThread == this) listenThread = null;
			}
		}
	}
}
