/*
 * Runs one RpcServer on a free loopback port for the whole class, with one client channel and its
 * generated blocking stubs shared by every test. Before each test the calculator services are
 * registered again, so a test that swaps in an overriding Simple service only changes what that
 * test sees. Calls go through the stubs to check results and controller state, or through rawCall,
 * which writes an STPMessage straight onto the channel and parses only the response header.
 * Separate tests point the server's StatsD and log output at local sockets and read back what
 * arrives.
 */
package com.zhihu.wish.protorpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.protobuf.RpcController;
import com.zhihu.wish.WishProto;
import com.zhihu.wish.example.CalculatoAdvancedServiceImpl;
import com.zhihu.wish.example.Calculator;
import com.zhihu.wish.example.Calculator.CalcRequest;
import com.zhihu.wish.example.Calculator.CalcResponse;
import com.zhihu.wish.example.CalculatorSimpleServiceImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A calculator server on a free loopback port, called through RpcClient, RpcChannelImpl and the
 * generated blocking stubs.
 */
public class RpcServerTest {
	/**
	 * All five fields are created once in start and closed in stop, so every test shares the same
	 * connection.
	 */
	private static RpcServer server;
	private static RpcClient client;
	private static RpcChannelImpl channel;
	private static Calculator.Simple.BlockingInterface simple;
	private static Calculator.Advanced.BlockingInterface advanced;

	/**
	 * Binding port 0 lets the OS choose an unused port; the number stays readable from
	 * getLocalPort after the socket is closed.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private static CalcRequest request(int a, int b) {
		return CalcRequest.newBuilder().setA(a).setB(b).build();
	}

	@BeforeClass
	public static void start() throws Exception {
		int port = freePort();
		server = new RpcServer("127.0.0.1", port, 4, 1024 * 1024);
		server.start();
		client = new RpcClient("127.0.0.1", port);
		channel = new RpcChannelImpl(client);
		simple = Calculator.Simple.newBlockingStub(channel);
		advanced = Calculator.Advanced.newBlockingStub(channel);
	}

	/** Registers the calculator services as CalculatorServer does; tests may replace one. */
	@Before
	public void registerCalculator() {
		// Registering a service under a name that is already registered replaces it, which is how
		// the tests that override plus take effect and how this method undoes them.
		server.registerBlockingService(Calculator.Simple.newReflectiveBlockingService(new CalculatorSimpleServiceImpl()));
		server.registerBlockingService(Calculator.Advanced.newReflectiveBlockingService(new CalculatoAdvancedServiceImpl()));
	}

	@AfterClass
	public static void stop() {
		// The channel and the client are closed before the server is stopped.
		channel.close();
		client.close();
		server.stop();
	}

	/** Sends a raw request on the channel and returns the header of the reply. */
	private static WishProto.ResponseHeader rawCall(STPMessage request) throws Exception {
		// The queue hands the reply from the channel's callback thread to this thread.
		final BlockingQueue<STPMessage> replies = new LinkedBlockingQueue<STPMessage>();
		// Setting the handler's callback routes the next reply to the queue instead of to a stub
		// call.
		channel.getChannel().getPipeline().get(RpcClientHandler.class).setCallback(new RpcChannelImpl.BlockingRpcCallback() {
			@Override
			public void run(STPMessage message) {
				replies.add(message);
			}
		});
		channel.getChannel().write(request);
		// If no reply arrives within 5 seconds, poll returns null and the getContent call throws.
		// The first content part of a reply is parsed as the ResponseHeader.
		return WishProto.ResponseHeader.parseFrom(replies.poll(5, TimeUnit.SECONDS).getContent().get(0));
	}

	@Test
	public void eachCalculatorMethodComputesFromTheRequest() throws Exception {
		assertEquals(3, simple.plus(new SocketRpcController(), request(1, 2)).getC());
		assertEquals(0, simple.minus(new SocketRpcController(), request(2, 2)).getC());
		assertEquals(-42, advanced.multiply(new SocketRpcController(), request(6, -7)).getC());
		// Division truncates: 7 / 2 gives 3.
		assertEquals(3, advanced.divide(new SocketRpcController(), request(7, 2)).getC());
	}

