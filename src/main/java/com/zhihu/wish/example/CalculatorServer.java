/*
 * Starts an RpcServer on localhost port 8080 with the Simple and Advanced calculator services
 * registered as reflective blocking services, then calls start to begin serving.
 */
package com.zhihu.wish.example;

import com.zhihu.wish.protorpc.RpcServer;

/**
 * Serves Calculator.Simple and Calculator.Advanced on the address CalculatorClient calls.
 */
public class CalculatorServer {
	public static void main(String[] args) {
		RpcServer server = new RpcServer("localhost", 8080);
		server.registerBlockingService(Calculator.Simple.newReflectiveBlockingService(new CalculatorSimpleServiceImpl()));
		server.registerBlockingService(Calculator.Advanced.newReflectiveBlockingService(new CalculatoAdvancedServiceImpl()));
		server.start();
	}
}
