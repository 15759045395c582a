/*
 * Computes SM3 hashes incrementally: update copies input into a 64-byte buffer and compresses each
 * full buffer into the chaining state through Sm3Core. doFinal pads the leftover bytes together
 * with the count of compressed blocks, compresses the padded tail, copies the state out and
 * resets. The buffer, its offset, the block count and the state are shared by these methods, so a
 * message must be fed completely before doFinal is called. Two helpers build a length-prefixed
 * buffer of input, curve parameters and two 32-byte values, then hash it with a separate instance.
 */
package cn.veltanix.sign.android.api.sign.digest;

import java.math.BigInteger;

public final class SM3Digest
  extends DigestBase
{
  private static final int BLOCK_SIZE = 64;
  private static final int BUFFER_SIZE = 64;
  /**
   * Holds input not yet compressed; bufferOffset counts its valid bytes from 0 to 64 and may rest
   * at 64 until more input or doFinal arrives.
   */
  private byte[] buffer;
  private byte[] state;
  private int bufferOffset;
  /**
   * Number of 64-byte blocks compressed since the last reset; doFinal hands it to Sm3Core.pad with
   * the leftover bytes.
   */
  private int blockCount;
  
  public SM3Digest()
  {
    this.buffer = new byte[BUFFER_SIZE];
    // Cloned because compress writes into state in place, which would otherwise alter the shared
    // Sm3Core.IV array.
    this.state = Sm3Core.IV.clone();
    this.blockCount = 0;
  }
  
  private static final int DIGEST_SIZE = 32;
  
  // Hashes the length-prefixed data, the curve parameters and the point (x, y),
  // then restarts this digest with that 32-byte hash already buffered.
  private void updateWithPoints(BigInteger x, BigInteger y, byte[] inData) {
		byte[] xByte = CurveUtil.bigIntegerToBytes(x);
		byte[] yByte = CurveUtil.bigIntegerToBytes(y);
		    	
		   byte[] temp = CurveUtil.intToBytes(inData.length<<3);
			
			byte curveA[] = CurveUtil.getCurveA();
			byte curveB[] = CurveUtil.getCurveB();
			byte basePointX[] = CurveUtil.getBasePointX();
			byte basePointY[] = CurveUtil.getBasePointY();
			// Layout is 2 length bytes, then inData, then six 32-byte fields: a, b, base x, base
			// y, x, y. 194 is 2 + 6 × 32, so 16 input bytes give a 210-byte buffer. xByte and
			// yByte must hold at least 32 bytes or the copies throw.
			byte[] data = new byte[194+inData.length];
			data[0] = temp[1];
			data[1] = temp[0];
			System.arraycopy(inData, 0, data, 2, inData.length);
			System.arraycopy(curveA, 0, data, 2+inData.length, 32);
			System.arraycopy(curveB, 0, data, 2+inData.length+32*1, 32);
			System.arraycopy(basePointX, 0, data, 2+inData.length+32*2, 32);
			System.arraycopy(basePointY, 0, data, 2+inData.length+32*3, 32);
			System.arraycopy(xByte, 0, data, 2+inData.length+32*4, 32);
			System.arraycopy(yByte, 0, data, 2+inData.length+32*5, 32);
			SM3Digest md = new SM3Digest();
		    md.update(data, 0, data.length);
		    byte[] out = new byte[32];
		    md.doFinal(out, 0);
		    // reset leaves bufferOffset at 0, so the hash fills buffer[0..31] and later updates
		    // are hashed after it.
		    reset();
		    System.arraycopy(out, 0, this.buffer, this.bufferOffset, out.length);
		    this.bufferOffset += out.length;
	  }
  
  private void compress(byte[] block)
  {
    // Sm3Core.compress returns a new chaining value, which is copied over the current state array.
    System.arraycopy(Sm3Core.compress(state, block), 0, this.state, 0, this.state.length);
    this.blockCount += 1;
  }
  
  /**
   * Static counterpart of updateWithPoints whose last two fields are initKey and rand1, each
   * needing at least 32 bytes; it returns the 32-byte hash and leaves every instance untouched.
   */
  private static byte[] digestWithKey(byte[] initKey, byte[] rand1, byte[] inData) {
    byte[] temp = CurveUtil.intToBytes(inData.length << 3);
    
    byte curveA[] = CurveUtil.getCurveA();
    
    byte curveB[] = CurveUtil.getCurveB();
    byte basePointX[] = CurveUtil.getBasePointX();
    byte basePointY[] = CurveUtil.getBasePointY();
    byte[] data = new byte[194 + inData.length];
    data[0] = temp[1];
    data[1] = temp[0];
    System.arraycopy(inData, 0, data, 2, inData.length);
    System.arraycopy(curveA, 0, data, 2 + inData.length, 32);
    System.arraycopy(curveB, 0, data, 2 + inData.length + 32, 32);
    System.arraycopy(basePointX, 0, data, 2 + inData.length + 64, 32);
    System.arraycopy(basePointY, 0, data, 2 + inData.length + 96, 32);
    System.arraycopy(initKey, 0, data, 2 + inData.length + 128, 32);
    System.arraycopy(rand1, 0, data, 2 + inData.length + 160, 32);
    SM3Digest md = new SM3Digest();
    md.update(data, 0, data.length);
    byte[] out = new byte[32];
    md.doFinal(out, 0);
    return out;
  }
  
  private void processBuffer()
  {
    byte[] block = new byte[64];
    // The loop body runs once, compressing a copy of the full 64-byte buffer; update calls this
    // only after all 64 bytes are filled.
    for (int i = 0; i < 64; i += 64)
    {
      System.arraycopy(this.buffer, 0, block, 0, block.length);
      compress(block);
    }
    this.bufferOffset = 0;
  }
  
  /**
   * Finishes the hash like doFinal but without resetting and returns the live state array; the
   * padding blocks are already compressed into state, so further input would be hashed after them.
   */
  private byte[] getState()
  {
    byte[] block = new byte[64];
    byte[] tmp = new byte[this.bufferOffset];
    System.arraycopy(this.buffer, 0, tmp, 0, tmp.length);
    byte[] finalBlocks = Sm3Core.pad(tmp, this.blockCount);
    for (int i = 0; i < finalBlocks.length; i += 64)
    {
      System.arraycopy(finalBlocks, i, block, 0, block.length);
      compress(block);
    }
    return this.state;
  }
  
  // The hash is written to out from outOff, then the digest is reset for a new message.
  @Override
  public final int doFinal(byte[] out, int outOff)
  {
    byte[] block = new byte[64];
    byte[] tmp = new byte[this.bufferOffset];
    System.arraycopy(this.buffer, 0, tmp, 0, tmp.length);
    byte[] finalBlocks = Sm3Core.pad(tmp, this.blockCount);
    for (int i = 0; i < finalBlocks.length; i += 64)
    {
      System.arraycopy(finalBlocks, i, block, 0, block.length);
      compress(block);
    }
    // State is copied out before reset replaces it with a fresh IV clone.
    byte[] result = this.state;
    System.arraycopy(result, 0, out, outOff, result.length);
    reset();
    return DIGEST_SIZE;
  }
  
  @Override
  public final String getAlgorithmName()
  {
    return "SM3";
  }
  
  @Override
  public final int getDigestLength()
  {
    return DIGEST_SIZE;
  }
  
  @Override
  public final void reset()
  {
    this.bufferOffset = 0;
    this.blockCount = 0;
    this.state = Sm3Core.IV.clone();
  }
  
  @Override
  public final void update(byte input)
  {
    update(new byte[] { input }, 0, 1);
  }
  
  @Override
  public final void update(byte[] source, int offset, int len)
  {
    // free is the space left in the buffer. When len fits, the bytes are simply appended.
    int free = 64 - this.bufferOffset;
    // Example: with bufferOffset 10 and len 130, 54 bytes fill the buffer and it is compressed.
    // The next 64 bytes are compressed, and the last 12 land at offset 0, leaving bufferOffset 12.
    int remaining; int srcPos; if (free < len)
    {
      System.arraycopy(source, offset, this.buffer, this.bufferOffset, free);
      remaining = len - free;
      srcPos = offset + free;
      while (true)
      {
        processBuffer();
        // A final chunk of up to 64 bytes stays uncompressed, so a 64-byte remainder leaves a full
        // buffer for the next update or doFinal.
        if (remaining <= 64)
        {
          break;
        }
        System.arraycopy(source, srcPos, this.buffer, 0, 64);
        remaining -= 64;
        srcPos += 64;
      }
    }
    else
    {
      remaining = len;
      srcPos = offset;
    }
    System.arraycopy(source, srcPos, this.buffer, this.bufferOffset, remaining);
    this.bufferOffset += remaining;
  }
  
  @Override
  protected final void processLength(long length)
  {}
  
  @Override
  protected final void processBlock(byte[] blk, int Off) 
  {}
  
  @Override
  protected final void processChecksum()
  {}
}
