package com.zallatia.android.audiojack.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zallatia.android.audiojack.AudiojackControllerMsg;
import com.zallatia.android.audiojack.Common;
import com.zallatia.android.audiojack.ReaderInfo;
import com.zallatia.android.audiojack.StructConfigParameters;
import com.zallatia.android.audiojack.config.UmXmlParser;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.tools.ReaderCommunication;
import com.zallatia.android.audiojack.tools.UMLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager of connect, swipe and command tasks. When a task is finished the status is set to NONE_TASK.
 * This class defines the kinds of task, like swipe, command, AutoConfig, RKI and so on.
 */
public class TaskManager {
	private static final String TAG = "SDK::TaskManager";

	/**
	 * Static, so it is shared by every TaskManager instance. Write sets it for the length of one
	 * call.
	 */
	public static boolean inTask = false;
	
	public static enum RUNING_TASK{
		NONE_TASK,
		TASK_MSR,
		TASK_PIN,
		TASK_EMVL2,
		TASK_CONNECT,
		TASK_COMMAND,
		TASK_AUTO_CONFIG,
		TASK_POWER,
		TASK_FW_UPDATE,
		TASK_RKI;
	}
	
	/**
	 * Default MSR response timeout in seconds, restored by the constructor and by release.
	 */
	private final double defaultTimeoutSec = 32.0;
	
	private ReaderCommunication _readerCommunication;

	private final AudiojackControllerMsg _umrMsg;
	private final Context _context;

	private volatile Task _state_task;
	private volatile Task waitingTask = null;
	private volatile Thread _state_task_thread;
	private volatile RUNING_TASK runningTask;
	private CommandSynchroTask theCmd;
	
	private ReaderInfo.DEVICE_TYPE _deviceType;
	
	private double _cfg_waitingMSRResponseTimeout;
	private double _cfg_waitingPINResponseTimeout = 30.0;

	private double _cfg_waitingAPDUResponseTimeout = 5.0;
	private double _cfg_waitingEMVResponseTimeout = 30.0;
	
	private boolean _cfg_connectReaderWithCommand = true;
	
	public enum TaskType { Connect, Swipe, Command, FwUpdate, RemoteKeyInjection, AutoConfig, EMVL2 }
	
	/**
	 * If the task start successfully, it will return SUCCESS.
	 * If the task start fail,  it will return the right reason.
	 */
	public enum TaskStartRet {
		SUCCESS,
		NO_READER,
		SDK_BUSY,
		NO_CONFIG,
		NOT_CONNECTED,
		NOT_SUPPORTED,
		NO_RESPONSE,
		BLE_CMD_OVERFLOW;
	}

	/**
	 * TaskManager construct
	 * @param umrMsg Audiojack communication, Asscociate with the IOManager.
	 * @param context Current Activity Context
	 * @param device Current card reader type.
	 */
	public TaskManager(AudiojackControllerMsg umrMsg, Context context, ReaderInfo.DEVICE_TYPE device) {
		_umrMsg = umrMsg;
		_context = context;

		_readerCommunication = null;
		_state_task = null;
		waitingTask = null;
		_state_task_thread = null;
		_deviceType = device;
		runningTask = RUNING_TASK.NONE_TASK;
		_cfg_waitingMSRResponseTimeout = defaultTimeoutSec;
		_cfg_connectReaderWithCommand = true;
	}

	public RUNING_TASK getState_getRunningTask() { return runningTask; }

	/**
	 * Set the ReaderCommunication
	 * @param readerCommunication
	 */
	public void setReaderXommunication(ReaderCommunication readerCommunication) {
		_readerCommunication = readerCommunication; 
	}

	/**
	 * return the ReaderCommunication
	 * @return ReaderCommunication
	 */
	public ReaderCommunication getReaderXommunication(){
		return _readerCommunication;
	}
	
