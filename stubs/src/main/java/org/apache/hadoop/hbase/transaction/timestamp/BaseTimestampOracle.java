package org.apache.hadoop.hbase.transaction.timestamp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Stand-in for the host's timestamp oracle: hands out the start and commit timestamps of
 * transactions. The class named by themis.timestamp.oracle.class is used.
 */
public abstract class BaseTimestampOracle {
  public static final String ORACLE_CLASS = "themis.timestamp.oracle.class";

  public abstract long getTimestamp() throws IOException;

  public static BaseTimestampOracle create(Configuration conf) {
    Class<? extends BaseTimestampOracle> cls = conf.getClass(ORACLE_CLASS,
        LocalTimestampOracle.class, BaseTimestampOracle.class);
    return ReflectionUtils.newInstance(cls, conf);
  }

  /**
   * Timestamps of this process: strictly increasing, and never below the current time shifted
   * left by 18 bits, so plain writes with millisecond timestamps sort below every transaction.
   */
  public static class LocalTimestampOracle extends BaseTimestampOracle {
    private static final AtomicLong LAST = new AtomicLong();

    public long getTimestamp() {
      while (true) {
        long last = LAST.get();
        long next = Math.max(System.currentTimeMillis() << 18, last + 1);
        if (LAST.compareAndSet(last, next)) {
          return next;
        }
      }
    }
  }
}
