/*
 * Drives ThemisTestTable jobs for a few seconds each on the shared cluster. The first test runs
 * each read and write job type in turn and requires that at least one transaction completed and
 * none failed. The second test starts nine transfer jobs at once and checks each job's report for
 * consistency. It also checks that a scan total taken before the transfers matches one taken after
 * them.
 */
package io.zennenex.testing.themis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The transactional jobs of the themis.* cases, driven for a few seconds each. */
public class ThemisTestTableTest {

  @Test
  public void readAndWriteJobsCommit() throws Exception {
    MiniCluster.start();
    ThemisTestTable.jobType[] types = { ThemisTestTable.jobType.SEQREAD,
        ThemisTestTable.jobType.RANDREAD, ThemisTestTable.jobType.SEQWRITE,
        ThemisTestTable.jobType.RANDWRITE };
    for (ThemisTestTable.jobType type : types) {
      ThemisTestTable job = new ThemisTestTable(type, 4);
      job.start();
      Thread.sleep(2000);
      job.quit();
      String report = job.getReport();
      // The spaces around the number keep the check from matching a count such as 10.
      assertTrue(report, report.contains(" Failed Transaction: 0 "));
      // This fails only when the report shows exactly zero transactions.
      assertTrue(report, !report.contains("Total Transaction: 0 "));
    }
  }

  @Test
  public void transfersKeepTheTotal() throws Exception {
    MiniCluster.start();
    List<ThemisTestTable> jobs = new ArrayList<ThemisTestTable>();
    for (int i = 0; i < 8; i++) {
      // Eight jobs built with the four-argument constructor, each given its index i, plus one more
      // job built with the two-argument constructor below.
      jobs.add(new ThemisTestTable(ThemisTestTable.jobType.TRANSACTION, 4, true, i));
    }
    jobs.add(new ThemisTestTable(ThemisTestTable.jobType.TRANSACTION, 2));
    ThemisTestTable scan = new ThemisTestTable(ThemisTestTable.jobType.SCAN);
    // The total is read before any job starts, so it is the baseline the transfers must preserve.
    long before = scan.scanTotal();
    for (ThemisTestTable job : jobs) {
      job.start();
    }
    Thread.sleep(4000);
    for (ThemisTestTable job : jobs) {
      job.quit();
    }
    int commits = 0;
    for (ThemisTestTable job : jobs) {
      String report = job.getReport();
      long n = MiniCluster.sum(report, "Total Transaction: ");
      // Each report states its figures once, so each sum is just that figure. Total Rows must
      // equal the transaction count times the rows per transaction.
      assertEquals(report, n * MiniCluster.sum(report, "Rows Per Transaction: "),
          MiniCluster.sum(report, "Total Rows: "));
      commits += n;
    }
    assertTrue(commits > 0);
    // An unchanged total shows that the concurrent transfers moved amounts between rows without
    // creating or losing any.
    assertEquals(before, scan.scanTotal());
  }
}
