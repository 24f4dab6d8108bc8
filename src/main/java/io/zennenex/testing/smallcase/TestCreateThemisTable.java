/*
 * Creates a namespace and a table whose single family is flagged THEMIS_ENABLE, then writes 1000
 * rows through transactions on a separate connection. isSucc only reflects whether the table
 * exists after creation. It is set before the writes, so a failing write shows up as an exception
 * from run rather than as a false result. teardown closes the admin client but leaves the table
 * and namespace in place.
 */
package io.zennenex.testing.smallcase;

import io.zennenex.testing.framework.Test;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.transaction.Transaction;
import org.apache.hadoop.hbase.transaction.TransactionPut;
import org.apache.hadoop.hbase.util.Bytes;

public class TestCreateThemisTable implements Test {
	HBaseAdmin admin = null;
	Configuration conf = HBaseConfiguration.create();
	
  final String namespace = "TestThemisSpace" + System.currentTimeMillis();
  final String tableQualifier = "TestThemisTable" + System.currentTimeMillis();
  final byte[] family = Bytes.toBytes("f");
  final byte[] qualifier = Bytes.toBytes("c");
	TableName tableName = null;
	String report = null;
  boolean isSucc = false;
	
	@Override
	public void startup() throws Exception {
		
		admin = new HBaseAdmin(conf);
	}
	@Override
	public void run() throws Exception {
    NamespaceDescriptor ndesc = NamespaceDescriptor.create(namespace).build();
    admin.createNamespace(ndesc);
    tableName = TableName.valueOf(Bytes.toBytes(namespace),Bytes.toBytes(tableQualifier));
    HTableDescriptor desc = new HTableDescriptor(tableName);
    HColumnDescriptor f = new HColumnDescriptor(family);
    desc.addFamily(f);
    f.setValue("THEMIS_ENABLE","true");
    admin.createTable(desc);
    isSucc = admin.tableExists(tableName);
		// The transaction API takes an HConnection rather than the admin client; the connection is
		// closed after the loop.
		HConnection connection = HConnectionManager.createConnection(conf);
		// One transaction per row: rows key0..key999 get value0..value999 in f:c, and each commit
		// stands alone, so a failure partway leaves the earlier rows committed.
		for(int i = 0; i < 1000; ++i){
		  Transaction t = new Transaction(connection);
      Put p = new Put(Bytes.toBytes("key" + i));
      p.add(family, qualifier, Bytes.toBytes("value" +i));
			t.put(tableName.getName(), new TransactionPut(p));
      t.commit();		  
		}
		connection.close();
	  report = "create themis table succ.";
	}
	

	@Override
	public void teardown() throws Exception {
		
		admin.close();
	}

	@Override
	public boolean isSucc() {
		
		return isSucc;
	}

	@Override
	public String generateReport() {
		return report;
	}

	@Override
	public String generateErrorMsg() {
		return null;
	}

}
