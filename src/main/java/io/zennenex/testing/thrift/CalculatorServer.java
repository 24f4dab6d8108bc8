/*
 * Starts a Thrift server that passes Calculator calls to a CalculatorHandler. It listens on the
 * port given as the first argument, or 9090 when there is none. TSimpleServer handles one
 * connection at a time, and serve() blocks until the server stops.
 */
package io.zennenex.testing.thrift;

import io.zennenex.testing.thrift.generated.Calculator;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;

/**
 * Serves CalculatorHandler on the port given as the argument, 9090 without one.
 */
public class CalculatorServer {
  public static void main(String[] args) throws Exception {
    // A non-numeric argument makes parseInt throw before any socket is opened.
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
    TServerSocket socket = new TServerSocket(port);
    TServer server = new TSimpleServer(new TServer.Args(socket)
        .processor(new Calculator.Processor<Calculator.Iface>(new CalculatorHandler())));
    System.out.println("Calculator server on port " + port);
    server.serve();
  }
}
