/*
 * Drives Runner through MiniCluster.runCases, which writes an hbase-test.xml that names the cases
 * and the summary path, and then reads the summary. The tests check that the summary splits cases
 * into Succ, Fail and Exception sections. The last test starts Runner in a child JVM with no test
 * names configured, so Runner can stop there without ending the test JVM.
 */
package io.zennenex.testing.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.zennenex.testing.MiniCluster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class RunnerTest {

  /** A case that runs through and reports failure. */
  public static class Failing implements io.zennenex.testing.framework.Test {
    public void startup() {}
    public void teardown() {}
    public void run() {}
    public boolean isSucc() { return false; }
    public String generateReport() { return null; }
    public String generateErrorMsg() { return "failed on purpose"; }
  }

  @Test
  public void plainCasesSucceed() throws Exception {
    String p = "io.zennenex.testing.smallcase.";
    // Case names are separated by semicolons. The TestInsert case is the one that prints the
    // insert count checked below.
    String summary = MiniCluster.runCases(p + "TestCreateTable;" + p + "TestInsert;" + p
        + "TestScan;" + p + "TestReversedScan");
    assertTrue(summary, summary.contains("========Succ test num : 4========"));
    assertTrue(summary, summary.contains("insert num : 100000"));
  }

  @Test
  public void failuresAndExceptionsHaveTheirSections() throws Exception {
    // A class name that cannot be loaded goes to the Exception section with its
    // ClassNotFoundException, not to the Fail section.
    String summary = MiniCluster.runCases(Failing.class.getName() + ";no.such.Case");
    assertTrue(summary, summary.contains("========Succ test num : 0========"));
    assertTrue(summary, summary.contains("========Fail test num : 1========\nTest Name : "
        + Failing.class.getName() + "\nfailed on purpose\n"));
    assertTrue(summary, summary.contains("========Exception test num : 1========\n"
        + "Test Name : no.such.Case\njava.lang.ClassNotFoundException: no.such.Case"));
  }

  @Test
  public void missingTestNamesStopsBeforeAnyTest() throws Exception {
    // The temporary directory comes first on the child's classpath, so its hbase-test.xml, which
    // sets only the log path, is found before the one runCases wrote under the test classes.
    File dir = Files.createTempDirectory("runner").toFile();
    File summary = new File(dir, "summary.log");
    Files.write(new File(dir, "hbase-test.xml").toPath(), ("<configuration><property><name>"
        + Runner.LOGPATH + "</name><value>" + summary + "</value></property></configuration>")
        .getBytes(StandardCharsets.UTF_8));
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        dir + File.pathSeparator + System.getProperty("java.class.path"), Runner.class.getName())
        .redirectErrorStream(true).start();
    // Reading the child's whole output before waitFor keeps the child from blocking on a full
    // output pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(255, p.waitFor());
    assertTrue(out, out.contains("Error, must define test names io.zennenex.tests in conf."));
    // The summary file must not exist, which shows that Runner stopped before running or logging
    // any case.
    assertTrue(!summary.exists());
  }
}
