/*
 * Turns command bytes into an unsigned 8-bit mono PCM waveform and loads it into a static
 * AudioTrack; it can also save PCM as a WAV log file. getCommandAudioTrack calls
 * synthesizeCommandString. That method runs adjustFrame to build the level frames for a baud rate,
 * then getWaveBufferData, which picks a per-byte encoder by the samples-per-frame ratio and joins
 * the chunks. The encoders read the frame arrays that adjustFrame last built, so these instance
 * fields are shared state, and adjustFrame must run first for the rate being encoded. Each byte's
 * upper nibble picks its shape: nibble 0 encodes the low four bits as level transitions, and
 * nibbles 6, 7 and 0x0F emit fixed shapes. writethedata works on its own: it writes a placeholder
 * header and the samples, then patches the header fields.
 */
package com.zallatia.android.audiojack.io;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.zallatia.android.audiojack.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Every method reads its output frequency, baud rate and wave direction from the inherited config
 * field.
 */
public class UARTPlayerAudioTrack extends PlayerAudioTrack {

	/**
	 * Android 8-bit PCM samples are unsigned, so 0x80 is the centre line, 0xFF the top and 0x01
	 * just above the bottom; the level fields below use that scale.
	 */
	final static int kAUDIO_ENCODING = AudioFormat.ENCODING_PCM_8BIT;
	final static int kAUDIO_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;
	
	byte highLevel = (byte) 0xFF;
	byte midLevel = (byte) 0x80;
	byte lowLevel = 0x01;

	/**
	 * Built once from midLevel's initial 0x80 and never rebuilt by adjustFrame, so it is one
	 * centre sample in both wave directions.
	 */
	byte[] midFrame = { midLevel };
	/**
	 * These frames are null until adjustFrame first runs and are rebuilt on each call for the
	 * current baud rate.
	 */
	byte[] lineFrame = null;
	byte[] positiveFrame = null;
	byte[] negativeFrame = null;
	byte[] positiveFrameLine = null;
	/**
	 * A 20-sample ramp from near the peak level toward the centre, filled by adjustFrame.
	 */
	byte[] peak2idleSmooth = new byte[20];

	@Override
	public AudioTrack getCommandAudioTrack(byte[] command_string) {
		
		// The same rate is passed to AudioTrack and used to size the frames, so the samples per
		// frame match playback speed.
		int playbackFreq = config.getFrequenceOutput();
		boolean isAllBaudRate =Common.coverAllBaudRate;
        int[] loopFrameIndex = new int[2];

		byte[] pcm_bytes = synthesizeCommandString(command_string, isAllBaudRate, playbackFreq, loopFrameIndex);
		
		// In static mode the buffer is exactly the PCM length, and the whole waveform is written
		// once before the track is returned.
		AudioTrack tmpAudio = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, playbackFreq, kAUDIO_CHANNEL,
				kAUDIO_ENCODING, pcm_bytes.length,
				AudioTrack.MODE_STATIC);
		int bufferReturn = tmpAudio.write(pcm_bytes, 0, pcm_bytes.length);
		// A short write leaves the static buffer incomplete, so the track is released and an
		// unchecked exception is thrown.
		if (bufferReturn != pcm_bytes.length) {
			tmpAudio.release();
			throw new RuntimeException();
		}

