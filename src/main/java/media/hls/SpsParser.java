/*
 * Parses an H.264 sequence parameter set bit by bit as soon as the object is constructed, and
 * keeps only the coded frame width and height. readBit walks rbsp most significant bit first
 * through the shared bitOffset cursor, and readBits and the Exp-Golomb readers build on it.
 * parseSps must read every field in stream order, because each read moves the cursor.
 */
package media.hls;

import app.log.Logger;

public final class SpsParser {

  private int bitOffset = 0;
  private byte[] rbsp = null;
  private long width = 0;
  private long height = 0;
  
  
  public SpsParser(MediaFrame mediaSample) {
  	bitOffset = 0;
  	rbsp = new byte[mediaSample.length];
  	System.arraycopy(mediaSample.data, mediaSample.dataOffset, rbsp, 0, mediaSample.length);
  	parseSps();
  }
  /**
   * Uses the given array itself, without a copy, and parsing starts at its first byte as the NAL
   * header.
   */
  public SpsParser(byte[] buffer) {
  	bitOffset = 0;
  	rbsp = buffer;
  	parseSps();
  }
  
  public final int getWidth() {
  	return (int)this.width;
  }
  public final int getHeight() {
  	return (int) this.height;
  }

  private void parseSps() {
  	try {
	  	// NAL header
	  	readBits(8);
	  	long profileIdc = readBits(8);
	  	readBits(1);
	  	readBits(1);
	  	readBits(1);
	  	readBits(1);
	  	readBits(1);
	  	// reserved bits
	  	readBits(3);
	  	// level_idc
	  	long level = readBits(8);
	  	long seqParameterSetId = readGolomb(false);
	  	Logger.debug("Profile IDC = " + profileIdc + " level_idc = " + level + " seq_parameter_set_id = " + seqParameterSetId);
	  	// Only these profiles carry the chroma format, bit depths and scaling matrices. Chroma
	  	// format 3 adds one extra flag and raises the scaling list count from 8 to 12; the first
	  	// six present lists skip 16 codes and the rest skip 64.
	  	if( profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44 || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 ) {
	      Logger.info("IF INSIDE");
	      long chromaFormatIdc = readUe();
	      if( chromaFormatIdc == 3 ) {
	    	  readBits(1);
	      }
	      readUe();
	      readUe();
	      readBits(1);
	      long seqScalingMatrixPresentFlag = readBits(1);
	      if( seqScalingMatrixPresentFlag != 0 )
	      {
	        
	        for( int i = 0; i < ( chromaFormatIdc != 3 ? 8 : 12 ); i++ )
	        {
		          long seqScalingListPresentFlag = readBits(1);
	          if( seqScalingListPresentFlag != 0 )
	          {
	            if( i < 6 ) {
	              skipGolombCodes(16);
	            } else {
	              skipGolombCodes(64);
	            }
	          }
	        }
	      }
	    }

	    // log2_max_frame_num_minus4
	    readUe();
	    // pic_order_cnt_type
	    long picOrderCntType = readUe();
	    
	    if( picOrderCntType == 0 ) {
	    	readUe();
	    } else if( picOrderCntType == 1 ) {
	    	readBits(1);
	    	readSe();
	    	readSe();
	    	long numRefFramesInCycle = readUe();
    		for( int i = 0; i < numRefFramesInCycle; i++ )
    			readSe();
	    }

	    // num_ref_frames
	    readUe();
	    // gaps_in_frame_num_value_allowed_flag
	    readBits(1);
	    // pic_width_in_mbs_minus_1
	    long picWidthInMbsMinus1 = readUe();
	    // pic_height_in_map_units_minus_1
	    long picHeightInMapUnitsMinus1 = readUe();

	    long frameMbsOnlyFlag = readBits(1);
	    if( frameMbsOnlyFlag == 0 )
	    	readBits(1);
	    
	    // direct_8x8_inference_flag
	    readBits(1);
	    // frame_cropping_flag
	    long frameCroppingFlag = readBits(1);
	    long frameCropLeftOffset = 0;
	    long frameCropRightOffset = 0;
	    long frameCropTopOffset = 0;
	    long frameCropBottomOffset = 0;

	    if( frameCroppingFlag != 0 )
	    {
	    	frameCropLeftOffset = readUe();
	    	frameCropRightOffset = readUe();
	    	frameCropTopOffset = readUe();
	    	frameCropBottomOffset = readUe();
	    }
	    
	    // vui_parameters_present_flag
	    readBits(1);

	    // Sizes are counted in 16-pixel macroblocks less twice each crop offset. A width value of
	    // 119 gives 120 * 16 = 1920. Height units of 67 with frameMbsOnlyFlag 1 and a bottom crop
	    // of 4 give 68 * 16 - 8 = 1080.
	    width = ((picWidthInMbsMinus1 + 1) * 16) - frameCropLeftOffset * 2 - frameCropRightOffset * 2;
	    height = ((2 - frameMbsOnlyFlag) * (picHeightInMapUnitsMinus1 + 1) * 16) - (frameCropTopOffset * 2) - (frameCropBottomOffset * 2);
	    Logger.error("Video stream resolution " + width + " x " + height);
	    
  	} catch(Exception ex) {
  		// Any exception, such as reading past the end of rbsp, is only logged; width and height
  		// are assigned last, so they stay 0 when parsing stops early.
  		Logger.logException(ex);
  	}
  }

  /**
   * Counts leading zero bits, capped at 32, and consumes the terminating 1, then adds the next n
   * bits to 2^n - 1: bits 00111 give 3 + 3 = 6. Signed mode maps odd values to positive and even
   * values to negative, so 5 becomes 3 and 6 becomes -3.
   */
  private long readGolomb(boolean signed)
  {
    int leadingZeroBits = 0;
    while( readBit() == 0 && leadingZeroBits < 32 ) {
      leadingZeroBits++;
    }

    long retValue = (1 << leadingZeroBits) - 1 + readBits(leadingZeroBits);
    if( signed ) {
      if( ( retValue & 0x01 ) != 0 ) {
        retValue = ( retValue + 1 ) / 2;
      } else {
        retValue = -( retValue / 2 );
      }
    }

    return retValue;
  }

  private long readUe() {
    return readGolomb(false);
  }
  
  private long readSe() {
	  return readGolomb(true);
  }

  private long readBits(int numBits) {
	  long retBits = 0;
	  for (int i = 0; i < numBits; i++) {
		  retBits = (retBits << 1) | readBit();
	  }
	  return retBits;
  }

  /**
   * Bit offsets count from the most significant bit of each byte, so offset 9 reads bit 6 of
   * rbsp[1].
   */
  private long readBit() {
    long retVal = 0;
    int offputByte = bitOffset / 8;
    int curBitPos = 7 - (bitOffset % 8);

    bitOffset ++;

    retVal = ((rbsp[offputByte] & (1 << curBitPos)) >> curBitPos) ;
    return retVal;
  }


  private void skipGolombCodes(int count) {
    for( int i = 0; i < count; i++ ) {
      readGolomb(false);
    }
  }
}
