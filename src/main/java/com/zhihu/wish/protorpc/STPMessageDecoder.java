/*
 * Collects incoming frames into an STPMessage and forwards it only when the end frame arrives;
 * until then decode returns null, which OneToOneDecoder treats as nothing to pass on.
 */
package com.zhihu.wish.protorpc;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

public class STPMessageDecoder extends OneToOneDecoder {

    /**
     * The partial message is kept per thread, so all frames of one message must be decoded on the
     * same thread.
     */
    private final ThreadLocal<STPMessage> stpMessage = new ThreadLocal<STPMessage>();

    private void reset() {
        this.stpMessage.set(null);
    }

    public STPMessageDecoder() {
        reset();
    }

    private STPMessage get() {
        STPMessage message = stpMessage.get();
        if (message == null) {
            message = new STPMessage();
            stpMessage.set(message);
        }
        return message;
    }


    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (!(msg instanceof STPMessage.Frame)) {
            return null;
        }
        STPMessage.Frame frame = (STPMessage.Frame)msg;
        get().addFrame(frame);
        Object result = null;
        // Clearing after taking the message makes the next frame start a fresh one.
        if (frame.equals(STPMessage.endFrame())) {
            result = get();
            reset();
        }
        return result;
    }

}
