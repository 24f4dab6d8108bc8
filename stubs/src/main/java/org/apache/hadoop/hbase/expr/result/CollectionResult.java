package org.apache.hadoop.hbase.expr.result;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host's collection result: a value matches when any member matches it. */
public class CollectionResult implements Result {
  private static final long serialVersionUID = 1L;
  private final ArrayList<Result> members;

  private CollectionResult(Collection<Result> members) {
    this.members = new ArrayList<Result>(members);
  }

  public static CollectionResult getInstance(Collection<Result> members) {
    return new CollectionResult(members);
  }

  public boolean matches(byte[] value) {
    for (Result r : members) {
      if (r.matches(value)) {
        return true;
      }
    }
    return false;
  }
}
