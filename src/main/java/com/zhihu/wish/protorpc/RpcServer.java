/*
 * Netty NIO RPC server. It binds host:port, runs requests through RpcServicePipelineFactory and
 * executes handlers on a memory-bounded ordered thread pool. Services registered here go into the
 * process-wide RpcServiceManager singleton, so they are shared by every server in the JVM. start()
 * creates the bootstrap and the channel group that stop() later closes, so stop() depends on a
 * prior start(). Logging to the remote appender and to statsD can each be switched on once.
 */
package com.zhihu.wish.protorpc;

import com.google.protobuf.BlockingService;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChildChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

public class RpcServer {

	private ServerBootstrap bootstrap;
	private ChannelGroup allChannels;

	/**
	 * Defaults used by the two-argument constructor: 50 threads and 1024*1024*50 = 52,428,800
	 * bytes of queued-event memory.
	 */
	private int maxThreadNum = 50;
	private long totalMemLimit = 1024 * 1024 * 50;
	private String bindHost = "0.0.0.0";
	private int bindPort = 8091;
	private RpcServiceManager serviceManager;
	
	private KidsLoggerConfig kidsLoggerConfig;
	private StatsDLogger statsDLogger = StatsDLogger.INSTANCE;

	public RpcServer(String host, int port, int threadNum, long memLimit) {
		maxThreadNum = threadNum;
		totalMemLimit = memLimit;
		bindHost = host;
		bindPort = port;
		serviceManager = RpcServiceManager.INSTANCE;
	}

	public RpcServer(String host, int port) {
		bindHost = host;
		bindPort = port;
		serviceManager = RpcServiceManager.INSTANCE;
	}

	/**
	 * Returns false if already configured. The configuration is kept and started only on the first
	 * call.
	 */
	public synchronized boolean enableKidsLog(String rpcServerName, String host, int port) {
		if (kidsLoggerConfig != null) {
			return false;
		}
		kidsLoggerConfig = new KidsLoggerConfig(rpcServerName, host, port);
		kidsLoggerConfig.start();
		return true;
	}
	
	/**
	 * StatsDLogger is a singleton, so once any server has enabled it, later calls return false.
	 * The stat prefix becomes "wish4j.<name>".
	 */
	public synchronized boolean enableStatsDLog(String rpcServerName, String host, int port) {
		if (!statsDLogger.isEnable()) {
			statsDLogger.start("wish4j." + rpcServerName, host, port);
			return true;
		}
		return false;
	}
	
	public void registerBlockingService(BlockingService service) {
		serviceManager.registerBlockingService(service);
	}
	
  public void start() {
  	ServerInfo.start();
    bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
        						  Executors.newCachedThreadPool(),
        						  Executors.newCachedThreadPool()));
    
    // The same limit is passed as both the per-channel and the total memory cap. Ordering is per
    // channel, so one connection's requests are handled in sequence while different connections
    // run in parallel.
    ExecutionHandler executionHandler = new ExecutionHandler(
    									new OrderedMemoryAwareThreadPoolExecutor(
    										maxThreadNum, totalMemLimit, totalMemLimit
    										)
    									);
    
  	bootstrap.setPipelineFactory(new RpcServicePipelineFactory(executionHandler));
  	// Accepted connections join the group too, so stop() closes them.
  	bootstrap.setParentHandler(new SimpleChannelUpstreamHandler() {
  		@Override
  		public void childChannelOpen(ChannelHandlerContext ctx, ChildChannelStateEvent e) {
  			allChannels.add(e.getChildChannel());
  		}
  	});
    // The group must exist before bind, since the parent handler adds accepted channels to it from
    // then on.
    allChannels = new DefaultChannelGroup();
    // Bind and start to accept incoming connections.
    allChannels.add(bootstrap.bind(new InetSocketAddress(bindHost, bindPort)));
  }

  /**
   * Closes the bound and accepted channels, then frees the I/O thread pools.
   */
  public void stop() {
  	ServerInfo.stop();
  	if (statsDLogger.isEnable()) {
  		statsDLogger.stop();
  	}
    allChannels.close().awaitUninterruptibly();
    bootstrap.releaseExternalResources();
  }
  
  
  /**
   * No service is registered here, so every RPC call to this server fails with SERVICE_NOT_FOUND,
   * while ping and info still work.
   */
  public static void main(String[] args) {
    RpcServer server = new RpcServer("localhost", 8080);
    server.start();
  }
}
