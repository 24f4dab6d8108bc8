package org.apache.hadoop.hbase.expr.result;

import org.apache.hadoop.hbase.util.Bytes;

/** Stand-in for the host's bytes result: one value, matched by equality. */
public class BytesResult implements Result {
  private static final long serialVersionUID = 1L;
  private final byte[] value;

  private BytesResult(byte[] value) {
    this.value = value;
  }

  public static BytesResult getInstance(byte[] value) {
    return new BytesResult(value);
  }

  public byte[] getValue() {
    return value;
  }

  public boolean matches(byte[] other) {
    return Bytes.equals(value, other);
  }
}
