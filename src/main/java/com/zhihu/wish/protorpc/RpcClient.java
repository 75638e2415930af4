package com.zhihu.wish.protorpc;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.oio.OioClientSocketChannelFactory;

/**
 * This is a wish4j RPC client.
 */
public class RpcClient {

	private final String host;
	private final int port;
	private ChannelGroup allChannels;
	private ClientBootstrap bootstrap;

	/**
	 * @param host RPC server host address
	 * @param port RPC server port
	 */
	public RpcClient(String host, int port) {
		this.host = host;
		this.port = port;
		allChannels = new DefaultChannelGroup();
		// Blocking socket I/O, with one thread per connection from a cached pool.
		bootstrap = new ClientBootstrap(new OioClientSocketChannelFactory(
				Executors.newCachedThreadPool()));
		bootstrap.setPipelineFactory(new RpcClientPipelineFactory());
	}

	/**
	 * Close all channels and release all resources of client.
	 */
	public void close() {
		// Channels are closed before the executor is released, since closing still needs I/O
		// threads.
		allChannels.close().awaitUninterruptibly();
		bootstrap.releaseExternalResources();
	}
	
	Channel getChannel() {
		// Opens a new connection on every call and blocks until the connect attempt finishes. A
		// failed connect is thrown unchecked, as no reply could ever arrive.
		ChannelFuture future = bootstrap.connect(new InetSocketAddress(host, port)).awaitUninterruptibly();
		if (!future.isSuccess()) {
			throw new RuntimeException(future.getCause());
		}
		Channel channel = future.getChannel();
		allChannels.add(channel);
		return channel;
	}
	
	
}
