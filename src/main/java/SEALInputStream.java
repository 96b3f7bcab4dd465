/*
 * Decrypts a stream by XORing each byte read with a SEAL key stream, keeping the underlying stream
 * and the key stream position in step. The key stream is produced 4096 bytes at a time into
 * sealbuf, for the block index seal_idx. sealbuf_idx counts the bytes used, and when it reaches
 * 4096 the next block is generated. Both read methods share that position, so every byte must pass
 * through them.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class SEALInputStream extends FilterInputStream {

  /**
   * encryption stuff
   */
  private final static int SEAL_BUF_SIZE = 4096;
  private SEAL encoder;
  private byte[] key;
  private byte[] sealbuf;
  /**
   * Stream offset of the current key stream block, always a multiple of 4096, passed to encrypt as
   * its index.
   */
  private int seal_idx;
  private int sealbuf_idx;

  /**
   * input/output handling stuff
   */
  private final static int IO_RETRY_MAX = 120;
  private final static int IO_RETRY_INTERVAL = 1000;


  protected SEALInputStream(InputStream in, byte[] key) {
    super(in);
    this.key = key;
    this.encoder = new SEAL(this.key, SEAL_BUF_SIZE);
    this.sealbuf = new byte[SEAL_BUF_SIZE];
    this.seal_idx = 0;
    // The first block is ready before any read, so stream byte 0 pairs with key stream index 0.
    this.encoder.encrypt(this.seal_idx, SEAL_BUF_SIZE, this.sealbuf);
    this.sealbuf_idx = 0;

  }

  /**
   * Reads the next byte of data from this input stream and decrypts it.
   * The <code>value byte</code> is returned as an
   * int in the range 0 to 255. If no byte is available
   * because the end of the stream has been reached, the value
   * -1 is returned. An interrupted read is retried up to
   * IO_RETRY_MAX times.
   */
  public int read() throws IOException {
    int data = 0;
    int ioRetry;
    // A timed-out read is retried after a one-second pause, up to 120 attempts in all. The last
    // failure is rethrown.
    for (ioRetry = 0; ioRetry < IO_RETRY_MAX; ioRetry++) {
      try {
        data = in.read();
      }
      catch (InterruptedIOException e) {
        if (ioRetry + 1 >= IO_RETRY_MAX) {
        	throw e;
        }
        else {
          try {
            Thread.sleep(IO_RETRY_INTERVAL);
          }
          catch (InterruptedException ie) {
            // do nothing at the moment
          }
          continue;
        }
      }
      break;
    }
    // decrypt if data was actually read
    if (data != -1) {
      // The & 0xff keeps the result between 0 and 255, because the key byte is sign-extended
      // before the XOR.
      data = (data ^ sealbuf[this.sealbuf_idx]) & 0xff;
      this.sealbuf_idx++;
      if (this.sealbuf_idx == SEAL_BUF_SIZE) {
        this.seal_idx += SEAL_BUF_SIZE;
        // roll over after 2^30 bytes
        if ((this.seal_idx & 0x40000000)==0x40000000) {
          this.seal_idx = 0;
        }
        this.encoder.encrypt(this.seal_idx, SEAL_BUF_SIZE, this.sealbuf);
        this.sealbuf_idx = 0;
      }
    }
    return data;
  }

	
/**
* Reads up to <code>len</code> bytes of data from the underlying stream
* into <code>b</code> starting at <code>off</code> and decrypts the bytes
* read. An interrupted read is retried up to IO_RETRY_MAX times.
* 
* @param      b     the buffer into which the data is read.
* @param      off   the start offset of the data.
* @param      len   the maximum number of bytes read.
* @return     the number of bytes read, or -1 at the end of the stream.
* @exception  IOException  if an I/O error occurs.
 */
public int read(byte[] b, int off, int len) throws IOException {
  int data = 0;
  int count = 0;
  int pos = off;
  int ioRetry;

  for (ioRetry = 0; ioRetry < IO_RETRY_MAX; ioRetry++) {
    try {
      data = in.read(b, off, len);
      if (data >= 0)
        count += data;
    }
    catch (InterruptedIOException e) {
	    if (ioRetry + 1 >= IO_RETRY_MAX) {
	    	throw e;
	    }
	    else {
        // A timeout may still have delivered bytes. They are counted and the retry continues after
        // them, so the decryption below covers them too.
        count += e.bytesTransferred;
        off += e.bytesTransferred;
        len -= e.bytesTransferred;
        try {
          Thread.sleep(IO_RETRY_INTERVAL);
        }
        catch (InterruptedException ie) {
          // do nothing at the moment
        }
        continue;
	    }
    }
    break;
  }
  
  // decrypt if data was actually read
  int total = count;
  // Decrypts in place from the original offset, in chunks that end at a key stream block boundary.
  // Example: with sealbuf_idx 4000 and count 200, the last 96 bytes of this block are used, the
  // next block is generated, then 104 more are used.
  while (count > 0) {
    int read;
    read = SEAL_BUF_SIZE - this.sealbuf_idx;
    if (read > count)
      read = count;
    count -= read;
    for (int i=0; i < read; i++) {
      b[pos] ^= sealbuf[this.sealbuf_idx];
      pos++;
      this.sealbuf_idx++;
    }
    if (this.sealbuf_idx == SEAL_BUF_SIZE) {
      this.seal_idx += SEAL_BUF_SIZE;
      // roll over after 2^30 bytes
      if ((this.seal_idx & 0x40000000)==0x40000000) {
        this.seal_idx = 0;
      }
      this.encoder.encrypt(this.seal_idx, SEAL_BUF_SIZE, this.sealbuf);
      this.sealbuf_idx = 0;
    }
  }
  
  // Returns -1 only when nothing was read and the last read reported end of stream; returns 0 when
  // len was 0.
  return (total > 0) ? total : data;
}

	/**
	 * The <code>skip</code> implementation of this class will throw
	 * an IOException
	 */
  public long skip(long n) throws IOException {
    // Skipping would move the underlying stream without advancing the key stream, so every later
    // byte would be XORed with the wrong key byte.
    throw new IOException("Skip not supported");
  }

}