		int javaAudioState = tmpAudio.getState();
		// A track that did not reach STATE_INITIALIZED is rejected with an unchecked exception.
		if (javaAudioState != AudioTrack.STATE_INITIALIZED) {
			throw new RuntimeException();
		}
		return tmpAudio;
	}

	private void adjustFrame(int currentBaudRate) {
		int sampleRate =config.getFrequenceOutput();

		positiveFrame = null;
		negativeFrame = null;
		
		// Direction 1 swaps the high and low levels, which inverts the whole waveform; any other
		// value keeps normal polarity. The ramp then climbs 6, 12 … 120 toward the centre from the
		// low side, instead of falling 249 … 135 from the high side.
		if(1 == config.getDirectionOutputWave())
		{
			highLevel = (byte) 0x01;
			lowLevel = (byte) 0xFF;
			for (int i = 0; i < 20; i++)
			{ 
				peak2idleSmooth[i] = (byte) ((i + 1) * 6); 
			}
		}
		else
		{
			highLevel = (byte) 0xFF;
			lowLevel = 0x01;
			for (int i = 0; i < 20; i++)
			{
				peak2idleSmooth[i] = (byte) (0xFF - ((i + 1) * 6));
			}
		}

		// Frame width in samples, rounded: 48000 Hz at 9600 baud gives 5, at 2400 gives 20, and
		// 44100 at 9600 gives 4.59, which rounds to 5.
		int sampleFrame = (int) Math.round((double) sampleRate / currentBaudRate);
		switch (sampleFrame) {
		// At a ratio of 3 the frames are 2 samples wide, because the Flag3 encoder adds a midFrame
		// sample between each bit's two halves, so a bit spans 5 samples.
		case 3:
			positiveFrame = new byte[sampleFrame - 1];
			positiveFrameLine = new byte[sampleFrame - 1];
			negativeFrame = new byte[sampleFrame - 1];
			lineFrame = new byte[sampleFrame - 1];
			for (int i = 0; i < (sampleFrame - 1); i++) {
				positiveFrame[i] = highLevel;
				negativeFrame[i] = lowLevel;
				lineFrame[i] = midLevel;
			}
			break;
		// Any other ratio is drawn the same way, at its own frame width.
		case 5:
		case 10:
		case 20:
		default:
			positiveFrame = new byte[sampleFrame];
			positiveFrameLine = new byte[sampleFrame];
			negativeFrame = new byte[sampleFrame];
			lineFrame = new byte[sampleFrame];
			for (int i = 0; i < sampleFrame; i++) {
				positiveFrame[i] = highLevel;
				negativeFrame[i] = lowLevel;
				lineFrame[i] = midLevel;
			}
			break;
		}
		// positiveFrameLine becomes a copy of positiveFrame and is emitted alone for upper nibble
		// 0x0F.
		System.arraycopy(positiveFrame, 0, positiveFrameLine, 0, positiveFrame.length);

	}

	/**
	 * Concatenates one waveform chunk per input byte. Returns null when uartData is null or empty.
	 */
	private byte[] getWaveBufferData(byte uartData[], int sampleFrame) {
		byte UARTByte = 0x00;

		List<byte[]> listBuffer = new ArrayList<byte[]>();

		// Uses the same ratio test as adjustFrame: 3 selects the encoder with a centre sample and
		// any other value the two-frame one, so the frame arrays must have been built for this
		// ratio.
		switch (sampleFrame) {
		case 3:
			
			if (uartData != null) {
				for (int i = 0; i < uartData.length; i++) {
					UARTByte = uartData[i];
					byte[] tmpUARTByte = getWaveBufferDataByFlag3(UARTByte);
					listBuffer.add(tmpUARTByte);
				}
			}

			
			break;
		case 5:
		case 10:
		case 20:
		default:
			if (uartData != null) {
				for (int i = 0; i < uartData.length; i++) {
					UARTByte = uartData[i];
					byte[] tmpUARTByte = getWaveBufferDataByFlag5X(UARTByte);
					listBuffer.add(tmpUARTByte);
				}
			}

			break;
		}

		int totalLen = 0;
		int copiedLen = 0;

		if (listBuffer.size() <= 0) {
			return null;
		}

		// Two passes: the first sums the chunk lengths, the second copies each chunk at the
		// running offset. Chunks differ in size, e.g. 20 samples for nibble 6 against 50 for
		// nibble 0 at 5-sample frames.
		for (int i = 0; i < listBuffer.size(); i++) {
			totalLen += listBuffer.get(i).length;
		}
		byte[] realBuffer = new byte[totalLen];
		for (int i = 0; i < listBuffer.size(); i++) {
			System.arraycopy(listBuffer.get(i), 0, realBuffer, copiedLen, listBuffer.get(i).length);
			copiedLen += listBuffer.get(i).length;
		}

		listBuffer.clear();
		return realBuffer;
	}

	/**
	 * Encodes one byte with frames that carry a centre sample. For upper nibble 0 the output is a
	 * start negativeFrame, then for each low-nibble bit two opposite frames around midFrame, then
	 * a closing positiveFrame: 10 frames and 4 centre samples. The array has room for one sample
	 * more than is written.
	 */
	private byte[] getWaveBufferDataByFlag3(byte UARTByte) {
		byte tmpValue;
		int index = 0;
		
		byte[] realBuffer = new byte[positiveFrame.length * 10 + 5];
		System.arraycopy(negativeFrame, 0, realBuffer, index, negativeFrame.length); 
		index += negativeFrame.length;

		tmpValue = UARTByte;
		// The mask undoes sign extension: 0xF3 is -13 as a byte, shifts to -1, and masks to 0x0F.
		tmpValue = (byte) ((tmpValue >> 4) & 0x0F);

		switch (tmpValue) {
		case 0x00:
			
			tmpValue = UARTByte;
			// After each test tmpValue is reloaded as UARTByte shifted by k+1, so iteration k
			// tests bit k, lowest first. A 0 bit goes high then low and a 1 bit low then high, so
			// 0x05 gives low-high, high-low, low-high, high-low.
			for (int k = 0; k < 4; k++) { // low four bits
				if ((tmpValue & 0x01) == 0) {
					tmpValue = (byte) (UARTByte >> (k + 1));
					System.arraycopy(positiveFrame, 0, realBuffer, index, positiveFrame.length); 
					index += positiveFrame.length;
					
					
					System.arraycopy(midFrame, 0, realBuffer, index, midFrame.length);
					index += midFrame.length;
					
					System.arraycopy(negativeFrame, 0, realBuffer, index, negativeFrame.length);
					index += negativeFrame.length;
				} else {
					tmpValue = (byte) (UARTByte >> (k + 1));

					System.arraycopy(negativeFrame, 0, realBuffer, index, negativeFrame.length);
					index += negativeFrame.length;
					
					System.arraycopy(midFrame, 0, realBuffer, index, midFrame.length);
					index += midFrame.length;
					
					System.arraycopy(positiveFrame, 0, realBuffer, index,positiveFrame.length);
					index += positiveFrame.length;
				}
			}

			System.arraycopy(positiveFrame, 0, realBuffer, index, positiveFrame.length);
			index += positiveFrame.length;

			break;

		case 0x06: 
			// Nibble 6 drops the start frame and returns only the 20-sample ramp, whatever the
			// frame width.
			realBuffer = new byte[peak2idleSmooth.length];
			index = 0;
			for (int k = 0; k < 1; k++) {
				System.arraycopy(peak2idleSmooth, 0, realBuffer, index, peak2idleSmooth.length);
				index += peak2idleSmooth.length;
			}

			break;
		case 0x07:
			// Nibble 7 returns one centre-level frame, and nibble 0x0F returns one high frame.
			realBuffer = new byte[lineFrame.length];
			index = 0;
			for (int k = 0; k < 1; k++) {
				System.arraycopy(lineFrame, 0, realBuffer, index, lineFrame.length);
				index += lineFrame.length;
			}

			break;
		case 0x0F: 
			index = 0;
			realBuffer = new byte[positiveFrameLine.length];
			for (int k = 0; k < 1; k++) {
				System.arraycopy(positiveFrameLine, 0, realBuffer, index, positiveFrameLine.length);
				index += positiveFrameLine.length;
			}

			break;

		// Any other nibble keeps the full-size buffer, which holds only the leading negativeFrame
		// with its remaining samples at 0.
		default:

			break;
		}

		return realBuffer;
	}

	/**
	 * Uses the same nibble scheme as getWaveBufferDataByFlag3 but without centre samples, so
	 * nibble 0 fills exactly 10 frames: 50 samples at 5-sample frames, 200 at 20.
	 */
	private byte[] getWaveBufferDataByFlag5X(byte UARTByte) {
		byte tmpValue;
		int index = 0;
		
		byte[] realBuffer = new byte[positiveFrame.length * 10];  
		System.arraycopy(negativeFrame, 0, realBuffer, index, negativeFrame.length); 
		index += negativeFrame.length;

		tmpValue = UARTByte;
		tmpValue = (byte) ((tmpValue >> 4) & 0x0F);

		switch (tmpValue) {
		case 0x00: 
			
			tmpValue = UARTByte;
			for (int k = 0; k < 4; k++) { // low four bits
				// Iteration k tests bit k, as in the Flag3 encoder, and each bit becomes two
				// frames of opposite level.
				if ((tmpValue & 0x01) == 0) {

					tmpValue = (byte) (UARTByte >> (k + 1));
					System.arraycopy(positiveFrame, 0, realBuffer, index, positiveFrame.length); 
					index += positiveFrame.length;
					
					System.arraycopy(negativeFrame, 0, realBuffer, index, negativeFrame.length);
					index += negativeFrame.length;
				} else {
					tmpValue = (byte) (UARTByte >> (k + 1));

					System.arraycopy(negativeFrame, 0, realBuffer, index, negativeFrame.length); 
					index += negativeFrame.length;
					
					System.arraycopy(positiveFrame, 0, realBuffer, index,positiveFrame.length);
					index += positiveFrame.length;
				}
			}

			System.arraycopy(positiveFrame, 0, realBuffer, index, positiveFrame.length);
			index += positiveFrame.length;

			break;

		case 0x06:
			realBuffer = new byte[peak2idleSmooth.length];
			index = 0;
			for (int k = 0; k < 1; k++) {
				System.arraycopy(peak2idleSmooth, 0, realBuffer, index, peak2idleSmooth.length);
				index += peak2idleSmooth.length;
			}

			break;
		case 0x07:
			realBuffer = new byte[lineFrame.length];
			index = 0;
			for (int k = 0; k < 1; k++) {
				System.arraycopy(lineFrame, 0, realBuffer, index, lineFrame.length);
				index += lineFrame.length;
			}

			break;
		case 0x0F:
			index = 0;
			realBuffer = new byte[positiveFrameLine.length];
			for (int k = 0; k < 1; k++) {
				System.arraycopy(positiveFrameLine, 0, realBuffer, index, positiveFrameLine.length);
				index += positiveFrameLine.length;
			}

			break;

		// Any other nibble returns the start negativeFrame followed by zero samples.
		default:

			break;
		}

		return realBuffer;
	}

	/**
	 * Writes the given 8-bit mono PCM data to a WAV file in the log storage directory.
	 * 
	 * @param rawByteArray
	 * @param rawAudioLength
	 * @param isSend
	 * @return the name of the WAV file
	 */
	public String writethedata(byte[] rawByteArray, int rawAudioLength,
			boolean isSend) {

		byte[] waveHeader = null;
		RandomAccessFile wavFile = null;
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int secondOfMinute = c.get(Calendar.SECOND);
		int mSampleRate =config.getFrequenceOutput();
		String fileName="";
		// Both branches build the same name from day, hour, minute, second and output rate.
		if (isSend) {
			fileName = String.format(Locale.US,
					"IDT_Log_Wave_%d_%d_%d_%d_%d.wav", day, hour, minute,
					secondOfMinute, mSampleRate);
		} else {
			fileName = String.format(Locale.US,
					"IDT_Log_Wave_%d_%d_%d_%d_%d.wav", day, hour, minute,
					secondOfMinute, mSampleRate);
		}

		String sdCardDir = Common.getMyStorageFilePath(Common.context);
		String wavPath = sdCardDir + File.separator + fileName;

		try {
			// Mode rw opens or creates the file. On failure the name is still returned, so a
			// returned name does not prove the file was written.
			wavFile = new RandomAccessFile(wavPath, "rw");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return fileName;
		}

		// The header goes out first with placeholder values; the fields at offsets 4, 24, 28 and
		// 40 are overwritten once the samples are in.
		waveHeader = new byte[44];

		waveHeader[0] = 'R'; // RIFF/WAVE header
		waveHeader[1] = 'I';
		waveHeader[2] = 'F';
		waveHeader[3] = 'F';
		waveHeader[4] = 48; // total length, patched below
		waveHeader[5] = (byte) (0 >> 8 & 0xff);
		waveHeader[6] = (byte) (0 >> 16 & 0xff);
		waveHeader[7] = (byte) (0 >> 24 & 0xff);

		waveHeader[8] = 'W';// file format: WAVE
		waveHeader[9] = 'A';
		waveHeader[10] = 'V';
		waveHeader[11] = 'E';

		waveHeader[12] = 'f'; // 'fmt ' chunk
		waveHeader[13] = 'm';
		waveHeader[14] = 't';
		waveHeader[15] = ' ';

		waveHeader[16] = 16;// fmt chunk size, 16=PCM, 18 = non-PCM
		waveHeader[17] = 0;
		waveHeader[18] = 0;
		waveHeader[19] = 0;

		waveHeader[20] = 1; // format tag, PCM = 1
		waveHeader[21] = 0;

		waveHeader[22] = 1; // channels
		waveHeader[23] = 0;

		waveHeader[24] = (byte) 0x80; // sample rate 48000, patched below
		waveHeader[25] = (byte) 0xBB;
		waveHeader[26] = 0;
		waveHeader[27] = 0;

		int value = 96000;// bytes per second, patched below
		waveHeader[28] = (byte) (value & 0xFF);
		waveHeader[29] = (byte) (value >> 8 & 0xFF);
		waveHeader[30] = (byte) (value >> 16 & 0xFF);
		waveHeader[31] = (byte) (value >> 24 & 0xFF);

		waveHeader[32] = (byte) (1 & 0xFF); // bytes per sample frame
		waveHeader[33] = (byte) (0 >> 8 & 0xFF);

		waveHeader[34] = (byte) (8 & 0xFF);// Bits per sample
		waveHeader[35] = (byte) (0 >> 8 & 0xFF);

		waveHeader[36] = 'd'; // data chunk
		waveHeader[37] = 'a';
		waveHeader[38] = 't';
		waveHeader[39] = 'a';

		waveHeader[40] = (byte) (0 & 0xff); // data size, patched below
		waveHeader[41] = (byte) (0 >> 8 & 0xff);
		waveHeader[42] = (byte) (0 >> 16 & 0xff);
		waveHeader[43] = (byte) (0 >> 24 & 0xff);

		try {
			wavFile.write(waveHeader);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}

		try {
			// The whole array is written, but the size fields below come from rawAudioLength.
			wavFile.write(rawByteArray);
		} catch (IOException e) {
			e.printStackTrace();
			return fileName;
		}

		try { // wait for the writes above to reach the file
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// An interrupt returns before patching, so the file keeps the placeholder header
			// values.
			e.printStackTrace();
			return fileName;
		}

		try {

			long lengthTemp = rawAudioLength;
			byte[] sizeBytes = new byte[4];

			wavFile.seek(4); // Write size to RIFF header
			// Each patched field is little-endian. The RIFF size is the file length minus 8: with
			// rawAudioLength 1000, 44 + 1000 - 8 = 1036.
			lengthTemp = waveHeader.length + lengthTemp - 8;
			sizeBytes[0] = (byte) (lengthTemp & 0xff);
			sizeBytes[1] = (byte) (lengthTemp >> 8 & 0xff);
			sizeBytes[2] = (byte) (lengthTemp >> 16 & 0xff);
			sizeBytes[3] = (byte) (lengthTemp >> 24 & 0xff);

			wavFile.write(sizeBytes);

			wavFile.seek(24); // sampleRate
			sizeBytes[0] = (byte) (mSampleRate & 0xFF);
			sizeBytes[1] = (byte) ((mSampleRate >> 8) & 0xFF);
			sizeBytes[2] = (byte) ((mSampleRate >> 16) & 0xFF);
			sizeBytes[3] = (byte) ((mSampleRate >> 24) & 0xFF);

			wavFile.write(sizeBytes);

			int samplingByte = 1;

			// 1 byte per 8-bit mono sample times the rate, so 48000 gives 48000.
			int tmpKBPS = samplingByte * mSampleRate;
			wavFile.seek(28); // bytes per second
			sizeBytes[0] = (byte) (tmpKBPS & 0xFF);
			sizeBytes[1] = (byte) ((tmpKBPS >> 8) & 0xFF);
			sizeBytes[2] = (byte) ((tmpKBPS >> 16) & 0xFF);
			sizeBytes[3] = (byte) ((tmpKBPS >> 24) & 0xFF);
			wavFile.write(sizeBytes);

			wavFile.seek(40); // data chunk size
			// The data chunk size is rawAudioLength itself, 1000 in that example.
			lengthTemp = rawAudioLength;
			sizeBytes[0] = (byte) (lengthTemp & 0xff);
			sizeBytes[1] = (byte) (lengthTemp >> 8 & 0xff);
			sizeBytes[2] = (byte) (lengthTemp >> 16 & 0xff);
			sizeBytes[3] = (byte) (lengthTemp >> 24 & 0xff);

			wavFile.write(sizeBytes);

			wavFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Only the name is returned, not the path, and an IOException while patching is only
		// printed.
		return fileName;
	}

	/**
	 * Create the audio byte data of complete command.
	 * 
	 * @param command_string
	 * @param isAllBaudRate
	 * @param sampleRate
	 * @param loop_frame_index
	 * @return
	 */
	private byte[] synthesizeCommandString(byte[] command_string, boolean isAllBaudRate, int sampleRate,
			int[] loop_frame_index) {

		int baudrate =  config.getBaudRate();
		byte[] realBuffer = null;

		List<byte[]> listBuffer = new ArrayList<byte[]>();
		// This frame width serves only the single-rate branch.
		int sampleFrame = (int) Math.round((double) sampleRate / baudrate);

		if (isAllBaudRate) {

			// Each rate, in this order, gets its own command bytes from
			// Common.makeSetBaudAndLevelCommand and its own frames. At 48000 Hz the frame widths
			// are 5, 10 and 20, so the three waveforms join at different bit lengths. This branch
			// does not read command_string.
			int[] baudrateRange = { 9600, 4800, 2400 };
			byte[] tmpCommandBytes = null;
			for (int i = 0; i < baudrateRange.length; i++) {
				baudrate = baudrateRange[i];

				tmpCommandBytes = Common.makeSetBaudAndLevelCommand(config, baudrate);
				// adjustFrame must come before getWaveBufferData for the same rate, because the
				// encoders read the frames it rebuilds.
				adjustFrame(baudrate);

				sampleFrame = (int) Math.round((double) sampleRate / baudrate);
				byte[] tmpUARTByte = getWaveBufferData(tmpCommandBytes, sampleFrame);
				listBuffer.add(tmpUARTByte);

			}

			int totalLen = 0;
			int copiedLen = 0;

			if (listBuffer.size() <= 0) {
				return null;
			}

			for (int i = 0; i < listBuffer.size(); i++) {
				totalLen += listBuffer.get(i).length;
			}
			realBuffer = new byte[totalLen];
			for (int i = 0; i < listBuffer.size(); i++) {
				System.arraycopy(listBuffer.get(i), 0, realBuffer, copiedLen, listBuffer.get(i).length);
				copiedLen += listBuffer.get(i).length;
			}

			listBuffer.clear();

		} else {
			// The frames follow config's baud rate while sampleFrame came from the sampleRate
			// argument; when called from getCommandAudioTrack, both use the same output frequency.
			adjustFrame(config.getBaudRate());
			realBuffer = getWaveBufferData(command_string, sampleFrame);
		}
		return realBuffer;
	}

}
