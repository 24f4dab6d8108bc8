/*
 * Thrift Calculator handler whose calls print to standard output; add() stalls before answering.
 */
package io.zennenex.testing.thrift;

import io.zennenex.testing.thrift.generated.Calculator;

public class CalculatorHandler implements Calculator.Iface {

  @Override
  public void ping() {
    System.out.println("ping()");
  }

  @Override
  public int add(int n1, int n2) {
    // Nineteen one-second sleeps make add() take about 19 seconds; interruptions are printed and
    // ignored.
    for (int i = 1; i < 20; i++)
    {
      System.out.println("add(" + n1 + "," + n2 + ")");
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    return n1 + n2;
  }
  
  public void zip(){
    System.out.println("zip()");
  }

}
