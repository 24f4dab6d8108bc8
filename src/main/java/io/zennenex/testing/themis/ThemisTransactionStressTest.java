/*
 * Stress-tests Themis transactions under simulated client crashes. Twenty-four transfer workers in
 * overlapping sessions run for twenty minutes, while a killer thread stops a random worker with
 * Thread.stop and starts a replacement in its slot every five seconds. A SCAN worker keeps
 * checking that the table total matches its starting value. Afterwards the workers are told to
 * quit, run() waits until each one has finished, and then it appends their reports and a final
 * table total.
 */
package io.zennenex.testing.themis;

import io.zennenex.testing.framework.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ThemisTransactionStressTest implements Test {
	private int numThreads;
	private int maxRowsPerTrans;
	private List<ThemisTestTable> jobList;
	private ThemisTestTable scanJob;
	/**
	 * Holds a duration of 1,800,000 ms until run() adds the current time, which turns it into the
	 * killer's deadline. It is volatile because the killer polls it and the main thread later sets
	 * it to 0.
	 */
	private volatile long testExpireTime;
	private int abortThreads;
	private String reportMsg;
	private String errorMsg;
	private String exceptionMsg;

	public ThemisTransactionStressTest() {
		this.numThreads = 24;
		this.maxRowsPerTrans = 4;
		this.testExpireTime = 1800000;
		this.abortThreads = 0;
	}

	@Override
	public void startup() throws Exception {
		jobList = new ArrayList<ThemisTestTable>(numThreads);
		for (int i = 0; i < numThreads; i++) {
			jobList.add(new ThemisTestTable(
					ThemisTestTable.jobType.TRANSACTION, maxRowsPerTrans, true,
					i));
		}
		scanJob = new ThemisTestTable(ThemisTestTable.jobType.SCAN);
		System.out
				.println("Start Themis Trasaction Stress Test , this test will simulate client failure");
	}

	@Override
	public void teardown() throws Exception {
		System.out
				.println("Finish Themis Trasaction Stress Test , this test will simulate client failure");
	}

	@Override
	public void run() throws Exception {
		testExpireTime += System.currentTimeMillis();
		Thread t = new Thread() {
			@Override
			public void run() {
				while (testExpireTime > System.currentTimeMillis()) {
					Random rand = new Random(System.currentTimeMillis());
					// A Random seeded from the clock picks the slot on each pass. stop() ends that
					// worker wherever it is, even inside a transaction, to mimic a failing client.
					int i = rand.nextInt(numThreads);
					ThemisTestTable job = jobList.get(i);
					job.stop();
					abortThreads++;
					try {
						jobList.set(
								i,
								new ThemisTestTable(
										ThemisTestTable.jobType.TRANSACTION,
										maxRowsPerTrans, true, i));
						jobList.get(i).start();
						sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		};
		long before = System.currentTimeMillis();
		for (ThemisTestTable job : jobList) {
			job.start();
		}
		scanJob.start();
		t.start();
		// Twenty minutes of load is shorter than the thirty-minute deadline, so the killer ends
		// because of the reset below, not because the deadline expires.
		Thread.sleep(1200000);
		scanJob.quit();
		// Ending the deadline lets the killer finish starting its last replacement; the join also
		// makes its abortThreads count visible here.
		testExpireTime = 0;
		t.join();
		for (ThemisTestTable job : jobList) {
			job.quit();
		}
		long after = System.currentTimeMillis();
		reportMsg = "Themis Transaction Test" + "\n\tTotal Threads:\t"
				+ numThreads + "\n\tAborted Threads:\t" + abortThreads
				+ "\n\tRows per Transaction:\t" + maxRowsPerTrans
				+ "\n\tTotal used time:\t" + (after - before) + "\n";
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
				System.out
						.println("Transaction Stress Test main loop end ,wait for "
								+ onGoingJob
								+ " sub-threads to exit, and collect the result");
				Thread.sleep(1000);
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
