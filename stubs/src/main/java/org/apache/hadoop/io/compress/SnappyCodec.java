/*
 * Compresses in the JVM with snappy-java, so it skips the native-library check that makes Hadoop's
 * codec throw when that library is not loaded.
 */
package org.apache.hadoop.io.compress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.xerial.snappy.Snappy;

/**
 * Stand-in for the host's Snappy codec, which needs Hadoop's native library. HBase loads this
 * class by name for Compression.Algorithm.SNAPPY; it comes before hadoop-common on the classpath.
 * Blocks are framed by Hadoop's BlockCompressorStream and BlockDecompressorStream, and each block
 * is compressed with snappy-java.
 */
public class SnappyCodec implements Configurable, CompressionCodec {
  private Configuration conf;

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  public Configuration getConf() {
    return conf;
  }

  private int bufferSize() {
    return conf == null ? 256 * 1024 : conf.getInt("io.compression.codec.snappy.buffersize",
        256 * 1024);
  }

  public CompressionOutputStream createOutputStream(OutputStream out) throws IOException {
    return createOutputStream(out, createCompressor());
  }

  public CompressionOutputStream createOutputStream(OutputStream out, Compressor compressor)
      throws IOException {
    int size = bufferSize();
    // Room for Snappy's worst case, so that one block's output fits in the stream's buffer.
    return new BlockCompressorStream(out, compressor, size, size / 6 + 32);
  }

  public Class<? extends Compressor> getCompressorType() {
    return SnappyCompressor.class;
  }

  public Compressor createCompressor() {
    return new SnappyCompressor();
  }

  public CompressionInputStream createInputStream(InputStream in) throws IOException {
    return createInputStream(in, createDecompressor());
  }

  public CompressionInputStream createInputStream(InputStream in, Decompressor decompressor)
      throws IOException {
    return new BlockDecompressorStream(in, decompressor, bufferSize());
  }

  public Class<? extends Decompressor> getDecompressorType() {
    return SnappyDecompressor.class;
  }

  public Decompressor createDecompressor() {
    return new SnappyDecompressor();
  }

  public String getDefaultExtension() {
    return ".snappy";
  }

  /** Gathers a block's input, and compresses it whole once finish() is called. */
  public static class SnappyCompressor implements Compressor {
    private byte[] input = new byte[64 * 1024];
    private int inputLen;
    private byte[] output;
    private int outputPos;
    private boolean finish;
    private long bytesRead;
    private long bytesWritten;

    /**
     * Grows this array as needed, where Hadoop's compressor copies input into a fixed-size direct
     * buffer.
     */
    public void setInput(byte[] b, int off, int len) {
      if (inputLen + len > input.length) {
        input = Arrays.copyOf(input, Math.max(inputLen + len, input.length * 2));
      }
      System.arraycopy(b, off, input, inputLen, len);
      inputLen += len;
      bytesRead += len;
    }

    public boolean needsInput() {
      return output == null;
    }

    public void setDictionary(byte[] b, int off, int len) {
    }

    public long getBytesRead() {
      return bytesRead;
    }

    public long getBytesWritten() {
      return bytesWritten;
    }

    public void finish() {
      finish = true;
    }

    public boolean finished() {
      return finish && output != null && outputPos == output.length;
    }

    /**
     * Gives 0 until finish() is called, unlike Hadoop's compressor, which compresses whatever is
     * buffered without waiting for finish().
     */
    public int compress(byte[] b, int off, int len) throws IOException {
      if (!finish) {
        return 0;
      }
      if (output == null) {
        byte[] out = new byte[Snappy.maxCompressedLength(inputLen)];
        output = Arrays.copyOf(out, Snappy.compress(input, 0, inputLen, out, 0));
      }
      int n = Math.min(len, output.length - outputPos);
      System.arraycopy(output, outputPos, b, off, n);
      outputPos += n;
      bytesWritten += n;
      return n;
    }

    public void reset() {
      inputLen = 0;
      output = null;
      outputPos = 0;
      finish = false;
      bytesRead = 0;
      bytesWritten = 0;
    }

    public void end() {
    }

    public void reinit(Configuration conf) {
      reset();
    }
  }

  /** Uncompresses each chunk that the stream hands it, and gives the bytes out. */
  public static class SnappyDecompressor implements Decompressor {
    private byte[] output = new byte[0];
    private int outputPos;

    /**
     * Uncompresses the whole chunk here and turns bad input into IllegalArgumentException, where
     * Hadoop's decompressor fails in decompress with IOException.
     */
    public void setInput(byte[] b, int off, int len) {
      try {
        output = new byte[Snappy.uncompressedLength(b, off, len)];
        Snappy.uncompress(b, off, len, output, 0);
      } catch (IOException e) {
        throw new IllegalArgumentException(e);
      }
      outputPos = 0;
    }

    public boolean needsInput() {
      return outputPos == output.length;
    }

    public void setDictionary(byte[] b, int off, int len) {
    }

    public boolean needsDictionary() {
      return false;
    }

    public boolean finished() {
      return output.length > 0 && outputPos == output.length;
    }

    public int decompress(byte[] b, int off, int len) {
      int n = Math.min(len, output.length - outputPos);
      System.arraycopy(output, outputPos, b, off, n);
      outputPos += n;
      return n;
    }

    public int getRemaining() {
      return 0;
    }

    public void reset() {
      output = new byte[0];
      outputPos = 0;
    }

    public void end() {
    }
  }
}
