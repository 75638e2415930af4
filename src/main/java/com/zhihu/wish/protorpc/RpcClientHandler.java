/*
 * Client-side upstream handler that passes each decoded STPMessage to the callback most recently
 * set by RpcChannelImpl and ignores anything else.
 */
package com.zhihu.wish.protorpc;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

public class RpcClientHandler extends SimpleChannelUpstreamHandler {
	
	private RpcChannelImpl.BlockingRpcCallback callback;

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		Object message = e.getMessage();
		if(!(message instanceof STPMessage)) {
			return;
		}
		// A reply that arrives before setCallback has ever been called finds callback null.
		callback.run((STPMessage)message);
	}
	
	public void setCallback(RpcChannelImpl.BlockingRpcCallback callback) {
		this.callback = callback;
	}

}
