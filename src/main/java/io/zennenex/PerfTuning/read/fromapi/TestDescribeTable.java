/*
 * Round-trips a table descriptor manager through JSON with Jackson. It builds one for the table
 * named by the first argument, prints the JSON, and reads it back into a new instance. It then
 * prints the result and description of each non-null verify result taken from that copy.
 */
package io.zennenex.PerfTuning.read.fromapi;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.newdescriptor.TableDescriptorManager;
import org.apache.hadoop.hbase.newdescriptor.UpdateVerifyResult;
import org.codehaus.jackson.map.ObjectMapper;

public class TestDescribeTable {
	public static void main(String[] args) throws IOException {
		String tableName = args[0];

		TableDescriptorManager manager = new TableDescriptorManager(
				TableName.valueOf(tableName), HBaseConfiguration.create());

		ObjectMapper mapper = new ObjectMapper();
		// The default ObjectMapper serializes through the object's bean getters, so the printed
		// JSON holds only the properties the class exposes.
		String json = mapper.writeValueAsString(manager);
		System.err.println(json);
		TableDescriptorManager m1 = mapper.readValue(
				json, TableDescriptorManager.class);
		List<UpdateVerifyResult> results = m1.getVerifyResults();
		for (UpdateVerifyResult r : results) {
			if (r != null)
				System.err.println(r.getVerifyResult() + " "
						+ r.getVerifyDescription());
		}
	}
}
