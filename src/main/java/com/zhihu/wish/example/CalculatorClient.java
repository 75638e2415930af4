/*
 * Demo client that connects to a server on localhost:8080 and exercises the Simple calculator over
 * one RpcChannelImpl. It checks the link with ping and server info, then times 50000 blocking plus
 * calls and prints a rate figure, any controller error and the last result. It closes the channel
 * before the client.
 */
package com.zhihu.wish.example;

import com.google.protobuf.ServiceException;
import com.zhihu.wish.protorpc.RpcChannelImpl;
import com.zhihu.wish.protorpc.RpcClient;
import com.zhihu.wish.protorpc.SocketRpcController;

import java.util.Date;

public class CalculatorClient {
	public static void main(String[] args) throws ServiceException {
		RpcClient client = new RpcClient("localhost", 8080);
		RpcChannelImpl channel = new RpcChannelImpl(client);
		Calculator.Simple.BlockingInterface rpc = Calculator.Simple.newBlockingStub(channel);
		
		System.out.println(channel.ping());
		System.out.println(channel.serverInfo());
		
		Calculator.CalcRequest req = Calculator.CalcRequest.newBuilder().setA(1).setB(2).build();
		SocketRpcController controller = new SocketRpcController();
		Calculator.CalcResponse res = null;
		Date date1 = new Date();
		// The same controller object is passed to every call, so afterwards it holds whatever
		// state those calls left on it.
		for (int i = 0; i < 50000; i++) {
			res = rpc.plus(controller, req);
		}
		Date date2 = new Date();
		// The elapsed milliseconds are the divisor: 1.0e7 over 5000 ms prints 2000.0, and 0 ms
		// prints Infinity because the division is in float.
		System.out.println(1.0f*50000*200/(date2.getTime() - date1.getTime()));
		if (controller.failed()) {
			System.err.println(String.format("Rpc failed %s : %s", 
										controller.errorText(),
										controller.errorText())
			);
		}
		// A failed last call returns no body.
		if (res != null) {
			System.out.println(res.getC());
		}
		// client.close() then closes every channel it opened and releases its thread pools.
		channel.close();
		client.close();
	}

}
