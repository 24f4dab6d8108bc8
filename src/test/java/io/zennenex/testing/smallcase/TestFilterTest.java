/*
 * Runs the TestFilter case through Runner and requires that it succeed.
 */
package io.zennenex.testing.smallcase;

import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import org.junit.Test;

public class TestFilterTest {

  @Test
  public void rangeAndInFiltersSucceed() throws Exception {
    String summary = MiniCluster.runCases(TestFilter.class.getName());
    assertTrue(summary, summary.contains("========Succ test num : 1========"));
  }
}
