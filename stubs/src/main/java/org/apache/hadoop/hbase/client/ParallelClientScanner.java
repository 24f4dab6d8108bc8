package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.util.Pair;

/**
 * Stand-in for the host's parallel client scanner: reads each range of a ParallelScan with its
 * own scanner on the pool, and hands out every row of them once, in no fixed order.
 */
public class ParallelClientScanner {
  /** Put in the queue by a range's task when it ends, the failure it met or null. */
  private static class End {
    final IOException failure;

    End(IOException failure) {
      this.failure = failure;
    }
  }

  private final BlockingQueue<Object> queue = new ArrayBlockingQueue<Object>(1000);
  private final List<Future<?>> tasks = new ArrayList<Future<?>>();
  private int running;

  public ParallelClientScanner(Configuration conf, Scan scan, TableName tableName,
      final HConnection connection, ExecutorService pool) throws IOException {
    final TableName table = tableName;
    for (Pair<byte[], byte[]> range : ((ParallelScan) scan).getParallelScanRanges()) {
      final Scan s = new Scan(scan);
      s.setStartRow(range.getFirst());
      s.setStopRow(range.getSecond());
      running++;
      tasks.add(pool.submit(new Runnable() {
        public void run() {
          IOException failure = null;
          try {
            HTableInterface t = connection.getTable(table);
            try {
              ResultScanner scanner = t.getScanner(s);
              Result r;
              while ((r = scanner.next()) != null) {
                queue.put(r);
              }
              scanner.close();
            } finally {
              t.close();
            }
          } catch (IOException e) {
            failure = e;
          } catch (InterruptedException e) {
            return;
          }
          try {
            queue.put(new End(failure));
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      }));
    }
  }

  /** The next row of any range, or null once every range is read. */
  public Result next() throws IOException, InterruptedException {
    while (running > 0) {
      Object o = queue.take();
      if (o instanceof Result) {
        return (Result) o;
      }
      running--;
      if (((End) o).failure != null) {
        close();
        throw ((End) o).failure;
      }
    }
    return null;
  }

  public void close() {
    for (Future<?> f : tasks) {
      f.cancel(true);
    }
    running = 0;
  }
}
