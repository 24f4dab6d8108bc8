/*
 * Lifecycle Runner calls: startup, run, teardown; isSucc then picks report or error.
 */
package io.zennenex.testing.framework;

public interface Test {
  
  void startup() throws Exception;
  void teardown() throws Exception;
  void run() throws Exception;
  boolean isSucc();
  String generateReport();
  String generateErrorMsg();

}
