/*
 * Defines what a reader backend offers: attach and connect state, access to the controller,
 * IOManager and config, connection-state changes, and three record-play-decode actions. In
 * CommManagerAudio, headset broadcasts set attachment, cxn_setConnected does nothing unless
 * attached, and connect, sendCommand and waitResponse all go through one
 * IOManager.recordPlayDecode call.
 */
package com.zallatia.android.audiojack.tools;

import com.zallatia.android.audiojack.AudiojackControllerMsg;
import com.zallatia.android.audiojack.ReaderInfo.DEVICE_TYPE;
import com.zallatia.android.audiojack.StructConfigParameters;
import com.zallatia.android.audiojack.io.IOManager;
import com.zallatia.android.audiojack.io.IOManager.ICancel;
import com.zallatia.android.audiojack.io.IOManager.RPDResult;
import com.zallatia.android.audiojack.io.IOManager.ResponseProcessor;
import com.zallatia.android.audiojack.io.ToneType;

public interface ReaderCommunication
{
  // -----------------------------------------------------------------------
  // reader interface and info
  // -----------------------------------------------------------------------
  public abstract boolean getState_isAttached();

  /**
   * CommManagerAudio sets this only in cxn_setConnected while attached, and clears it on
   * cxn_setDisconnected or detach.
   */
  public abstract boolean getState_isConnected();

  // -----------------------------------------------------------------------
  // reader interface and info: internal
  // -----------------------------------------------------------------------
  public abstract AudiojackControllerMsg getIntern_uniMagReaderMsg();

  public abstract IOManager getIntern_IOManager();

  // -----------------------------------------------------------------------
  // configuration
  // -----------------------------------------------------------------------
  public abstract StructConfigParameters getIntern_StructConfigParameters();

  /**
   * CommManagerAudio stores a clone and returns false for null.
   */
  boolean setCfg_config(StructConfigParameters config);

  // -----------------------------------------------------------------------
  // connections
  // -----------------------------------------------------------------------


  /**
   * transition to connected state
   */
  void cxn_setConnected(ToneType newTone);

  void cxn_setDisconnected();

  void readerType_set(DEVICE_TYPE newType);

  /**
   * While true, the background listen loop skips its polling reads, so it does not take a
   * command's response.
   */
  void setCommanding(boolean isCommanding);

  /**
   * The background listen loop passes these to each polling read.
   */
  public abstract void cxn_setThis(ICancel cancelHandle, ResponseProcessor respProc);

  RPDResult connect(byte[] cmdString, double waitLen, ICancel cancelHandle, ResponseProcessor respProc);

  RPDResult sendCommand(final byte[] cmd, final double waitLen, ICancel cancelHandle, ResponseProcessor respProc);

  /**
   * Records and decodes only; nothing is played.
   */
  RPDResult waitResponse(final double waitLen, ICancel cancelHandle, ResponseProcessor respProc);
}
