package com.zhihu.wish.protorpc;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.jboss.netty.util.CharsetUtil;

/**
 * The inverse of STPMessageEncoder: each <length>\r\n<bytes>\r\n becomes a frame, and the bare
 * \r\n that ends a message becomes STPMessage.endFrame().
 */
public class STPMessageFrameDecoder extends FrameDecoder {

    @Override
    protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
        int start = buffer.readerIndex();
        // The length line holds only digits, so its first \r starts the \r\n that ends it.
        int lineEnd = buffer.indexOf(start, buffer.writerIndex(), (byte) '\r');
        if (lineEnd < 0 || buffer.writerIndex() < lineEnd + 2) {
            return null;
        }
        if (lineEnd == start) {
            buffer.skipBytes(2);
            return STPMessage.endFrame();
        }
        int length = Integer.parseInt(buffer.toString(start, lineEnd - start, CharsetUtil.US_ASCII));
        // Waits until the bytes and their trailing \r\n have all arrived.
        if (buffer.writerIndex() < lineEnd + 2 + length + 2) {
            return null;
        }
        byte[] content = new byte[length];
        buffer.getBytes(lineEnd + 2, content);
        buffer.readerIndex(lineEnd + 2 + length + 2);
        return STPMessage.newFrame(content);
    }
}
