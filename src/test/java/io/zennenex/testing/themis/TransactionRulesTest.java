package io.zennenex.testing.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.zennenex.testing.MiniCluster;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionGet;
import org.apache.hadoop.hbase.transaction.TransactionPut;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/** The snapshot isolation that the transactional cases rest on. */
public class TransactionRulesTest {
  static final byte[] TABLE = Bytes.toBytes("TransactionRules");
  static final byte[] F = Bytes.toBytes("f");
  static final byte[] Q = Bytes.toBytes("q");
  static HConnection connection;

  @BeforeClass
  public static void createTable() throws Exception {
    Configuration conf = MiniCluster.start();
    MiniCluster.createTable(Bytes.toString(TABLE), new HColumnDescriptor(F));
    connection = HConnectionManager.createConnection(conf);
  }

  private static void write(Transaction t, String row, String value) {
    t.put(TABLE, new TransactionPut(Bytes.toBytes(row)).add(F, Q, Bytes.toBytes(value)));
  }

  private static String read(Transaction t, String row) throws IOException {
    return Bytes.toString(t.get(TABLE, new TransactionGet(Bytes.toBytes(row)).addColumn(F, Q))
        .getValue(F, Q));
  }

  @Test
  public void laterCommitOfTheSameCellConflictsAndWritesNothing() throws Exception {
    Transaction first = new Transaction(connection);
    Transaction second = new Transaction(connection);
    write(first, "a", "first");
    write(second, "a", "second");
    write(second, "b", "second");
    first.commit();
    try {
      second.commit();
      fail("the second commit should conflict");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("conflict"));
    }
    Transaction after = new Transaction(connection);
    assertEquals("first", read(after, "a"));
    assertEquals(null, read(after, "b"));
  }

  @Test
  public void commitsAfterTheStartStayUnseen() throws Exception {
    Transaction setup = new Transaction(connection);
    write(setup, "c", "old");
    setup.commit();
    Transaction reader = new Transaction(connection);
    for (int i = 0; i < 3; i++) {
      Transaction writer = new Transaction(connection);
      write(writer, "c", "new" + i);
      write(writer, "d", "new" + i);
      writer.commit();
    }
    new HBaseAdmin(connection).flush(TABLE);
    assertEquals("old", read(reader, "c"));
    assertEquals(null, read(reader, "d"));
    assertEquals("new2", read(new Transaction(connection), "c"));
  }
}
