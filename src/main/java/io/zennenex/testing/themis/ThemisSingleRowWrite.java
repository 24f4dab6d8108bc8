/*
 * Drives 24 concurrent workers that each write random values into random rows of the Themis test
 * table, one row per transaction, for five minutes. It then reports the thread count, failed
 * commits, elapsed time and each worker's own line. getReport waits for each worker to finish, so
 * the report is complete once run() returns.
 */
package io.zennenex.testing.themis;

import io.zennenex.testing.framework.Test;

import java.util.ArrayList;
import java.util.List;

public class ThemisSingleRowWrite implements Test {
	/**
	 * Starts as true, and run() never changes it, so isSucc reports success even when commits
	 * failed.
	 */
	private boolean isSucceed = true;
	private String report;
	private String errorMsg;
	private int numThreads = 24;

	@Override
	public void startup() throws Exception {
		System.out.println("Start Themis Single Row Random Write Test");
	}

	@Override
	public void teardown() throws Exception {
		System.out.println("Finish Themis Single Row Random Write Test");
	}

	@Override
	public void run() throws Exception {
		int failedTrans = 0;
		List<ThemisTestTable> list = new ArrayList<ThemisTestTable>(numThreads);
		long pre = System.currentTimeMillis();
		for (int i = 0 ; i < numThreads ; i++){
			list.add(new ThemisTestTable(ThemisTestTable.jobType.RANDWRITE,1));
		}
		for (ThemisTestTable job : list) {
			job.start();
		}
		Thread.sleep(300000);
		for (ThemisTestTable job : list) {
			job.quit();
		}
		for (ThemisTestTable job : list) {
			failedTrans += job.getFailedCommit();		
		}
		long post = System.currentTimeMillis();
		report = "[ Single Row Random Write Test ]\n\t Total Runing Threads:\t" + numThreads +
				 "\n\t Failed Rows:\t" + failedTrans + 
				 "\n\t Used time:\t" + ( post - pre )+"\n";
		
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
