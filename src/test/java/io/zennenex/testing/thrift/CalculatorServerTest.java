/*
 * Starts CalculatorServer on a free local port in a background thread and connects with retries
 * until it listens. It then calls ping and add(2, 3) over Thrift's binary protocol.
 */
package io.zennenex.testing.thrift;

import static org.junit.Assert.assertEquals;

import io.zennenex.testing.thrift.generated.Calculator;

import java.net.ServerSocket;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.Test;

public class CalculatorServerTest {

  @Test
  public void clientReachesTheHandler() throws Exception {
    // Port 0 lets the OS pick a free port; the socket is closed so the server can bind that
    // number.
    ServerSocket free = new ServerSocket(0);
    final String port = String.valueOf(free.getLocalPort());
    free.close();
    Thread server = new Thread() {
      public void run() {
        try {
          CalculatorServer.main(new String[] { port });
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    };
    // A daemon thread does not keep the JVM alive after the test ends.
    server.setDaemon(true);
    server.start();
    TSocket socket = new TSocket("localhost", Integer.parseInt(port));
    // Retries every 100 ms while the server starts; the failure at i == 50, the 51st attempt, is
    // rethrown.
    for (int i = 0; !socket.isOpen(); i++) {
      try {
        socket.open();
      } catch (Exception e) {
        if (i == 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
    Calculator.Client client = new Calculator.Client(new TBinaryProtocol(socket));
    client.ping();
    assertEquals(5, client.add(2, 3));
    socket.close();
  }
}
