/*
 * Prints throughput once a second. run reads the shared counter and prints its increase since the
 * previous sample. It stops after countDown has been called threadNums times.
 */
package io.zennenex.testing.themis;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public class CountTPs extends Thread {
	private CountDownLatch latch;
	private AtomicLong count;

	

	public CountTPs(int threadNums,AtomicLong cnt) {
		this.latch = new CountDownLatch(threadNums);
		this.count = cnt;
	}

	public void countDown() {
		latch.countDown();
	}

	@Override
	public void run() {
		// Starting from zero makes the first line printed the full count so far rather than a
		// one-second delta.
		long preCount = 0;
		while (latch.getCount() != 0) {
			long currentCount = count.get();
			System.err.println("TPS: " + (currentCount - preCount));
			preCount = currentCount;
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
}
