package org.apache.hadoop.hbase.newdescriptor;

/**
 * Stand-in for the host's verify result: whether one part of a table descriptor agrees between
 * the master and the table's files, and what was found.
 */
public class UpdateVerifyResult {
  private boolean verifyResult;
  private String verifyDescription;

  public UpdateVerifyResult() {
  }

  public UpdateVerifyResult(boolean verifyResult, String verifyDescription) {
    this.verifyResult = verifyResult;
    this.verifyDescription = verifyDescription;
  }

  public boolean getVerifyResult() {
    return verifyResult;
  }

  public void setVerifyResult(boolean verifyResult) {
    this.verifyResult = verifyResult;
  }

  public String getVerifyDescription() {
    return verifyDescription;
  }

  public void setVerifyDescription(String verifyDescription) {
    this.verifyDescription = verifyDescription;
  }
}
