package com.zallatia.android.audiojack.io;

/**
 * manage command waveform
 * 
 * sub-class
 * 
 * For 48K sample rate
 */
public class CommandManageUARTWaveform48K extends CommandManageUARTWaveform  {
	///< smooth wave from peak to idle
	byte peak2idleSmooth[] = new byte[20];
	///< smooth wave from valley to idle
	byte valley2idleSmooth[] = new byte[20];
	///< smooth wave from idle to peak
	byte idle2peakSmooth[] = new byte[4];
	///< smooth wave from idle to valley
	byte idle2valleySmooth[] = new byte[4];
	///< smooth wave from peak to valley
	byte smooth[] = new byte[40];
	///< smooth wave from idle (between no signals and initiate command) to valley
	byte smoothFromIdle[] = new byte[8];
	
	///< frame for line in the frame, used in initial command
	byte lineFrame[] = {(byte)128,(byte)128,(byte)128,(byte)128,(byte)128,(byte)128,(byte)128,(byte)128,(byte)128,(byte)128};
	///< frame for 0 when direction is pos and no smooth
	byte negativeFrameLine[] = {(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1};
	///< frame for 1 when direction is pos and no smooth
	byte positiveFrameLine[] = {(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1};
	///< frame for 0 when direction is pos
	byte negativeFrame[] = {(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1};
	///< frame for 1 when direction is pos
	byte positiveFrame[] = {(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1};
	///< frame for 0 when direction is inverse
	byte negativeFrameFlat[] = {(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1};
	///< frame for 1 when direction is inverse
	byte positiveFrameFlat[] = {(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1};
	///< frame for end
	byte endFrame[] = {(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1,(byte)-1,(byte)1};
	
	public CommandManageUARTWaveform48K()
	{
		
	}
	/**
	 * setup data according to head direction, such as positive frame or inverse frame
	 * 
	 * directionOutput :: head direction, positive: 1 and inverse: 0
	 */
	@Override
	public void adjustDirection(int directionOutput) {
		// Read as unsigned 8-bit samples, byte 128 is the midpoint (idle), (byte)-1 is 255 and 1
		// sits just above the bottom. Each pair of bytes is one left/right frame.
		int i=0;
		
		// Ramp from 249 (i=0) down to 135 (i=19) in steps of 6, nearing the 128 midpoint from
		// above.
		for(i=0;i<20;i++){
			peak2idleSmooth[i] = (byte)(255 -(6*(i+1)));
		}
		// Mirror ramp from 6 up to 120, nearing 128 from below.
		for(i=0;i<20;i++){
			valley2idleSmooth[i] = (byte)((6*(i+1)));
		}
		// Four steps leaving idle upward (139, 158, 190, 222) and downward (95, 63, 31, 12). Index
		// 0 is nearest idle.
		idle2peakSmooth[3] = (byte)222;
		idle2peakSmooth[2] = (byte)190;
		idle2peakSmooth[1] = (byte)158;
		idle2peakSmooth[0] = (byte)139;
		idle2valleySmooth[3] = (byte)12;
		idle2valleySmooth[2] = (byte)31;
		idle2valleySmooth[1] = (byte)63;
		idle2valleySmooth[0] = (byte)95;
		// Only 1 and 0 are handled. Any other value fills the ramp tables but leaves every frame
		// table, smooth and smoothFromIdle as they were.
		if(directionOutput == 1)
		{
			// Direction 1 gives the positive tables the (1, -1) pattern and the negative ones (-1,
			// 1), the reverse of their field values.
			positiveFrameLine[0] = (byte)1;
			positiveFrameLine[1] = (byte)-1;
			positiveFrameLine[2] = (byte)1;
			positiveFrameLine[3] = (byte)-1;
			positiveFrameLine[4] = (byte)1;
			positiveFrameLine[5] = (byte)-1;
			positiveFrameLine[6] = (byte)1;
			positiveFrameLine[7] = (byte)-1;
			positiveFrameLine[8] = (byte)1;
			positiveFrameLine[9] = (byte)-1;
	
			positiveFrame[0] = (byte)1;
			positiveFrame[1] = (byte)-1;
			positiveFrame[2] = (byte)1;
			positiveFrame[3] = (byte)-1;
			positiveFrame[4] = (byte)1;
			positiveFrame[5] = (byte)-1;
			positiveFrame[6] = (byte)1;
			positiveFrame[7] = (byte)-1;
			positiveFrame[8] = (byte)1;
			positiveFrame[9] = (byte)-1;
	
			negativeFrame[0] = (byte)-1;
			negativeFrame[1] = (byte)1;
			negativeFrame[2] = (byte)-1;
			negativeFrame[3] = (byte)1;
			negativeFrame[4] = (byte)-1;
			negativeFrame[5] = (byte)1;
			negativeFrame[6] = (byte)-1;
			negativeFrame[7] = (byte)1;
			negativeFrame[8] = (byte)-1;
			negativeFrame[9] = (byte)1;
	
			positiveFrameFlat[0] = (byte)1;
			positiveFrameFlat[1] = (byte)-1;
			positiveFrameFlat[2] = (byte)1;
			positiveFrameFlat[3] = (byte)-1;
			positiveFrameFlat[4] = (byte)1;
			positiveFrameFlat[5] = (byte)-1;
			positiveFrameFlat[6] = (byte)1;
			positiveFrameFlat[7] = (byte)-1;
			positiveFrameFlat[8] = (byte)1;
			positiveFrameFlat[9] = (byte)-1;
	
			negativeFrameFlat[0] = (byte)-1;
			negativeFrameFlat[1] = (byte)1;
			negativeFrameFlat[2] = (byte)-1;
			negativeFrameFlat[3] = (byte)1;
			negativeFrameFlat[4] = (byte)-1;
			negativeFrameFlat[5] = (byte)1;
			negativeFrameFlat[6] = (byte)-1;
			negativeFrameFlat[7] = (byte)1;
			negativeFrameFlat[8] = (byte)-1;
			negativeFrameFlat[9] = (byte)1;
	
			endFrame[0] = (byte)-1;
			endFrame[1] = (byte)1;
			endFrame[2] = (byte)-1;
			endFrame[3] = (byte)1;
			endFrame[4] = (byte)-1;
			endFrame[5] = (byte)1;
			endFrame[6] = (byte)-1;
			endFrame[7] = (byte)1;
	
			// Interleaved as stereo pairs, byte 2i from the low ramp and 2i+1 from the high one,
			// so both channels converge on idle over 20 frames. Direction 0 swaps the channels.
			for(i=0;i<20;i++)
			{
				smooth[i*2] = valley2idleSmooth[i];
				smooth[i*2+1] = peak2idleSmooth[i];
			}
			// Same interleaving for the 4-frame start from idle: one channel rises while the other
			// falls.
			smoothFromIdle[0] = idle2peakSmooth[0];
			smoothFromIdle[1] = idle2valleySmooth[0];
			smoothFromIdle[2] = idle2peakSmooth[1];
			smoothFromIdle[3] = idle2valleySmooth[1];
			smoothFromIdle[4] = idle2peakSmooth[2];
			smoothFromIdle[5] = idle2valleySmooth[2];
			smoothFromIdle[6] = idle2peakSmooth[3];
			smoothFromIdle[7] = idle2valleySmooth[3];
		}
		else if(directionOutput == 0)
		{
			// Direction 0 keeps the field values for the Line and Flat tables, so a call with 0
			// after 1 restores them.
			positiveFrameLine[0] = (byte)-1;
			positiveFrameLine[1] = (byte)1;
			positiveFrameLine[2] = (byte)-1;
			positiveFrameLine[3] = (byte)1;
			positiveFrameLine[4] = (byte)-1;
			positiveFrameLine[5] = (byte)1;
			positiveFrameLine[6] = (byte)-1;
			positiveFrameLine[7] = (byte)1;
			positiveFrameLine[8] = (byte)-1;
			positiveFrameLine[9] = (byte)1;
	
			// Here the plain tables begin with one idle frame (128, 128), followed by four
			// alternating frames.
			positiveFrame[0] = (byte)128;
			positiveFrame[1] = (byte)128;
			positiveFrame[2] = (byte)-1;
			positiveFrame[3] = (byte)1;
			positiveFrame[4] = (byte)-1;
			positiveFrame[5] = (byte)1;
			positiveFrame[6] = (byte)-1;
			positiveFrame[7] = (byte)1;
			positiveFrame[8] = (byte)-1;
			positiveFrame[9] = (byte)1;
	
			negativeFrame[0] = (byte)128;
			negativeFrame[1] = (byte)128;
			negativeFrame[2] = (byte)1;
			negativeFrame[3] = (byte)-1;
			negativeFrame[4] = (byte)1;
			negativeFrame[5] = (byte)-1;
			negativeFrame[6] = (byte)1;
			negativeFrame[7] = (byte)-1;
			negativeFrame[8] = (byte)1;
			negativeFrame[9] = (byte)-1;
	
			positiveFrameFlat[0] = (byte)-1;
			positiveFrameFlat[1] = (byte)1;
			positiveFrameFlat[2] = (byte)-1;
			positiveFrameFlat[3] = (byte)1;
			positiveFrameFlat[4] = (byte)-1;
			positiveFrameFlat[5] = (byte)1;
			positiveFrameFlat[6] = (byte)-1;
			positiveFrameFlat[7] = (byte)1;
			positiveFrameFlat[8] = (byte)-1;
			positiveFrameFlat[9] = (byte)1;
	
			negativeFrameFlat[0] = (byte)1;
			negativeFrameFlat[1] = (byte)-1;
			negativeFrameFlat[2] = (byte)1;
			negativeFrameFlat[3] = (byte)-1;
			negativeFrameFlat[4] = (byte)1;
			negativeFrameFlat[5] = (byte)-1;
			negativeFrameFlat[6] = (byte)1;
			negativeFrameFlat[7] = (byte)-1;
			negativeFrameFlat[8] = (byte)1;
			negativeFrameFlat[9] = (byte)-1;
			for(i=0;i<20;i++)
			{
				smooth[i*2] = peak2idleSmooth[i];
				smooth[i*2+1] = valley2idleSmooth[i];
			}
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
	
	/**
	 * Modulate a 8-bits byte to a specific wave form according to its value, and put the wave form into a byte array
	 * 
	 * flag :: byte to be modulated
	 */
	@Override
	public byte[] getWaveBufferDataByFlag(byte flag) {
		int i=0;
		int pos = 0;
		int posInstruct = 0;
		byte real_buffer[] = null;
		byte tag = 0;
		byte bit = 0;
		byte local_flagh = 0;
		byte local_flagl = 0;
		int local_i = 0;
		int offset = 0;
			
		// Sized for the data case: lead + 4 bits × 2 frames + trailer = 10 tables of 10 bytes =
		// 100. Every frame table must stay 10 bytes for this to fit exactly.
		real_buffer = new byte[positiveFrame.length*10];
		pos = 0;

		//Step 1. Put One Frame(half length) as Leading Frame Into The Byte Array First
		System.arraycopy(negativeFrame,0,real_buffer,pos,negativeFrame.length);
		pos += negativeFrame.length;
		
		//Step 2. Get High 4-bit Nibble Modulation for parse
		tag = (byte)((flag>>4)&0x0f); //keep the highest 4bits of a byte into low 4 bits
		
		//Step 3. Check Out Parsing Condition
		switch(tag)
		{
			case 0x0f://line
			{
			// Control cases replace the buffer, dropping the Step 1 lead. The output length is the
			// table's own: 10, 10, 40 or 8.
			real_buffer = new byte[positiveFrameLine.length];
			offset = 0;
			for(i=0;i<1;i++)
			{
				System.arraycopy(positiveFrameLine,0,real_buffer,offset,positiveFrameLine.length);
				offset += positiveFrameLine.length;
			}
			break;
			}

			case 0x07: //line frame
			{
			real_buffer = new byte[lineFrame.length];
			offset = 0;
			for(i=0;i<1;i++)
			{
				System.arraycopy(lineFrame,0,real_buffer,offset,lineFrame.length);
				offset += lineFrame.length;
			}
			break;
			}

			case 0x06: //smooth
			{
			real_buffer = new byte[smooth.length];
			offset = 0;
			for(i=0;i<1;i++)
			{
				System.arraycopy(smooth,0,real_buffer,offset,smooth.length);
				offset += smooth.length;
			}
			break;
			}

			case 0x05: //smooth
			{
			real_buffer = new byte[smoothFromIdle.length];
			offset = 0;
			for(i=0;i<1;i++)
			{
				System.arraycopy(smoothFromIdle,0,real_buffer,offset,smoothFromIdle.length);
				offset += smoothFromIdle.length;
			}
			break;
			}

			// Reached only with a high nibble of 0, so flag is 0..15 and four bits carry data.
			case 0x00: //modulate the low 4 bits, lowest bit first


			// posInstruct holds the previous bit, starting at 0. A 1 after a 1 opens with
			// negativeFrame, after a 0 with negativeFrameFlat. A 0 after a 0 opens with
			// positiveFrame, after a 1 with positiveFrameFlat.
			posInstruct = 0;

			local_flagl = flag;
			for(local_i=0;local_i<4;local_i++)
			{
				// Pass local_i tests bit local_i of flag. local_flagh is flag shifted one further
				// and becomes the next pass's value.
				local_flagh = (byte)((flag>>(local_i+1))&0xff);
				bit = (byte)(local_flagl&0x01);
				// Example flag 0x05 (bits 1,0,1,0): lead negativeFrame, then negFlat+pos,
				// posFlat+neg, negFlat+pos, posFlat+neg, trailer positiveFrame, 100 bytes.
				if(bit == 1)
				{
					if(posInstruct == 0)
					{
						System.arraycopy(negativeFrameFlat,0,real_buffer,pos,negativeFrameFlat.length);
						pos += negativeFrameFlat.length;
						System.arraycopy(positiveFrame,0,real_buffer,pos,positiveFrame.length);
						pos += positiveFrame.length;
					}
					else if(posInstruct == 1)
					{
						System.arraycopy(negativeFrame,0,real_buffer,pos,negativeFrame.length);
						pos += negativeFrame.length;
						System.arraycopy(positiveFrame,0,real_buffer,pos,positiveFrame.length);
						pos += positiveFrame.length;
					}
					posInstruct = 1;

				}
				else
				{
					if(posInstruct == 0)
					{
						System.arraycopy(positiveFrame,0,real_buffer,pos,positiveFrame.length);
						pos += positiveFrame.length;
						System.arraycopy(negativeFrame,0,real_buffer,pos,negativeFrame.length);
						pos += negativeFrame.length;
					}
					else if(posInstruct == 1)
					{
						System.arraycopy(positiveFrameFlat,0,real_buffer,pos,positiveFrameFlat.length);
						pos += positiveFrameFlat.length;
						System.arraycopy(negativeFrame,0,real_buffer,pos,negativeFrame.length);
						pos += negativeFrame.length;
					}
					posInstruct = 0;

				}
				local_flagl = local_flagh;
			
			}
			// The trailer follows the last bit the same way and fills the final 10 bytes.
			if(posInstruct == 0)
			{
				System.arraycopy(positiveFrame,0,real_buffer,pos,positiveFrame.length);
				pos += positiveFrame.length;
	
			}
			else if(posInstruct == 1)
			{
				System.arraycopy(positiveFrameFlat,0,real_buffer,pos,positiveFrameFlat.length);
				pos += positiveFrameFlat.length;
	
			}
			break;

			default:
				return null;
		}
		return real_buffer;
	}
}
