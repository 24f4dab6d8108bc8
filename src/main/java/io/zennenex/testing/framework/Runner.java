/*
 * Reads a semicolon-separated list of class names and a log path from the HBase configuration,
 * then loads each class reflectively as a Test and calls startup, run and teardown on it in turn.
 * Each outcome is kept in a TestResultInfo as success, failure or exception. After the loop the
 * results are counted and grouped by outcome. They are then written to the log path as one
 * summary: the elapsed time, the per-test reports or error messages, and the exception stack
 * traces last.
 */
package io.zennenex.testing.framework;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Runs each test class named in io.zennenex.tests, in order, and writes a summary to the file
 * named by io.zennenex.logpath.
 */
public class Runner {
  public final static Log LOG = LogFactory.getLog(Runner.class); 
  public static final String TESTNAMES = "io.zennenex.tests";
  public static final String LOGPATH = "io.zennenex.logpath";
  static {
    // Runs when Runner is loaded, before main, so the configuration created there also reads
    // hbase-test.xml, where the two keys above can be set.
    Configuration.addDefaultResource("hbase-test.xml");
  }
  
  /**
   * Outcome of one test: isSucc returned true, isSucc returned false, or something was thrown
   * while loading or running it.
   */
  enum TestResult {
    SUCC,
    FAIL,
    EXCEPTION
  }

  /**
   * Per-test record whose outcome starts as FAIL; main fills only one of report, errMsg or e,
   * matching the outcome it sets.
   */
  static class TestResultInfo {
    TestResult isSucc = TestResult.FAIL;
    String report = null;
    String errMsg = null;
    String name = null;
    Throwable e = null;
    
    public TestResultInfo(String name){
      this.name = name;
    }
    public void setIsSucc(TestResult isSucc) {
      this.isSucc = isSucc;
    }
    public void setReport(String report) {
      this.report = report;
    }
    public void setErrMsg(String msg) {
      this.errMsg = msg;
    }
    public void setException(Throwable e) {
      this.e = e;
    }
  }

  public static void main(String[] args) {
    Configuration conf = HBaseConfiguration.create();
    String logPath = conf.get(LOGPATH);
    String testNameStr = conf.get(TESTNAMES);
    // Both keys are required; System.exit stops the JVM, so no test runs when either is missing.
    if(testNameStr == null){
      System.err.println("Error, must define test names " + TESTNAMES + " in conf.");
      System.exit(-1);
    }else if(logPath == null){
      System.err.println("Error, must define log path " + LOGPATH + " in conf.");
      System.exit(-1);
    }
    
    // For example, "a.B;c.D" gives two tests, while a doubled separator gives an empty name, which
    // fails to load and is recorded as EXCEPTION.
    String[] tests = testNameStr.split(";");
    List<TestResultInfo> results = new ArrayList<TestResultInfo>(tests.length);
    long bt = System.currentTimeMillis();
    for (String test : tests) {

      TestResultInfo r = new TestResultInfo(test);
      // Anything thrown from loading through teardown, including errors and a class that does not
      // implement Test, lands in the catch below, and teardown is then skipped for that test.
      try {
        Test t = getTestInstance(test);
        LOG.info("***********************Run test: " + t.getClass()
            + "***********************");
        // Order matters: run follows startup, and isSucc and the report are read only after
        // teardown returns.
        t.startup();
        t.run();
        t.teardown();
        if (t.isSucc()) {
          r.setIsSucc(TestResult.SUCC);
          // generateReport is called twice, once for the stored result and once for the log line.
          r.setReport(t.generateReport());
          LOG.info("***********************Run test success: "
              + t.getClass() + "***********************"
              + t.generateReport());
        } else {
          r.setIsSucc(TestResult.FAIL);
          r.setErrMsg(t.generateErrorMsg());
          LOG.info("***********************Run test fail: "
              + t.getClass() + "***********************"
              + t.generateErrorMsg());
        }
        results.add(r);
      } catch (Throwable e) {
        r.setIsSucc(TestResult.EXCEPTION);
        r.setException(e);
        results.add(r);
      }
    }
    long et = System.currentTimeMillis();
    StringBuilder allResults = new StringBuilder();
    int succNum = 0;
    int failNum = 0;
    int exceptionNum = 0;
    allResults.append("Run all " + results.size() + " tests use time : "
        + (et - bt) + " ms." + '\n');
    // First pass counts each outcome so the three lists below can be sized exactly; the default
    // branch is never reached because every enum constant has a case.
    for (TestResultInfo ts : results) {
      switch (ts.isSucc) {
      case SUCC:
        succNum++;
        break;
      case FAIL:
        failNum++;
        break;
      case EXCEPTION:
        exceptionNum++;
        break;
      default:
      }
    }

    List<TestResultInfo> succs = new ArrayList<TestResultInfo>(succNum);
    List<TestResultInfo> fails = new ArrayList<TestResultInfo>(failNum);
    List<TestResultInfo> exceptions = new ArrayList<TestResultInfo>(
        exceptionNum);

    // Second pass splits the results by outcome, keeping run order within each group.
    for (TestResultInfo ts : results) {
      switch (ts.isSucc) {
      case SUCC:
        succs.add(ts);
        break;
      case FAIL:
        fails.add(ts);
        break;
      case EXCEPTION:
        exceptions.add(ts);
        break;
      default:
      }
    }
    
    allResults.append("========Succ test num : ").append(succNum).append("========").append('\n');
    for(TestResultInfo ts : succs){
      allResults.append("Test Name : ").append(ts.name).append('\n').append(ts.report).append('\n');
    }
    
    allResults.append("========Fail test num : ").append(failNum).append("========").append('\n');
    for(TestResultInfo ts : fails){
      allResults.append("Test Name : ").append(ts.name).append('\n').append(ts.errMsg).append('\n');
    }
    // Only the header for exceptions goes into the builder; their names and stack traces are
    // written straight to the file below.
    allResults.append("========Exception test num : ").append(exceptionNum).append("========").append('\n');
    
    File f = new File(logPath);
    FileOutputStream out;
    try {
      out = new FileOutputStream(f);
      PrintStream ps = new PrintStream(out);
      // Bytes.toBytes encodes the summary as UTF-8 before it is written.
      byte[] bytes = Bytes.toBytes(allResults.toString());
      ps.write(bytes);
      for(TestResultInfo ts : exceptions){
        bytes = Bytes.toBytes("Test Name : " + ts.name + '\n');
        ps.write(bytes);
        ts.e.printStackTrace(ps);
      }
      // Closing the PrintStream also closes the underlying FileOutputStream.
      ps.close();
    } catch (IOException e) {
      e.printStackTrace();
      System.err.println(allResults.toString());
    }
  }

  /**
   * Loads and initializes the named class with the thread's context class loader and casts a new
   * instance to Test; a missing class or one not implementing Test throws back to the catch in
   * main.
   */
  private static Test getTestInstance(String className)
      throws Exception {
    ClassLoader classLoader = Thread.currentThread()
        .getContextClassLoader();
    Class<?> clazz = Class.forName(className, true, classLoader);
    return (Test) newInstance(clazz);
  }
  
  /**
   * Empty parameter-type list, which selects the no-argument constructor.
   */
  private static final Class<?>[] EMPTY_ARRAY = new Class[]{};

  /**
   * Uses the declared no-argument constructor, made accessible so a private one works too; a class
   * without one throws NoSuchMethodException.
   */
  private static <T> T newInstance(Class<T> clazz) throws NoSuchMethodException, SecurityException, InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException{
    Constructor<T> constructor = clazz.getDeclaredConstructor(EMPTY_ARRAY);
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

}
