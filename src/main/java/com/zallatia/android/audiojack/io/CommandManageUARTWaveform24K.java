/*
 * Builds the sample bytes for one waveform segment, chosen by the high nibble of the byte passed
 * to getWaveBufferDataByFlag. adjustDirection must run first, because it fills the ramp tables and
 * sets the polarity of the positive, negative, start and stop frames that the building cases copy
 * from. Flags 15, 7, 6 and 5 return a copy of one template. Flag 0 encodes the low nibble's four
 * bits between a start frame and a stop frame, and any other flag returns null. Each call returns
 * a new array, so callers cannot alter the templates through it.
 */
package com.zallatia.android.audiojack.io;

public class CommandManageUARTWaveform24K extends CommandManageUARTWaveform {
    /**
     * Four-step ramps between a peak or valley and idle, plus their interleaved eight-sample
     * forms; all are zero until adjustDirection fills them.
     */
    byte[] peak2idleSmooth = new byte[4];
    byte[] valley2idleSmooth = new byte[4];
    byte[] idle2peakSmooth = new byte[4];
    byte[] idle2valleySmooth = new byte[4];
    byte[] smooth = new byte[8];
    byte[] smoothFromIdle = new byte[8];

    /**
     * The gap between the two halves of a bit and a four-sample idle stretch, both held at -128.
     */
    byte[] lineFrame = {-128, -128};
    byte[] idleLineFrame = {-128, -128, -128, -128};

    /**
     * The initial polarity equals what adjustDirection(0) sets, and direction 1 flips these arrays
     * in place.
     */
    byte[] negativeFrame = {valleyValue, peakValue, valleyValue, peakValue};
    byte[] positiveFrame = {peakValue, valleyValue, peakValue, valleyValue};
    byte[] startFrame = {-128, -128, valleyValue, peakValue, valleyValue, peakValue};
    byte[] stopFrame = {peakValue, valleyValue, peakValue, valleyValue};

    /**
     * Any value other than 0 or 1 fills only the four ramp tables, leaving the frames and the
     * smooth tables as they were.
     */
    @Override
    public void adjustDirection(int directionOutput) {

        peak2idleSmooth[0] = -34;
        peak2idleSmooth[1] = -66;
        peak2idleSmooth[2] = -98;
        peak2idleSmooth[3] = -117;
        valley2idleSmooth[0] = 12;
        valley2idleSmooth[1] = 31;
        valley2idleSmooth[2] = 63;
        valley2idleSmooth[3] = 95;
        // Each idle-to ramp is the matching to-idle ramp reversed, so idle2peakSmooth becomes
        // {-117, -98, -66, -34}.
        idle2peakSmooth[3] = -34;
        idle2peakSmooth[2] = -66;
        idle2peakSmooth[1] = -98;
        idle2peakSmooth[0] = -117;
        idle2valleySmooth[3] = 12;
        idle2valleySmooth[2] = 31;
        idle2valleySmooth[1] = 63;
        idle2valleySmooth[0] = 95;

        // Direction 1 puts 1 first in the positive and stop frames and -1 after the start frame's
        // idle pair. Its smooth table interleaves the valley and peak ramps: {12, -34, 31, -66,
        // 63, -98, 95, -117}.
        if (directionOutput == 1) {
            positiveFrame[0] = 1;
            positiveFrame[1] = -1;
            positiveFrame[2] = 1;
            positiveFrame[3] = -1;
            negativeFrame[0] = -1;
            negativeFrame[1] = 1;
            negativeFrame[2] = -1;
            negativeFrame[3] = 1;
            startFrame[0] = -128;
            startFrame[1] = -128;
            startFrame[2] = -1;
            startFrame[3] = 1;
            startFrame[4] = -1;
            startFrame[5] = 1;
            stopFrame[0] = 1;
            stopFrame[1] = -1;
            stopFrame[2] = 1;
            stopFrame[3] = -1;
            smooth[0] = valley2idleSmooth[0];
            smooth[1] = peak2idleSmooth[0];
            smooth[2] = valley2idleSmooth[1];
            smooth[3] = peak2idleSmooth[1];
            smooth[4] = valley2idleSmooth[2];
            smooth[5] = peak2idleSmooth[2];
            smooth[6] = valley2idleSmooth[3];
            smooth[7] = peak2idleSmooth[3];
            smoothFromIdle[0] = idle2peakSmooth[0];
            smoothFromIdle[1] = idle2valleySmooth[0];
            smoothFromIdle[2] = idle2peakSmooth[1];
            smoothFromIdle[3] = idle2valleySmooth[1];
            smoothFromIdle[4] = idle2peakSmooth[2];
            smoothFromIdle[5] = idle2valleySmooth[2];
            smoothFromIdle[6] = idle2peakSmooth[3];
            smoothFromIdle[7] = idle2valleySmooth[3];
        } else if (directionOutput == 0) {
            positiveFrame[0] = -1;
            positiveFrame[1] = 1;
            positiveFrame[2] = -1;
            positiveFrame[3] = 1;
            negativeFrame[0] = 1;
            negativeFrame[1] = -1;
            negativeFrame[2] = 1;
            negativeFrame[3] = -1;
            stopFrame[0] = -1;
            stopFrame[1] = 1;
            stopFrame[2] = -1;
            stopFrame[3] = 1;
            startFrame[0] = -128;
            startFrame[1] = -128;
            startFrame[2] = 1;
            startFrame[3] = -1;
            startFrame[4] = 1;
            startFrame[5] = -1;
            smooth[0] = peak2idleSmooth[0];
            smooth[1] = valley2idleSmooth[0];
            smooth[2] = peak2idleSmooth[1];
            smooth[3] = valley2idleSmooth[1];
            smooth[4] = peak2idleSmooth[2];
            smooth[5] = valley2idleSmooth[2];
            smooth[6] = peak2idleSmooth[3];
            smooth[7] = valley2idleSmooth[3];
            smoothFromIdle[0] = idle2valleySmooth[0];
            smoothFromIdle[1] = idle2peakSmooth[0];
            smoothFromIdle[2] = idle2valleySmooth[1];
            smoothFromIdle[3] = idle2peakSmooth[1];
            smoothFromIdle[4] = idle2valleySmooth[2];
            smoothFromIdle[5] = idle2peakSmooth[2];
            smoothFromIdle[6] = idle2valleySmooth[3];
            smoothFromIdle[7] = idle2peakSmooth[3];
        }
    }

