/*
 * Serializes an STPMessage into a channel buffer, writing each frame as its ASCII byte count,
 * CRLF, the raw bytes and CRLF, then one extra CRLF to end the message; any other object passes
 * through unchanged.
 */
package com.zhihu.wish.protorpc;

import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBufferOutputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class STPMessageEncoder extends OneToOneEncoder {
    private static final Logger LOG = Logger.getLogger(STPMessageEncoder.class.getName());

    private final static byte[] NEWLINE = "\r\n".getBytes();

    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        if (!(msg instanceof STPMessage)) {
            return msg;
        }

        LOG.debug("encoding STPMessage");

        int estimatedLength = 0;
        List<byte[]> content = ((STPMessage)msg).getContent();
        // Reserves 32 bytes per frame beyond the payload for the length digits and two CRLFs; the
        // dynamic buffer grows if that falls short.
        for (byte[] arr : content) {
            estimatedLength += arr.length + 32;
        }
        ChannelBufferOutputStream bout = new ChannelBufferOutputStream(
                    ChannelBuffers.dynamicBuffer(
                        estimatedLength,
                        ctx.getChannel().getConfig().getBufferFactory()));

        for (byte[] arr : content) {
            // 打包： <字节数(ascii)><换行\r\n><二进制数据><换行\r\n>两个换行都是固定为\r\n(ascii下的0xd, 0xa)
            bout.write((arr.length + "").getBytes());
            bout.write(NEWLINE);
            bout.write(arr);
            bout.write(NEWLINE);
        }
        // 包分隔符，实际是单纯多一个换行，整个包分隔符共四个字节：\r\n\r\n
        bout.write(NEWLINE);
        bout.flush();
        bout.close();

        // For example, a message with the single frame "PING" becomes 4, CRLF, PING, CRLF, CRLF:
        // eleven bytes.
        return bout.buffer();
    }

}
