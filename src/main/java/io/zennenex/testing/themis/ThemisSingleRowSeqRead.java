/*
 * Runs one sequential-read worker against the Themis test table for five minutes and builds a text
 * report. run() starts the worker, sleeps, signals it to quit, then adds up its failed commits and
 * appends the worker's own report line. getReport blocks until the worker has finished, so the
 * report is complete by the time run() returns.
 */
package io.zennenex.testing.themis;

import io.zennenex.testing.framework.Test;

import java.util.ArrayList;
import java.util.List;

public class ThemisSingleRowSeqRead implements Test{
	private ThemisTestTable table;
	private boolean isSucceed = false;
	private String report;
	private String errorMsg;
	/**
	 * Number of SEQREAD workers that run() creates; each worker opens its own HBase connection in
	 * its constructor.
	 */
	private int numThreads = 1;
	@Override
	public void startup() throws Exception {
		System.out.println("Start Themis Single Row Sequential Read Test");
		
	}

	@Override
	public void teardown() throws Exception {
		System.out.println("Finish Themis Single Row Sequential Read Test");
	}

	@Override
	public void run() throws Exception {
		int failedTrans = 0;
		List<ThemisTestTable> list = new ArrayList<ThemisTestTable>(numThreads);
		long pre = System.currentTimeMillis();
		for (int i = 0 ; i < numThreads ; i++){
			list.add(new ThemisTestTable(ThemisTestTable.jobType.SEQREAD,1));
		}
		for (ThemisTestTable job : list) {
			job.start();
		}
		// 300000 ms, which is five minutes of load before the quit signal.
		Thread.sleep(300000);
		for (ThemisTestTable job : list) {
			job.quit();
		}
		for (ThemisTestTable job : list) {
			failedTrans += job.getFailedCommit();		
		}
		long post = System.currentTimeMillis();
		report = "[ Single Sequential Read Test ]\n\t Total Runing Threads:\t" + numThreads +
				 "\n\t Failed Rows:\t" + failedTrans + 
				 "\n\t Used time:\t" + ( post - pre );
		for (ThemisTestTable job : list) {
			report += job.getReport();
		}
		
		isSucceed = true;
	}

	@Override
	public boolean isSucc() {
		return isSucceed;
	}

	@Override
	public String generateReport() {
		return report ;
	}

	@Override
	public String generateErrorMsg() {
		return errorMsg ;
	}

	

}
