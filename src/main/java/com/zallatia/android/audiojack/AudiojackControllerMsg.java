/*
 * Listener callbacks for device connect/disconnect, plug-state changes and received response
 * bytes.
 */
package com.zallatia.android.audiojack;

public interface AudiojackControllerMsg {
    public void deviceConnected();
    public void deviceDisconnected();
    public void responseMsg(byte[] returnByte, int payload_length);
    public void plugStatusChange(boolean isPlugged);
}
