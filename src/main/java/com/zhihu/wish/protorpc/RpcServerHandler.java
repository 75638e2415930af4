/*
 * Server-side upstream handler, run on the execution pool, for each decoded STPMessage. Ping and
 * info are answered directly. Any other message is parsed into an RpcRequest, run through
 * RpcServiceManager and answered with the serialized RpcResponse. Both RpcException and any other
 * exception are turned into a bodiless error response, so the client is always answered. Timing, a
 * log line and OK or FAIL statsD counters are recorded only once a request has parsed.
 */
package com.zhihu.wish.protorpc;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zhihu.wish.WishProto;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class RpcServerHandler extends SimpleChannelUpstreamHandler {

	private static final Logger LOG = Logger.getLogger(RpcServerHandler.class
			.getName());

	private StatsDLogger statsdLogger = StatsDLogger.INSTANCE;
	private RpcServiceManager serviceManager = RpcServiceManager.INSTANCE;
	
	/**
	 * Static, so it counts across all handler instances, and it is incremented before the type
	 * check, so every message counts, including ping, info and non-STP ones.
	 */
	static AtomicLong requestCount = new AtomicLong(0);

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws RpcException {

		requestCount.addAndGet(1);

		Object message = e.getMessage();
		if (!(message instanceof STPMessage)) {
			return;
		}
		STPMessage stpRequest = (STPMessage) message;

		RpcRequest rpcRequest = null;
		long start = Util.getTime();
		try {
			if (stpRequest.isPing()) {
				ctx.getChannel().write(
						STPMessage.PONG);
			} else if (stpRequest.isInfo()) {
				String info = ServerInfo.getServerInfo();
				STPMessage infoMsg = new STPMessage();
				// The info text goes out as a content frame followed by an end frame.
				infoMsg.addFrame(STPMessage.newFrame(info.getBytes()));
				infoMsg.addFrame(STPMessage.endFrame());
				ctx.getChannel().write(infoMsg);
			} else {
				try {
					// Malformed bytes become BAD_REQUEST. An unknown service or method throws
					// RpcException from the constructor, leaving rpcRequest null.
					rpcRequest = new RpcRequest(stpRequest);
				} catch (InvalidProtocolBufferException e1) {
					LOG.error("Could not build request", e1);
					throw new RpcException(WishProto.ReturnCode.BAD_REQUEST);
				}
				RpcResponse response = serviceManager.execute(rpcRequest);
				ctx.getChannel().write(response.toSTPMessage());

				// Measured after the write, so the time includes handing the response to the
				// channel.
				long time = Util.getTime() - start;
				LOG.info("CALL " + rpcRequest.toString() + " OK " + time + "ms");
				statsdLogger.increment(rpcRequest.toString() + ".OK");
				statsdLogger.timer(rpcRequest.toString(), (int) time);
			}
		} catch (RpcException ee) {
			RpcResponse response = RpcResponse.create(ee, null);
			ctx.getChannel().write(response.toSTPMessage());
			if (rpcRequest != null) {
				long time = Util.getTime() - start;
				LOG.info("CALL " + rpcRequest.toString() + " FAIL " + time + "ms");
				statsdLogger.increment(rpcRequest.toString() + ".FAIL");
				statsdLogger.timer(rpcRequest.toString(), (int) time);
			}
		}catch (Exception ee) {
			LOG.error("UNCAUGHT_EXCEPTION exception caught", ee);
			// Any non-RPC failure, including a runtime error thrown by the service, is reported as
			// UNCAUGHT_EXCEPTION.
			RpcResponse response = RpcResponse.create(new RpcException(WishProto.ReturnCode.UNCAUGHT_EXCEPTION), null);
			ctx.getChannel().write(response.toSTPMessage());
			if (rpcRequest != null) {
				long time = Util.getTime() - start;
				LOG.info("CALL " + rpcRequest.toString() + " FAIL " + time + "ms");
				statsdLogger.increment(rpcRequest.toString() + ".FAIL");
				statsdLogger.timer(rpcRequest.toString(), (int) time);
			}
		}
	}
}
