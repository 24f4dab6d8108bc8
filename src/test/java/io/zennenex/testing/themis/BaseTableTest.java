package io.zennenex.testing.themis;

import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import org.junit.Test;

/** The plain read and write jobs, driven for a few seconds instead of their fixed minutes. */
public class BaseTableTest {

  @Test
  public void eachJobTypeRunsAndReports() throws Exception {
    MiniCluster.start();
    String[] reports = { "[ Sequetial Read ]", "[ Random Read ]", "[ Random Write ]" };
    BaseTable.JobType[] types = BaseTable.JobType.values();
    for (int i = 0; i < types.length; i++) {
      BaseTable job = new BaseTable(types[i]);
      job.start();
      Thread.sleep(2000);
      job.quit();
      assertTrue(job.jobSucceed());
      String report = job.getReport();
      assertTrue(report, report.startsWith(reports[i]));
      assertTrue(report, !report.contains("rows: 0\n"));
    }
  }
}