	/**
	 * Set all values to the default.
	 */
	public void release() {
		// Only resets fields; a running task thread is not cancelled or joined here. PIN, APDU and
		// EMV timeouts are left as set.
		_state_task = null;
		waitingTask = null;
		runningTask = RUNING_TASK.NONE_TASK;
		_state_task_thread = null;
		_cfg_waitingMSRResponseTimeout= defaultTimeoutSec;
		_cfg_connectReaderWithCommand = true;
	}
	
	/**
	 * Start the connect task when the reader is attached and a configuration is loaded.
	 * @return If the task start successfully, it will return SUCCESS. If the task start fail, it will return the right reason.
	 */
	public TaskStartRet task_start_connect() {
		TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk != TaskStartRet.SUCCESS)
			return chk;
		
		// Start recorder here.
		IOManager _ioManager = _readerCommunication.getIntern_IOManager();
		
		// Clear the connected flag first so the new connect task starts from the disconnected
		// state.
		if (_readerCommunication.getState_isConnected() == true) {
			_readerCommunication.cxn_setDisconnected();
		}
		
		// Restart the recorder if it is not recording
		if(_ioManager != null && !_ioManager.isRecording())
		{
			// Stop before start so only one record thread runs after the restart.
			_ioManager.stopRecordThread();
			_ioManager.startRecordThread();
			UMLog.i(  TAG, "TaskManager -> task_start_connect");
		}
		
		_cfg_connectReaderWithCommand = true;
		// UNIMAG_PRO readers connect without sending a command. The value stays in the field and
		// is also used by later auto config runs.
		if(_deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
		{
			_cfg_connectReaderWithCommand = false;
		}
		// Only this overload publishes the device type to Common.
		Common.setDeviceType(_deviceType);
		task_setAndStart(new ConnectTask(this, _readerCommunication, _cfg_connectReaderWithCommand, _deviceType), RUNING_TASK.TASK_CONNECT);
		return TaskStartRet.SUCCESS;
	}
	
	/**
	 * Start connect task which started by specific power up sequence
	 * @param pus Power up sequence
	 * @return Success or the exception.
	 */
	public TaskStartRet task_start_connect(Common.PUSType pus) {
		// A null power up sequence falls back to the plain connect.
		if (pus == null)
			return task_start_connect();

		TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk != TaskStartRet.SUCCESS)
			return chk;

		// Start recorder here.
		IOManager _ioManager = _readerCommunication.getIntern_IOManager();

		if (_readerCommunication.getState_isConnected() == true) {
			_readerCommunication.cxn_setDisconnected();
		}

		// Restart the recorder if it is not recording
		if(_ioManager != null && !_ioManager.isRecording())
		{
			_ioManager.stopRecordThread();
			_ioManager.startRecordThread();
			UMLog.i(  TAG, "TaskManager -> task_start_connect");
		}

