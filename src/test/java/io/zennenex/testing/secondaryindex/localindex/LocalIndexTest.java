/*
 * Runs the local index case, then the global and local index rebuild cases, through Runner by way
 * of MiniCluster.runCases. Each test passes only if the summary reports every named case in the
 * Succ section.
 */
package io.zennenex.testing.secondaryindex.localindex;

import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import org.junit.Test;

public class LocalIndexTest {

  @Test
  public void indexEntriesFollowTheirRowsThroughASplit() throws Exception {
    String summary = MiniCluster.runCases(TestLocalIndexLegal.class.getName());
    assertTrue(summary, summary.contains("========Succ test num : 1========"));
  }

  @Test
  public void rebuildsFillGlobalAndLocalIndexes() throws Exception {
    // Two case names separated by a semicolon, so both must succeed for the count to reach 2.
    String summary = MiniCluster.runCases("io.zennenex.testing.smallcase.TestRebuildGlobalIndex;"
        + "io.zennenex.testing.smallcase.TestRebuildLocalIndex");
    assertTrue(summary, summary.contains("========Succ test num : 2========"));
  }
}