    @Override
    public byte[] getWaveBufferDataByFlag(byte halfByte) {
        // The mask drops sign extension: (byte)0xF0 is -16, shifting gives -1, and & 15 yields
        // flag 15.
        byte flag = (byte) (halfByte >> 4 & 15);
        byte[] tempBuffer = null;
        byte[] realBuffer = null;
        int realBufferIndex = 0;

        switch (flag) {
            case 15:
                tempBuffer = positiveFrame;
                realBuffer = new byte[positiveFrame.length];
                realBufferIndex = 0;
                // The loop runs once, so the result is a same-length copy of the template.
                for (int i = 0; i < 1; i++) {
                    System.arraycopy(tempBuffer, 0, realBuffer, realBufferIndex, tempBuffer.length);
                    realBufferIndex += tempBuffer.length;
                }
                return realBuffer;
            case 7:
                tempBuffer = idleLineFrame;
                realBuffer = new byte[idleLineFrame.length];
                realBufferIndex = 0;
                for (int i = 0; i < 1; i++) {
                    System.arraycopy(tempBuffer, 0, realBuffer, realBufferIndex, tempBuffer.length);
                    realBufferIndex += tempBuffer.length;
                }
                return realBuffer;
            case 6:
                tempBuffer = smooth;
                realBuffer = new byte[smooth.length];
                realBufferIndex = 0;
                for (int i = 0; i < 1; i++) {
                    System.arraycopy(tempBuffer, 0, realBuffer, realBufferIndex, tempBuffer.length);
                    realBufferIndex += tempBuffer.length;
                }
                return realBuffer;
            case 5:
                tempBuffer = smoothFromIdle;
                realBuffer = new byte[smoothFromIdle.length];
                realBufferIndex = 0;
                for (int i = 0; i < 1; i++) {
                    System.arraycopy(tempBuffer, 0, realBuffer, realBufferIndex, tempBuffer.length);
                    realBufferIndex += tempBuffer.length;
                }
                return realBuffer;
            case 0:
                // 50 bytes fit exactly: 6 for the start frame, plus 4 bits × (4 + 2 + 4), plus 4
                // for the stop frame.
                realBuffer = new byte[50];

                System.arraycopy(startFrame, 0, realBuffer, realBufferIndex, startFrame.length);
                realBufferIndex += startFrame.length;

                for (int i = 0; i < 4; i++) {
                    // Bits are taken least significant first; for halfByte 0x05 they come out as
                    // 1, 0, 1, 0.
                    byte bit = (byte) (halfByte >> i & 1);

                    // A 0 bit is positive, gap, negative and a 1 bit is the reverse, so every bit
                    // holds both halves and differs only in their order.
                    if (bit == 0) {
                        System.arraycopy(positiveFrame, 0, realBuffer, realBufferIndex, positiveFrame.length);
                        realBufferIndex += positiveFrame.length;
                        System.arraycopy(lineFrame, 0, realBuffer, realBufferIndex, lineFrame.length);
                        realBufferIndex += lineFrame.length;
                        System.arraycopy(negativeFrame, 0, realBuffer, realBufferIndex, negativeFrame.length);
                        realBufferIndex += negativeFrame.length;
                    } else {
                        System.arraycopy(negativeFrame, 0, realBuffer, realBufferIndex, negativeFrame.length);
                        realBufferIndex += negativeFrame.length;
                        System.arraycopy(lineFrame, 0, realBuffer, realBufferIndex, lineFrame.length);
                        realBufferIndex += lineFrame.length;
                        System.arraycopy(positiveFrame, 0, realBuffer, realBufferIndex, positiveFrame.length);
                        realBufferIndex += positiveFrame.length;
                    }
                }

                // The stop frame fills indexes 46 to 49.
                System.arraycopy(stopFrame, 0, realBuffer, realBufferIndex, stopFrame.length);
                realBufferIndex += stopFrame.length;
                return realBuffer;
            // Flags 1 to 4 and 8 to 14 return null.
            default:
                return realBuffer;
        }

    }
}