		_cfg_connectReaderWithCommand = true;
		if(_deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
		{
			_cfg_connectReaderWithCommand = false;
		}
		// ConnectTask is not given _cfg_connectReaderWithCommand here; the field is only updated
		// for later use.
		task_setAndStart(new ConnectTask(this, _readerCommunication, pus), RUNING_TASK.TASK_CONNECT);
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Start the swipe task.
	 * @return Success or the exception.
	 */
	public TaskStartRet task_start_swipe() 	{
		TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
		if (chk != TaskStartRet.SUCCESS)
			return chk;
		// UniMag and UniMag Pro use SwipeUMTask; all other readers use SwipeTask. Both get the MSR
		// timeout current at start time.
		if(_deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG||_deviceType==ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO) {
			task_setAndStart(new SwipeUMTask(this, _readerCommunication, _cfg_waitingMSRResponseTimeout), RUNING_TASK.TASK_MSR);
		}else{
			task_setAndStart(new SwipeTask(this, _readerCommunication, _cfg_waitingMSRResponseTimeout), RUNING_TASK.TASK_MSR);
		}
		return TaskStartRet.SUCCESS;
	}

	/**
	 * The task_start command using commandID
	 * @param command Command to be sent.
	 * @param commandID CommandID of the executed command
	 * @return Success or the exception.
	 */
	public TaskStartRet task_start_command(byte[] command, int commandID) {
		TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG, TaskStartRet.NOT_CONNECTED);
		if (chk != TaskStartRet.SUCCESS)
			return chk;

		task_setAndStart(new CommandTask(this, _readerCommunication, command, commandID), RUNING_TASK.TASK_COMMAND);
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Stop the current running command task.
	 */
	public void cancelCurrentCommand(){
		// Read once into a local so the null check and the cancel act on the same object if theCmd
		// is replaced meanwhile.
		CommandSynchroTask theCmd = this.theCmd;
		if(theCmd != null)
			theCmd.cancel();
	}

	/**
	 * The task_start command syncronization. The difference is different from task_start_command with the synchronization
	 * @param command command Command to be sent.
	 * @param respData Value returned from device.
	 * @return Success or the exception.
	 */
	public TaskStartRet task_start_command_synchro(byte[] command, byte[] respData) {
		// NOT_CONNECTED is not checked, and the task runs on the calling thread instead of through
		// task_setAndStart, so _state_task stays null and this call never makes the SDK report
		// busy.
		TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk != TaskStartRet.SUCCESS)
			return chk;

		_readerCommunication.setCommanding(true);
		// Strip the leading 0x55 bytes from the logged command
		byte[] logCommand = command;
		// Only the logged copy drops the leading 0x55 bytes; the full command is still sent. For
		// 55 55 02 A0, "02A0" is logged. If every byte is 0x55, or the array is empty, the whole
		// command is logged.
		if(command!=null){
			int i=0;
			for(; i < command.length; i++){
				if(command[i]!=(byte)0x55)
					break;
			}
			if(command.length - i>0){
				logCommand =new byte[command.length - i];
				System.arraycopy(command, i, logCommand, 0, logCommand.length);
			}
		}
		UMLog.i("**sendCommand**", (command != null && logCommand != null?Common.base16Encode(logCommand):"null"));
		// Kept in a field so cancelCurrentCommand can cancel it from another thread.
		theCmd = new CommandSynchroTask(this, _readerCommunication, command);
		theCmd.getResponse(respData);
		UMLog.i("**getResponse** TaskManager", "okay");
		_readerCommunication.setCommanding(false);
		return TaskStartRet.SUCCESS;
	}
	
	/**
	 * Used for communication to the device.
	 * @param buff Buffer with the value from the device.
	 * @return Always 0.
	 */
	public int read(byte [ ] buff)
	{

		// Never reads into buff.
		return 0;

	}
	
	/**
	 *  Used for communication with the device.
	 * @param command Command sent to the device.
	 * @param length The length of the command.
	 * @return Return the length of the write the command if success.  return 0 means fail.
	 */
	public int Write(byte [ ] command, int length)
	{
		inTask = true;

		// Receives the response, which Write then discards.
		byte[] buff = new byte[1024];

		TaskStartRet ret;
		// for Unimag, swipe card with the command 00H 00H, don't reconnect
		if(_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG||_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIMAG_PRO)
		{
			// A two-byte 00 00 command starts a swipe instead of being sent. length is returned
			// only when the swipe started.
			if(command != null && length == 2 && command[0] == 0 && command[1] == 0) {
				ret = task_start_swipe();
				inTask = false;
				if(ret == TaskStartRet.SUCCESS)
					return length;
			}else{
				ret = task_start_command_synchro(command, buff);
				inTask = false;
				if(ret == TaskStartRet.SUCCESS)
					return length;
			}
		}else if(_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ || _deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_I_V) {
			// These readers take the command bytes unchanged.
			ret = task_start_command_synchro(command, buff);
			if(ret == TaskStartRet.SUCCESS) {
				inTask = false;
				return length;
			}
		}else{
			// for other readers, add powerup time before the command
			int powerupBeforeCmd = 200;
			// The command is converted to a hex string and wrapped with a 200 powerup value before
			// sending.
			ret = task_start_command_synchro(command == null?null:Common.makeAllCommand(Common.getHexStringFromBytes(command), powerupBeforeCmd), buff);
			if(ret == TaskStartRet.SUCCESS) {
				inTask = false;
				return length;
			}
		}
		// Reached only when the command start did not return SUCCESS; 0 signals failure to the
		// caller.
		inTask = false;
		return 0;
	}
	