	@Test
	public void pingAndServerInfoFromTheTick() throws Exception {
		assertTrue(channel.ping());
		// The 1.2 second pause comes between the ping and the info request. The check below
		// expects max_qps_since_up to be nonzero by then, so the ping must already be counted.
		Thread.sleep(1200);
		String info = channel.serverInfo();
		assertTrue(info, info.startsWith("# GREETING FROM WISH4J!\n"));
		assertFalse(info, info.contains("max_qps_since_up:0\n"));
		assertTrue(info, info.contains("active_thread_num:"));
	}

	@Test
	public void serverAnswersEachErrorCode() throws Exception {
		// The four cases are an unknown service name, an unknown method on a known service, a body
		// that does not parse as a CalcRequest, and a division by zero that throws inside the
		// service.
		assertEquals(WishProto.ReturnCode.SERVICE_NOT_FOUND,
				rawCall(new RpcRequest("wish.example.Nothing", "plus", request(1, 2)).toSTPMessage()).getReturnCode());
		assertEquals(WishProto.ReturnCode.METHOD_NOT_FOUND,
				rawCall(new RpcRequest("wish.example.Simple", "times", request(1, 2)).toSTPMessage()).getReturnCode());
		// The RpcRequest built with a null body is used only for its header bytes. The single 0xff
		// byte that follows it stands in for the request body.
		byte[] header = new RpcRequest("wish.example.Simple", "plus", null).getHeader().toByteArray();
		assertEquals(WishProto.ReturnCode.BAD_REQUEST,
				rawCall(new STPMessage(Arrays.asList(header, new byte[] {(byte) 0xff}))).getReturnCode());
		assertEquals(WishProto.ReturnCode.UNCAUGHT_EXCEPTION,
				rawCall(new RpcRequest("wish.example.Advanced", "divide", request(1, 0)).toSTPMessage()).getReturnCode());
	}

	@Test
	public void failedCallFailsTheClientController() throws Exception {
		SocketRpcController controller = new SocketRpcController();
		// When the server reports a failure, the stub returns null and marks the caller's
		// controller as failed.
		assertNull(advanced.divide(controller, request(1, 0)));
		assertTrue(controller.failed());

		// This Simple service calls setFailed instead of throwing, so the reply carries
		// SERVICE_FAILED and the reason.
		server.registerBlockingService(Calculator.Simple.newReflectiveBlockingService(new CalculatorSimpleServiceImpl() {
			@Override
			public CalcResponse plus(RpcController controller, CalcRequest req) {
				controller.setFailed("no plus today");
				return null;
			}
		}));
		WishProto.ResponseHeader header = rawCall(new RpcRequest("wish.example.Simple", "plus", request(1, 2)).toSTPMessage());
		assertEquals(WishProto.ReturnCode.SERVICE_FAILED, header.getReturnCode());
		assertEquals("no plus today", header.getMessage());
		controller = new SocketRpcController();
		// The stub copies the message from the reply header into the client controller's
		// errorText.
		assertNull(simple.plus(controller, request(1, 2)));
		assertTrue(controller.failed());
		assertEquals("no plus today", controller.errorText());
	}

	@Test
	public void callsRunOnTheWorkerPool() throws Exception {
		server.registerBlockingService(Calculator.Simple.newReflectiveBlockingService(new CalculatorSimpleServiceImpl() {
			@Override
			public CalcResponse plus(RpcController controller, CalcRequest req) {
				// The method reports 1 if any stack frame belongs to
				// OrderedMemoryAwareThreadPoolExecutor, meaning the call ran on that pool. The
				// assertion below reads the flag back through the response.
				int onPool = 0;
				for (StackTraceElement frame : new Throwable().getStackTrace()) {
					if (frame.getClassName().startsWith(OrderedMemoryAwareThreadPoolExecutor.class.getName())) {
						onPool = 1;
					}
				}
				return CalcResponse.newBuilder().setC(onPool).build();
			}
		}));
		assertEquals(1, simple.plus(new SocketRpcController(), request(1, 2)).getC());
	}

