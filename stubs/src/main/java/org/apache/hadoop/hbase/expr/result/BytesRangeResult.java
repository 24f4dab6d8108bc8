package org.apache.hadoop.hbase.expr.result;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the host's bytes range result. A value is compared from the range's offset over
 * as many bytes as each bound has, so equal inclusive bounds "ab" keep every value that has "ab"
 * at the offset. A missing bound leaves that side open.
 */
public class BytesRangeResult implements Result {
  private static final long serialVersionUID = 1L;
  private final byte[] lower;
  private final boolean includeLower;
  private final byte[] upper;
  private final boolean includeUpper;
  private final int offset;

  private BytesRangeResult(HyperbaseProtos.Result.BytesRange range) {
    lower = range.getLowerBound() == null ? null : range.getLowerBound().toByteArray();
    includeLower = range.getIncludeLowerBound();
    upper = range.getUpperBound() == null ? null : range.getUpperBound().toByteArray();
    includeUpper = range.getIncludeUpperBound();
    offset = range.getOffset();
  }

  public static BytesRangeResult getInstance(HyperbaseProtos.Result.BytesRange range) {
    return new BytesRangeResult(range);
  }

  private int compare(byte[] value, byte[] bound) {
    int length = Math.max(0, Math.min(bound.length, value.length - offset));
    return Bytes.compareTo(value, Math.min(offset, value.length), length, bound, 0, bound.length);
  }

  public boolean matches(byte[] value) {
    if (lower != null) {
      int c = compare(value, lower);
      if (c < 0 || (c == 0 && !includeLower)) {
        return false;
      }
    }
    if (upper != null) {
      int c = compare(value, upper);
      if (c > 0 || (c == 0 && !includeUpper)) {
        return false;
      }
    }
    return true;
  }
}
