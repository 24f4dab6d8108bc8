package io.zennenex.testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.zennenex.testing.framework.Runner;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/**
 * One in-process cluster per test JVM, as HBase's standalone mode starts it: ZooKeeper and a
 * LocalHBaseCluster, configured by src/test/resources/hbase-site.xml. It stops when the JVM exits.
 */
public class MiniCluster {
  private static Configuration conf;

  public static synchronized Configuration start() throws Exception {
    if (conf != null) {
      return conf;
    }
    Configuration c = HBaseConfiguration.create();
    FileUtil.fullyDelete(new File(System.getProperty("user.dir"), "target/test-hbase"));
    final MiniZooKeeperCluster zk = new MiniZooKeeperCluster(c);
    zk.setDefaultClientPort(c.getInt(HConstants.ZOOKEEPER_CLIENT_PORT, 21818));
    zk.startup(new File(c.get(HConstants.ZOOKEEPER_DATA_DIR)));
    final LocalHBaseCluster cluster = new LocalHBaseCluster(c, 1, 1);
    cluster.startup();
    while (cluster.getActiveMaster() == null || !cluster.getActiveMaster().isInitialized()) {
      Thread.sleep(200);
    }
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        try {
          cluster.shutdown();
          cluster.join();
          zk.shutdown();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    conf = c;
    return conf;
  }

  /**
   * Runs Runner.main with the given io.zennenex.tests, through an hbase-test.xml written where it
   * comes first on the test classpath, and returns the summary it writes.
   */
  public static String runCases(String tests) throws Exception {
    start();
    File summary = File.createTempFile("summary", ".log");
    File xml = new File(MiniCluster.class.getResource("/").toURI().getPath(), "hbase-test.xml");
    String body = "<configuration><property><name>" + Runner.TESTNAMES + "</name><value>" + tests
        + "</value></property><property><name>" + Runner.LOGPATH + "</name><value>"
        + summary.getPath() + "</value></property></configuration>";
    Files.write(xml.toPath(), body.getBytes(StandardCharsets.UTF_8));
    Runner.main(new String[0]);
    return new String(Files.readAllBytes(summary.toPath()), StandardCharsets.UTF_8);
  }

  /** Creates a table of one family on the test cluster, split at the given keys. */
  public static void createTable(String name, HColumnDescriptor family, byte[]... splits)
      throws Exception {
    HBaseAdmin admin = new HBaseAdmin(start());
    HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
    desc.addFamily(family);
    admin.createTable(desc, splits.length == 0 ? null : splits);
    admin.close();
  }

  public interface Main {
    void run() throws Exception;
  }

  /** Runs a tool's main and returns what it printed to standard output and error. */
  public static String outputOf(Main main) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream both = new PrintStream(bytes, true, "UTF-8");
    System.setOut(both);
    System.setErr(both);
    try {
      main.run();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return bytes.toString("UTF-8");
  }

  /** The sum of the numbers that follow each occurrence of label in a tool's output. */
  public static long sum(String out, String label) {
    Matcher m = Pattern.compile(label + "(\\d+)").matcher(out);
    long total = 0;
    while (m.find()) {
      total += Long.parseLong(m.group(1));
    }
    return total;
  }
}