	@Test
	public void statsDGetsCounterAndTimerOfEachCall() throws Exception {
		// The UDP socket on an ephemeral loopback port acts as the StatsD receiver. The 5 second
		// timeout makes receive throw instead of hanging.
		DatagramSocket statsd = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		statsd.setSoTimeout(5000);
		try {
			assertTrue(server.enableStatsDLog("calc", "127.0.0.1", statsd.getLocalPort()));
			simple.plus(new SocketRpcController(), request(1, 2));
			String received = "";
			// The counter and the timer may arrive in separate datagrams, so reading goes on until
			// both a |c and a |ms line have been seen.
			while (!received.contains("|c") || !received.contains("|ms")) {
				DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
				statsd.receive(packet);
				received += new String(packet.getData(), 0, packet.getLength()) + "\n";
			}
			// A counter name is wish4j, the prefix, the service, the method and the return code
			// joined by dots, for example wish4j.calc.wish.example.Simple.plus.OK, with a count of
			// 1. The timer uses the same name without the code.
			assertTrue(received, received.contains("wish4j.calc.wish.example.Simple.plus.OK:1|c\n"));
			assertTrue(received, received.matches("(?s).*wish4j\\.calc\\.wish\\.example\\.Simple\\.plus:\\d+\\|ms\n.*"));
		} finally {
			// StatsDLogger is a shared singleton, so it is stopped here to keep later tests from
			// sending to the closed port.
			StatsDLogger.INSTANCE.stop();
			statsd.close();
		}
	}

	@Test
	public void kidsLogGetsTheCallLineUnderItsTopic() throws Exception {
		// The TCP listener stands in for the log collector. The second enableKidsLog call with the
		// same arguments is expected to return false.
		ServerSocket kids = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		kids.setSoTimeout(5000);
		try {
			assertTrue(server.enableKidsLog("calc", "127.0.0.1", kids.getLocalPort()));
			assertFalse(server.enableKidsLog("calc", "127.0.0.1", kids.getLocalPort()));
			// accept is called after enableKidsLog, because enabling is what opens the connection.
			Socket socket = kids.accept();
			socket.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			simple.plus(new SocketRpcController(), request(1, 2));
			String line = in.readLine();
			// The line is expected as the topic wish4j.calc, then a bracketed prefix with I, six
			// digits, a time, RpcServerHandler with a line number and a last field, then CALL, the
			// full method name, the return code and the duration in ms.
			assertTrue(line, line.matches("wish4j\\.calc \\[I \\d{6} \\d\\d:\\d\\d:\\d\\d RpcServerHandler:\\d+ [^\\]]+\\] "
					+ "CALL wish\\.example\\.Simple\\.plus OK \\d+ms"));
		} finally {
			// The appender is removed from the RpcServerHandler logger so that later calls do not
			// write to the closed socket.
			Logger.getLogger(RpcServerHandler.class).removeAllAppenders();
			kids.close();
		}
	}

	@Test(timeout = 10000)
	public void stopAndCloseEndTheConnections() throws Exception {
		// A second server is used so that stopping it leaves the shared server running. The
		// timeout fails the test instead of letting it hang.
		int port = freePort();
		RpcServer other = new RpcServer("127.0.0.1", port);
		other.start();
		RpcClient otherClient = new RpcClient("127.0.0.1", port);
		Channel connection = new RpcChannelImpl(otherClient).getChannel();
		assertTrue(connection.isConnected());
		otherClient.close();
		// Closing the client is expected to have already disconnected the channel when close
		// returns.
		assertFalse(connection.isConnected());
		other.stop();
		otherClient = new RpcClient("127.0.0.1", port);
		try {
			new RpcChannelImpl(otherClient).ping();
			fail("still listening");
		} catch (RuntimeException expected) {
			// After stop, nothing listens on the port, so ping fails with the ConnectException
			// wrapped in a RuntimeException.
			assertTrue(expected.getCause() instanceof ConnectException);
		} finally {
			otherClient.close();
		}
	}
}
