package org.apache.hadoop.hbase.protobuf.generated;

import com.google.protobuf.ByteString;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Stand-in for the host's generated protocol messages, written by hand (no protoc): only the
 * messages and members the callers use.
 */
public final class HyperbaseProtos {
  private HyperbaseProtos() {
  }

  public static final class Result {
    private Result() {
    }

    /** A range of byte values, compared from offset over as many bytes as each bound has. */
    public static final class BytesRange {
      private final ByteString lowerBound;
      private final boolean includeLowerBound;
      private final ByteString upperBound;
      private final boolean includeUpperBound;
      private final int offset;

      private BytesRange(Builder b) {
        lowerBound = b.lowerBound;
        includeLowerBound = b.includeLowerBound;
        upperBound = b.upperBound;
        includeUpperBound = b.includeUpperBound;
        offset = b.offset;
      }

      public static Builder newBuilder() {
        return new Builder();
      }

      /** Null when the range has no lower bound. */
      public ByteString getLowerBound() {
        return lowerBound;
      }

      public boolean getIncludeLowerBound() {
        return includeLowerBound;
      }

      /** Null when the range has no upper bound. */
      public ByteString getUpperBound() {
        return upperBound;
      }

      public boolean getIncludeUpperBound() {
        return includeUpperBound;
      }

      public int getOffset() {
        return offset;
      }

      public static final class Builder {
        private ByteString lowerBound;
        private boolean includeLowerBound;
        private ByteString upperBound;
        private boolean includeUpperBound;
        private int offset;

        public Builder setLowerBound(ByteString value) {
          lowerBound = value;
          return this;
        }

        public Builder setIncludeLowerBound(boolean value) {
          includeLowerBound = value;
          return this;
        }

        public Builder setUpperBound(ByteString value) {
          upperBound = value;
          return this;
        }

        public Builder setIncludeUpperBound(boolean value) {
          includeUpperBound = value;
          return this;
        }

        public Builder setOffset(int value) {
          offset = value;
          return this;
        }

        public BytesRange build() {
          return new BytesRange(this);
        }
      }
    }
  }

  /** A secondary index, carried as the pattern it was made from. */
  public static final class SecondaryIndex {
    private final String pattern;

    public SecondaryIndex(String pattern) {
      this.pattern = pattern;
    }

    public String getPattern() {
      return pattern;
    }

    public byte[] toByteArray() {
      return Bytes.toBytes(pattern);
    }

    public static SecondaryIndex parseFrom(byte[] bytes) {
      return new SecondaryIndex(Bytes.toString(bytes));
    }
  }
}
