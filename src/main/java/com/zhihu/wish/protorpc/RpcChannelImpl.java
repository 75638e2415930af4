/*
 * Blocking protobuf RPC channel over one lazily opened connection from RpcClient. A call registers
 * a fresh BlockingRpcCallback with the connection's RpcClientHandler, writes the request and waits
 * on the callback until the handler delivers the reply. callBlockingMethod decodes the reply with
 * RpcResponse and marks the controller failed on a non-OK code. ping and serverInfo send fixed STP
 * messages and read the first frame as text.
 */
package com.zhihu.wish.protorpc;

import com.google.protobuf.BlockingRpcChannel;
import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;
import com.google.protobuf.ServiceException;
import com.zhihu.wish.WishProto;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

public class RpcChannelImpl implements BlockingRpcChannel {

	/**
	 * Hand-off from the network thread to the caller. run stores the reply and then sets done
	 * under the object's lock, and waiters test done while holding that same lock.
	 */
	public static class BlockingRpcCallback implements
			RpcCallback<STPMessage> {
		private boolean done = false;
		private STPMessage message;

		@Override
		public void run(STPMessage message) {
			this.message = message;
			synchronized (this) {
				this.done = true;
				this.notifyAll();
			}
		}
	}

	private static final Logger LOG = Logger.getLogger(RpcChannelImpl.class
			.getName());

	private final RpcClient client;
	private Channel channel;

	public RpcChannelImpl(RpcClient rpcClient) {
		this.client = rpcClient;
	}

	/**
	 * Double-checked reconnect: a missing or disconnected channel is closed quietly and replaced
	 * by a new connection, and the check is repeated under the lock so that only one thread
	 * replaces it.
	 */
	Channel getChannel() {
		if (channel == null || !channel.isConnected()) {
			synchronized (this) {
				if (channel == null || !channel.isConnected()) {
					if (channel != null) {
						try {
							channel.close();
						} catch (Exception e) {
							/** ignore */
						}
					}
					channel = client.getChannel();
				}
			}
		}
		return channel;
	}
	
	public String serverInfo() {
		return strCall(STPMessage.INFO);
	}

	public boolean ping() {
		return "PONG".equals(strCall(STPMessage.PING));
	}
	
	/**
	 * The callback is set on the handler before the write, so a quick reply already has a
	 * receiver. The handler holds one callback, so only one call can be waiting on this channel at
	 * a time.
	 */
	private String strCall(STPMessage message) {
		BlockingRpcCallback callback = new BlockingRpcCallback();
		RpcClientHandler handler = getChannel().getPipeline().get(
				RpcClientHandler.class);
		handler.setCallback(callback);
		channel.write(message);
		synchronized (callback) {
			// An interrupt ends the wait and stays set on the thread. The channel is closed, as its
			// late reply would reach the next call, which reconnects.
			while (!callback.done) {
				try {
					callback.wait();
				} catch (InterruptedException e) {
					channel.close();
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}
			}
		}
		// Decodes the first reply frame with the platform default charset. ping expects exactly
		// "PONG".
		return new String(callback.message.getContent().get(0));
	}

	@Override
	public Message callBlockingMethod(Descriptors.MethodDescriptor method,
			RpcController controller, Message request, Message responsePrototype)
			throws ServiceException {
		BlockingRpcCallback callback = new BlockingRpcCallback();
		RpcClientHandler handler = getChannel().getPipeline().get(
				RpcClientHandler.class);
		handler.setCallback(callback);
		RpcRequest rpcRequest = new RpcRequest(method, request);
		channel.write(rpcRequest.toSTPMessage());
		RpcResponse response = null;
		synchronized (callback) {
			while (!callback.done) {
				try {
					callback.wait();
				} catch (InterruptedException e) {
					channel.close();
					Thread.currentThread().interrupt();
					throw new ServiceException(e);
				}
			}
		}
		try {
			// On a non-OK code, RpcResponse leaves the body null, so the caller gets null back and
			// must check controller.failed().
			response = RpcResponse.create(callback.message, responsePrototype);
			if (!response.getHeader().getReturnCode().equals(WishProto.ReturnCode.OK)) {
				controller.setFailed(response.getHeader().getMessage());
			}
		} catch (InvalidProtocolBufferException e) {
			throw new RuntimeException(e);
		}
		return response.getBody();
	}

	public void close() {
		getChannel().close();
	}

}
