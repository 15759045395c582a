/*
 * SignCrypto.hash drives a subclass with one update over the whole input and then a doFinal into a
 * 32-byte buffer at offset 0. The protected hooks serve the subclass's own block processing, not
 * callers.
 */
package cn.veltanix.sign.android.api.sign.digest;

/**
 * Base of the message digests: update and finish a hash, name it and give its length, plus the
 * block, length and checksum hooks a digest may process through.
 */
public abstract class DigestBase
{
  public abstract int doFinal(byte[] out, int outOff);

  public abstract String getAlgorithmName();

  public abstract int getDigestLength();

  public abstract void reset();

  public abstract void update(byte input);

  public abstract void update(byte[] source, int offset, int len);

  protected abstract void processLength(long length);

  protected abstract void processBlock(byte[] blk, int off);

  protected abstract void processChecksum();
}
