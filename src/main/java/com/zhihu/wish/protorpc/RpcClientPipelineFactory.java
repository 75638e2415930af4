/*
 * Builds a fresh pipeline for each client connection. Incoming bytes go through the framer and the
 * STP decoder and reach RpcClientHandler, and outgoing STP messages are encoded. Each connection
 * gets its own handler and so its own callback.
 */
package com.zhihu.wish.protorpc;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;

public class RpcClientPipelineFactory implements ChannelPipelineFactory {

	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("framer", new STPMessageFrameDecoder());
		pipeline.addLast("decoder", new STPMessageDecoder());
		pipeline.addLast("encoder", new STPMessageEncoder());
		pipeline.addLast("handler", new RpcClientHandler());
		return pipeline;
	}

}
