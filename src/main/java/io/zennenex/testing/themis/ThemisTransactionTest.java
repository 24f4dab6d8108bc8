/*
 * Runs 24 transfer workers, each moving value among 4 random rows per transaction, alongside a
 * SCAN worker that checks the table total stays at its starting value. After five minutes every
 * worker is told to quit. run() then polls once a second until all transfer workers have finished,
 * and only then appends their reports and a final total read through the scan worker's connection.
 */
package io.zennenex.testing.themis;

import io.zennenex.testing.framework.Test;

import java.util.ArrayList;
import java.util.List;

public class ThemisTransactionTest implements Test {

	private int numThreads ;
	private int maxRowsPerTrans ;
	private List<ThemisTestTable> jobList;
	private String reportMsg;
	private String errorMsg;
	private ThemisTestTable scanJob;
	
	public ThemisTransactionTest(){
		this.numThreads = 24;
		this.maxRowsPerTrans = 4;
	}

	@Override
	public void startup() throws Exception {
		System.out.println("Start Themis Transaction Test");

		jobList = new ArrayList<ThemisTestTable>(numThreads);
		for (int i = 0; i < numThreads; i++) {
			// The two-argument constructor sets overlap to false and the session to 0, so every
			// row is chosen at random rather than shared.
			jobList.add(new ThemisTestTable(ThemisTestTable.jobType.TRANSACTION,
					maxRowsPerTrans));
		}
		scanJob = new ThemisTestTable(ThemisTestTable.jobType.SCAN);
	}

	@Override
	public void teardown() throws Exception {
		System.out.println("Finish Themis Transaction Test");
	}

	@Override
	public void run() throws Exception {
		scanJob.start();
		long cur = System.currentTimeMillis();
		for (ThemisTestTable job : jobList) {
			job.start();
		}
		Thread.sleep(300000);
		
		for (ThemisTestTable job : jobList) {
			job.quit();
		}
		// Elapsed time is measured right after the quit signals are sent, before the workers have
		// actually stopped.
		cur = System.currentTimeMillis() - cur;
		scanJob.quit();
		reportMsg = "Themis Transaction Test" + "\n\tTotal Threads:\t"
				+ numThreads + "\n\tRows per Transaction:\t" + maxRowsPerTrans + "\n\tTotal used time:\t" + cur + "\n";
		while (true) {
			int onGoingJob = 0;
			for (ThemisTestTable job : jobList) {
				if (!job.isFinished()) {
					onGoingJob++;
				}
			}
			if (onGoingJob == 0) {
				for (ThemisTestTable job : jobList) {
					reportMsg += job.getReport();
				}
				reportMsg += "Total Sum after all the transaction have quited :"
						+ scanJob.scanTotal();
				break;
			} else {
				Thread.sleep(1000);
				System.out
						.println("Transaction Test main loop end ,wait for "
								+ onGoingJob
								+ " sub-threads to exit, and collect the result");
			}
		}
	}

	@Override
	public boolean isSucc() {
		return true;
	}

	@Override
	public String generateReport() {
		return reportMsg;
	}

	@Override
	public String generateErrorMsg() {
		return errorMsg;
	}

}
