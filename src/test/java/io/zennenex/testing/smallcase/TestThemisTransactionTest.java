/*
 * Runs the case that creates the Themis table and then the transfer case through Runner. Both must
 * succeed, and the summary must report equal funds.
 */
package io.zennenex.testing.smallcase;

import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import org.junit.Test;

public class TestThemisTransactionTest {

  @Test
  public void themisTableAndTransfersSucceed() throws Exception {
    // The create-table case is listed first.
    String summary = MiniCluster.runCases(TestCreateThemisTable.class.getName() + ";"
        + TestThemisTransaction.class.getName());
    assertTrue(summary, summary.contains("========Succ test num : 2========"));
    assertTrue(summary, summary.contains("\nfunds equal\n"));
  }
}
