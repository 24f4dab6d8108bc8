/*
 * Runs a timed random-write load without transactions. 24 BaseTable WRITE jobs are built, started
 * together, allowed to write for 60 seconds and told to quit. Their success flags and per-thread
 * reports are then merged into a single summary.
 */
package io.zennenex.testing.themis;

import io.zennenex.testing.framework.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BaseWrite implements Test {
	private String report = null;
	private String errorMsg = "";
	Random rand;

	private int readRows;
	private int numThreads = 24;
	private List<BaseTable> jobList = new ArrayList<BaseTable>(numThreads);

	public BaseWrite() {
		for (int i = 0; i < numThreads; ++i) {
			try {
				// A job whose constructor throws is not added, so the run uses only the jobs that
				// built. Each construction also checks or creates the shared table.
				jobList.add(new BaseTable(BaseTable.JobType.WRITE));
			} catch (IOException e) {
				errorMsg += "Failed to Create BaseTable";
				e.printStackTrace();
			}
		}
	}

	@Override
	public void startup() throws Exception {
		System.out.println("Start Write Test Without Transaction");
	}

	@Override
	public void teardown() throws Exception {
		System.out.println("Finish Write Test Without Transaction");
	}

	@Override
	public void run() throws IOException {
		long before = System.currentTimeMillis();
		for (BaseTable job : jobList) {
			job.start();
		}

		try {
			Thread.sleep(60000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		for (BaseTable job : jobList) {
			job.quit();
		}

		long after = System.currentTimeMillis();

		int failedThreads = 0;
		for (BaseTable job : jobList) {
			// Waits on each job in turn, since jobSucceed returns only after that thread has
			// finished.
			failedThreads += (job.jobSucceed() ? 0 : 1);
		}
		report = "Base Write:\n" + "Threads:\t" + jobList.size() + "\n"
				+ "Time Spended (seconds):\t" + (after - before) + "\n"
				+ "Failed Threads:\t" + failedThreads + "\n";
		for (BaseTable job : jobList) {
			report += job.getReport();
		}
	}

	@Override
	public boolean isSucc() {
		// Always returns true, so thread failures appear only as the Failed Threads count in the
		// report.
		return true;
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
