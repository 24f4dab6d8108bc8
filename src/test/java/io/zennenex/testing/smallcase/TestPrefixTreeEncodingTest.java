/*
 * Runs the TestPrefixTreeEncoding case through Runner and requires that it succeed and that its
 * summary report a reversed scan time.
 */
package io.zennenex.testing.smallcase;

import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import org.junit.Test;

public class TestPrefixTreeEncodingTest {

  @Test
  public void prefixTreeAndSnappyCaseSucceeds() throws Exception {
    String summary = MiniCluster.runCases(TestPrefixTreeEncoding.class.getName());
    assertTrue(summary, summary.contains("========Succ test num : 1========"));
    assertTrue(summary, summary.contains(" Reversed scan time "));
  }
}