	/**
	 * Send a command synchronously without reading back a response.
	 * @param command Command to be sent.
	 * @return Success or the exception.
	 */
	public TaskStartRet task_start_command_send_only_synchro(byte[] command) {
		// Unlike task_start_command_synchro, this does not set or clear the commanding flag, and
		// it passes null so no response is read back.
		TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NO_CONFIG);
		if (chk != TaskStartRet.SUCCESS)
			return chk;

		// Strip the leading 0x55 bytes from the logged command
		byte[] logCommand = command;
		if(command!=null){
			int i=0;
			for(; i < command.length; i++){
				if(command[i]!=(byte)0x55)
					break;
			}
			if(command.length - i>0){
				logCommand =new byte[command.length - i];
				System.arraycopy(command, i, logCommand, 0, logCommand.length);
			}
		}
		UMLog.i("**sendCommand**", (command != null && logCommand != null?Common.base16Encode(logCommand):"null"));
		theCmd = new CommandSynchroTask(this, _readerCommunication, command);
		theCmd.getResponse(null);
		return TaskStartRet.SUCCESS;
	}

	/**
	 * Start the auto config task.
	 * @param strXMLFilename The Auto config task has builtin profiles. But you can load them from XML file. If strXMLFilename is null, the builtin profiles will be used.
	 * @return Success or the exception.
	 */
	public TaskStartRet task_start_autoConfig(String strXMLFilename) {
		// NO_CONFIG is not checked, so auto config can start without a loaded configuration.
		// UNIPAY_USB readers get NOT_SUPPORTED.
		TaskStartRet chk = task_checkStatusAndWarn(TaskStartRet.NO_READER, TaskStartRet.SDK_BUSY, TaskStartRet.NOT_SUPPORTED);
		if (chk != TaskStartRet.SUCCESS)
			return chk;

		List<StructConfigParameters> templates = null;
		if (strXMLFilename != null) {
			UmXmlParser.UMXmlParseResult parseResult = UmXmlParser.parseFile(strXMLFilename, null, null, true);
			// If the file is missing or fails to parse, templates stays null and the task is still
			// started with null.
			if (parseResult.fileExists) {
				if (parseResult.templates != null)
					templates = parseResult.templates;
				else
					UMLog.w(TAG, "AutoConfig: templates not loaded: file parsing failed");
			} else
				UMLog.w(TAG, "AutoConfig: templates not loaded: cannot open file");
		} else {
			// Build in profiles
			templates = new ArrayList<StructConfigParameters>();
			StructConfigParameters tmpProfile = new StructConfigParameters();
			
			tmpProfile.setFrequenceOutput(48000);
			tmpProfile.setFrequenceInput(48000);
			tmpProfile.setBaudRate(9600);
			tmpProfile.setVolumeLevelAdjust((short)1);
			tmpProfile.setModelNumber("48K 48K 9600");
			// Each built-in profile is added only if checkFrequencySupported(input, output)
			// returns true, so the list can be shorter than nine or empty. Profiles keep this
			// order.
			if (Common.checkFrequencySupported(48000, 48000) == true) templates.add(tmpProfile);
			
			tmpProfile = new StructConfigParameters();
			tmpProfile.setFrequenceOutput(48000);
			tmpProfile.setFrequenceInput(48000);
			tmpProfile.setBaudRate(4800);
			tmpProfile.setModelNumber("48K 48K 4800");
			if (Common.checkFrequencySupported(48000, 48000) == true) templates.add(tmpProfile);

			tmpProfile = new StructConfigParameters();
			tmpProfile.setFrequenceOutput(48000);
			tmpProfile.setFrequenceInput(44100);
			tmpProfile.setBaudRate(9600);
			tmpProfile.setModelNumber("44.1K 48K 9600");
			if (Common.checkFrequencySupported(44100, 48000) == true) templates.add(tmpProfile);
			
			tmpProfile = new StructConfigParameters();
			tmpProfile.setFrequenceOutput(48000);
			tmpProfile.setFrequenceInput(32000);
			tmpProfile.setBaudRate(4800);
			tmpProfile.setModelNumber("48K 32K 4800");
			if (Common.checkFrequencySupported(32000, 48000) == true) templates.add(tmpProfile);
			
			tmpProfile = new StructConfigParameters();
			tmpProfile.setFrequenceOutput(48000);
			tmpProfile.setFrequenceInput(24000);
			tmpProfile.setBaudRate(2400);
			tmpProfile.setModelNumber("48K 24K 2400");
			if (Common.checkFrequencySupported(24000, 48000) == true) templates.add(tmpProfile);
			
			tmpProfile = new StructConfigParameters();
			tmpProfile.setFrequenceOutput(48000);
			tmpProfile.setFrequenceInput(16000);
			tmpProfile.setBaudRate(2400);
			tmpProfile.setModelNumber("48K 16K 2400");
			if (Common.checkFrequencySupported(16000, 48000) == true) templates.add(tmpProfile);
			
			tmpProfile = new StructConfigParameters();
			tmpProfile.setFrequenceOutput(48000);
			tmpProfile.setFrequenceInput(48000);
			tmpProfile.setBaudRate(4800);
			tmpProfile.setVolumeLevelAdjust((short)2);
			tmpProfile.setModelNumber("48K 48K 4800 vol:-2");
			if (Common.checkFrequencySupported(48000, 48000) == true) templates.add(tmpProfile);
			
			tmpProfile = new StructConfigParameters();
			tmpProfile.setFrequenceOutput(48000);
			tmpProfile.setFrequenceInput(48000);
			tmpProfile.setBaudRate(4800);
			tmpProfile.setShuttleChannel((byte)0);
			tmpProfile.setModelNumber("48K 48K 4800 output:n");
			if (Common.checkFrequencySupported(48000, 48000) == true) templates.add(tmpProfile);

			tmpProfile = new StructConfigParameters();
			tmpProfile.setFrequenceOutput(48000);
			tmpProfile.setFrequenceInput(11025);
			tmpProfile.setBaudRate(2400);
			tmpProfile.setUseVoiceRecognition((short)1);
			tmpProfile.setModelNumber("48K 11K 2400");
			if (Common.checkFrequencySupported(11025, 48000) == true) templates.add(tmpProfile);
		}

		// Drop any current connection so the auto config run starts from the disconnected state.
		if (_readerCommunication.getState_isConnected() == true) {
			_readerCommunication.cxn_setDisconnected();
		}

		task_setAndStart(new AutoConfigTask(this, _readerCommunication, _cfg_connectReaderWithCommand, templates, _deviceType), RUNING_TASK.TASK_AUTO_CONFIG);
		return TaskStartRet.SUCCESS;
	}
	
	/**
	 * Verify the check task status.
	 * @param thingsToCheck The thingToCheck list include NO_READER, SDK_BUSY, NO_CONFIG, NOT_CONNECTED, NOT_SUPPORTED enum.
	 * @return Success or the exception.
	 */
	private TaskStartRet task_checkStatusAndWarn(TaskStartRet... thingsToCheck) {
		// Checks run in the order given and the first failing one is returned, so NO_READER must
		// come before NO_CONFIG or NOT_CONNECTED, which dereference _readerCommunication without a
		// null check. Passing SUCCESS throws IllegalArgumentException.
		for (TaskStartRet thing : thingsToCheck) {
			switch(thing) {
			case SUCCESS: throw new IllegalArgumentException();
			case NO_READER:
				if (_readerCommunication == null || _readerCommunication.getState_isAttached() == false) {
					UMLog.w(TAG, "Task not started: Reader not attached");
					return thing;
				}
				break;
			case SDK_BUSY:
				if (_state_task != null) {
					UMLog.w(TAG, "Task not started: SDK busy");
					return thing;
				}
				break;
			case NO_CONFIG:
				if (_readerCommunication.getIntern_StructConfigParameters() == null) {
					UMLog.w(TAG, "Task not started: SDK config not loaded");
					return thing;
				}
				break;
			case NOT_CONNECTED:
				if (_readerCommunication.getState_isConnected() == false) {
					UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
					return thing;
				}
				break;
			case NOT_SUPPORTED:
				if (_deviceType == ReaderInfo.DEVICE_TYPE.DEVICE_UNIPAY_USB) {
					UMLog.w(TAG, "Task not started: SDK connection state is disconnected");
					return thing;
				}
				break;
			default:
				break;
			}
		}
		
		return TaskStartRet.SUCCESS;
	}
	
	
	/**
	 * Start the Task and then give the task to a new thread and start the thread.
	 * @param task  The current task.
	 * @param newRunningTask The running task.
	 */
	private void task_setAndStart(Task task, RUNING_TASK newRunningTask) { 
		// _state_task is set before the thread starts, so a second start request made right after
		// this returns SDK_BUSY.
		_state_task = task;
		runningTask = newRunningTask;
		_state_task_thread = new Thread(task);
		// The thread name is "UMTask_" plus the task type, for example "UMTask_Swipe".
		_state_task_thread.setName("UMTask_" + _state_task.getType().toString());
		_state_task_thread.start(); 
	}

	/**
	 * This function stop the reder task.
	 */
	public void task_stop() {
		UMLog.i( "===task_stop=====", "====  1 ====");
		if (_state_task == null)
			return;
		UMLog.i( "===task_stop=====", "====  2 ====");
		if (_state_task != null) _state_task.cancel();
		UMLog.i( "===task_stop=====", "====  3 ====");
		if (_state_task_thread != null) {
			// Blocks the caller until the task thread ends. Interrupts are swallowed and the join
			// is retried, so task_stop returns only once the thread is dead.
			while (_state_task_thread.isAlive()) {
				try {
					_state_task_thread.join();
				}
				catch (InterruptedException e) { }
			}
		}
		UMLog.i( "===task_stop=====", "====  4 ====");
		_state_task = null;
		runningTask = RUNING_TASK.NONE_TASK;
		_state_task_thread = null;
		
	}
	
	/**
	 * Used to signal that the task finished.
	 */
	public void task_signalStoppedStatus() {
		// State is cleared later, on the main thread. Until the posted runnable runs, _state_task
		// is still set and new start requests get SDK_BUSY.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() { 
			@Override 
			public void run() { 
				_state_task = null; 
				runningTask = RUNING_TASK.NONE_TASK;
				_state_task_thread = null; 
			} 
		});
	}
	
	/**
	 * Configuration of the waiting response timeouts.
	 * @param type 0 for MSR, 1 for PIN, 2 for APDU, 3 for EMV level 2
	 * @param seconds
	 * @return true if the timeout was accepted
	 */
	public boolean setWaitingResponseTimeout(int type,double seconds){
		switch(type){
		case 0:
			// MSR accepts 5 to 3600 seconds inclusive. Out of range values leave the current
			// timeout unchanged and return false.
			if(seconds>=5&&seconds<=60*60){
				_cfg_waitingMSRResponseTimeout=seconds;
				return true;
			}
			break;
		case 1:
			// PIN accepts 30 to 60 seconds inclusive.
			if(seconds>=30&&seconds<=60){
				_cfg_waitingPINResponseTimeout=seconds;
				return true;
			}
			break;
		case 2:
			// APDU accepts more than 4 and at most 10 seconds, so 4 itself is rejected.
			if(seconds>4&&seconds<=10){
				_cfg_waitingAPDUResponseTimeout=seconds;
				return true;
			}
			break;
		case 3: // EMV level 2
			// EMV accepts any value, including zero or negative ones.
			_cfg_waitingEMVResponseTimeout = seconds;
			return true;
		}
		// Unknown types are rejected.
		return false;
	}

	public void setCfg_connectReaderWithCommand(boolean _cfg_connectReaderWithCommand) {
		this._cfg_connectReaderWithCommand = _cfg_connectReaderWithCommand;
	}
}
