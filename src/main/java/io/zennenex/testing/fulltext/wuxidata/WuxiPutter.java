/*
 * Loads each entry of a directory into an HBase table in parallel, with main handing each file to
 * a PutterThread on a fixed pool of 24 threads. Each task reads its file line by line, turns every
 * line into a RecordEntity and then a Put, and buffers the puts before flushing them at the end.
 * Tasks share the configuration and table name set up by main. Each adds its record count to one
 * atomic counter, which main prints after shutting the pool down and waiting for it.
 */
package io.zennenex.testing.fulltext.wuxidata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;

/**
 * 将数据目录下的每个文件交给线程池中的一个任务，逐行解析后写入HBase表。
 */

public class WuxiPutter 
{
	/**
	 * Number of directory entries; it is set before any task is submitted, and tasks read it only
	 * for their log lines.
	 */
	public static int FILE_QUANTITIES = 0;
	/**
	 * Shared total of records put; each task adds its own count once, when it ends.
	 */
	public static AtomicInteger counter = new AtomicInteger(0);
	public static final int THREAD_QUANTITY = 24;
	public static ExecutorService pool = null;
	/**
	 * Created in main before the pool starts, then read by every task to open its table.
	 */
	public static Configuration conf = null;
	
	/**
	 * Prefix holding the current time in the default short date-time format.
	 */
	public static String currentTime(){
		return "[" + DateFormat.getInstance().format(new Date(System.currentTimeMillis())) + "] ";
	}
	
	public static void main( String[] args ) throws IOException{
		if (args.length != 2) {
            System.err
                    .println("Usage : tableName dataDir");
            return ;
        }
		
		String tableName = args[0];
		String dataDir = args[1];
		
		conf = HBaseConfiguration.create();

		try{
			/**
			 * 创建固定大小的线程池
			 */
			pool = Executors.newFixedThreadPool(THREAD_QUANTITY);
			System.out.println(currentTime() + "Start at " + currentTime());
			
			/**
			 * 列出数据目录下的所有文件
			 */
			File dir = new File(dataDir);
			// If dataDir is not a readable directory, listFiles returns null. The
			// NullPointerException is then caught below, and the pool is shut down with no task.
			File[] files = dir.listFiles();
			FILE_QUANTITIES = files.length;
			for(int i = 0; i < FILE_QUANTITIES; i++) {
				/**
				 * 启动一个线程，编号从1开始，索引从0开始
				 */
				pool.execute(new PutterThread(tableName, files[i], (i+1),i));
			}
		}catch (Exception e) {
			e.printStackTrace(); 
		} finally {
			// Shutdown lets the tasks already submitted finish but accepts no more; it runs even
			// when listing the directory failed.
			pool.shutdown();
		}
		
		/**
		 * 等待结束
		 */
		try {
			// Waits at most three hours; the return value is not checked, so tasks still running
			// then are left out of the total printed below.
			pool.awaitTermination(3, TimeUnit.HOURS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		System.out.println(currentTime() + " =====Committed " + counter + " records.");
		
		System.out.println(currentTime() + "End at " + currentTime());
	}
	
	
	/**
	 * 内部类：用来构造工作的线程！
	 */
	static class PutterThread implements Runnable {
		
		private File file;
		/**
		 * Zero-based file position rather than a pool thread number; fileIndex is the same
		 * position plus one.
		 */
		private int threadIndex;
		private int fileIndex;
		private String tableName;
		
		public PutterThread(String tableName, File file,int fileIndex,int threadIndex) {
			this.tableName = tableName;
			this.file = file;
			this.fileIndex = fileIndex;
			this.threadIndex = threadIndex;
		}
		
		@Override
		public void run() {
			System.out.println(WuxiPutter.currentTime() + " =====Starting Thread: " + threadIndex + ", Handling file No." + fileIndex + " / " + FILE_QUANTITIES + ", File Path: " + file.getAbsolutePath() + " =====");
			BufferedReader br = null;
			int count = 0;
			
			try {
				br = new BufferedReader(new FileReader(file));
				/**
				 * 初始化表!
				 */
				HTable table = new HTable(conf, tableName);
				// With auto-flush off, put only buffers on the client, and rows are sent when the
				// buffer fills or on flushCommits.
				table.setAutoFlush(false);
				String s;
				while((s = br.readLine()) != null){
					// A malformed line throws a runtime exception; it is printed and the line skipped.
					RecordEntity record;
					try {
						record = new RecordEntity(s);
					} catch (RuntimeException ex) {
						ex.printStackTrace();
						continue;
					}
					Put put = record.convertToPut();
					table.put(put);
					// Counts puts handed to the table, not rows the server has confirmed.
					count++;
				}
				// Sends whatever is still buffered; if an IOException occurs earlier in the loop,
				// this flush and the close are skipped.
				table.flushCommits();
				table.close();
        	} catch(FileNotFoundException e) {
            	e.printStackTrace();
        	} catch(IOException e) {
            	e.printStackTrace();
        	}finally{
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			/**
			 * 动态增加计数，每个线程结束的时候，直接计入增加动态控制器！
			 */
			counter.addAndGet(count);
			
			System.out.println(WuxiPutter.currentTime() + " =====Committed " + count + " records.");
			System.out.println(WuxiPutter.currentTime() + " =====Ending Thread: " + threadIndex + ", Handling file No." + fileIndex + " / " + FILE_QUANTITIES + ", File Path: " + file.getAbsolutePath() + " is Done! =====");
		}
		
	}
}
