package com.zhihu.wish.protorpc;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.execution.ExecutionHandler;

public class RpcServicePipelineFactory implements ChannelPipelineFactory {
    private final ExecutionHandler executionHandler;

    public RpcServicePipelineFactory(ExecutionHandler executionHandler) {
        this.executionHandler = executionHandler;
    }

    @Override
    public ChannelPipeline getPipeline() throws Exception {
        // A fresh pipeline with new handler instances is built for every channel. Inbound order
        // matters: bytes are split into frames before frames are assembled into messages for the
        // handler.
        ChannelPipeline pipeline = Channels.pipeline();
        pipeline.addLast("framer", new STPMessageFrameDecoder()); // 按协议拆包装箱
        pipeline.addLast("decoder", new STPMessageDecoder()); // 收齐一个消息的所有帧后组装成 STPMessage 转发
        // Service calls run on the worker pool; the codecs stay on the I/O thread, since
        // STPMessageDecoder keeps the partial message per thread.
        pipeline.addLast("executor", executionHandler);
        pipeline.addLast("encoder", new STPMessageEncoder());
        pipeline.addLast("handler", new RpcServerHandler());
        return pipeline;
    }
}
