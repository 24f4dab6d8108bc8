/*
 * Measures single-row transactional reads. 24 ThemisTestTable RANDREAD jobs are given one row per
 * transaction and run for five minutes before being told to quit. Their failed counts and reports
 * are then gathered into one summary.
 */
package io.zennenex.testing.themis;

import io.zennenex.testing.framework.Test;

import java.util.ArrayList;
import java.util.List;

public class ThemisSingleRowRandRead implements Test {

	private ThemisTestTable table;
	private boolean isSucceed = true;
	private String report;
	private String errorMsg;
	
	private int numThreads = 24;

	@Override
	public void startup() throws Exception {
		System.out.println("Start Themis Single Row Random Read Test");
	}

	@Override
	public void teardown() throws Exception {
		System.out.println("Finish Themis Single Row Random Read Test");

	}

	@Override
	public void run() throws Exception {
		int failedTrans = 0;

		List<ThemisTestTable> list = new ArrayList<ThemisTestTable>(numThreads);
		// Taken before construction, so Used time, in milliseconds, includes building the jobs.
		long pre = System.currentTimeMillis();
		for (int i = 0; i < numThreads; ++i) {
			// Passing a row count of 1 is the only difference in job setup from the multi-row read
			// test.
			list.add(new ThemisTestTable(ThemisTestTable.jobType.RANDREAD, 1));
		}
		for (ThemisTestTable job : list) {
			job.start();
		}
		// wait for 5 minutes
		Thread.sleep(300000);
		for (ThemisTestTable job : list) {
			job.quit();
		}
		for (ThemisTestTable job : list) {
			// The per-job counts from getFailedCommit are summed and printed as Failed Rows.
			failedTrans += job.getFailedCommit();
		}

		long post = System.currentTimeMillis();

		report = "[ Single Row Random Read Test ]\n"
				+ "\t Total Runing Threads:\t" + numThreads + "\n"
				+ "\t Failed Rows:\t" + failedTrans + "\n"
				+ "\t Used time:\t" + (post - pre);
		for (ThemisTestTable job : list) {
			report += job.getReport();
		}

	}

	@Override
	public boolean isSucc() {
		return isSucceed;
	}

	@Override
	public String generateReport() {
		return report;
	}

	@Override
	public String generateErrorMsg() {
		return errorMsg;
	}
}
