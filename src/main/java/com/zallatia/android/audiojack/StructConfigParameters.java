package com.zallatia.android.audiojack;

import java.util.EnumSet;

/**
 * Audio settings of one phone: sample rates, baud rate, output wave and volume handling, and the
 * reader types that the phone supports.
 */
public class StructConfigParameters implements Cloneable
{
    private int frequenceInput = 48000;
    private int frequenceOutput = 48000;
    private int baudRate = 9600;
    private short volumeLevelAdjust = 0;
    private short directionOutputWave = 0;
    private short useVoiceRecognition = 0;
    private short reverseAudioEvents = 0;
    private byte shuttleChannel = 0;
    private String modelNumber = "";
    private EnumSet<ReaderInfo.DEVICE_TYPE> supportedReaders = EnumSet.noneOf(ReaderInfo.DEVICE_TYPE.class);

    public int getFrequenceInput() { return frequenceInput; }
    public void setFrequenceInput(int frequenceInput) { this.frequenceInput = frequenceInput; }

    public int getFrequenceOutput() { return frequenceOutput; }
    public void setFrequenceOutput(int frequenceOutput) { this.frequenceOutput = frequenceOutput; }

    public int getBaudRate() { return baudRate; }
    public void setBaudRate(int baudRate) { this.baudRate = baudRate; }

    public short getVolumeLevelAdjust() { return volumeLevelAdjust; }
    public void setVolumeLevelAdjust(short volumeLevelAdjust) { this.volumeLevelAdjust = volumeLevelAdjust; }

    public short getDirectionOutputWave() { return directionOutputWave; }
    public void setDirectionOutputWave(short directionOutputWave) { this.directionOutputWave = directionOutputWave; }

    public short getUseVoiceRecognition() { return useVoiceRecognition; }
    public void setUseVoiceRecognition(short useVoiceRecognition) { this.useVoiceRecognition = useVoiceRecognition; }

    public short getReverseAudioEvents() { return reverseAudioEvents; }
    public void setReverseAudioEvents(short reverseAudioEvents) { this.reverseAudioEvents = reverseAudioEvents; }

    public byte getShuttleChannel() { return shuttleChannel; }
    public void setShuttleChannel(byte shuttleChannel) { this.shuttleChannel = shuttleChannel; }

    public String getModelNumber() { return modelNumber; }
    public void setModelNumber(String modelNumber) { this.modelNumber = modelNumber; }

    /**
     * Marks a reader type as supported by this phone.
     */
    public void addSupportedReader(ReaderInfo.DEVICE_TYPE readerType)
    {
        supportedReaders.add(readerType);
    }

    public ReaderInfo.SupportStatus querySupportStatus(ReaderInfo.DEVICE_TYPE readerType)
    {
        return supportedReaders.contains(readerType) ? ReaderInfo.SupportStatus.SUPPORTED
                : ReaderInfo.SupportStatus.UNSUPPORTED;
    }

    @Override
    public StructConfigParameters clone()
    {
        try
        {
            StructConfigParameters c = (StructConfigParameters) super.clone();
            c.supportedReaders = EnumSet.copyOf(supportedReaders);
            return c;
        } catch (CloneNotSupportedException e)
        {
            throw new AssertionError(e);
        }
    }
}
