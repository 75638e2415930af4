/*
 * Round-trips STPMessage values through STPMessageEncoder and a decoder chain of
 * STPMessageFrameDecoder then STPMessageDecoder. The tests check that message boundaries survive
 * reads that split a message into single bytes, and reads that carry several messages at once.
 */
package com.zhihu.wish.protorpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.util.CharsetUtil;
import org.junit.Test;

public class STPMessageCodecTest {

	private static ChannelBuffer encode(STPMessage message) {
		EncoderEmbedder<ChannelBuffer> encoder = new EncoderEmbedder<ChannelBuffer>(new STPMessageEncoder());
		encoder.offer(message);
		return encoder.poll();
	}

	private static DecoderEmbedder<STPMessage> decoder() {
		return new DecoderEmbedder<STPMessage>(new STPMessageFrameDecoder(), new STPMessageDecoder());
	}

	@Test
	public void messageSplitAcrossReadsDecodesBackEqual() {
		STPMessage message = new STPMessage(Arrays.asList("head\r\n".getBytes(), new byte[0]));
		ChannelBuffer encoded = encode(message);
		// The part "head\r\n" is 6 bytes, so it becomes 6\r\n, the bytes, then \r\n. The empty
		// part becomes 0\r\n\r\n, and a bare \r\n ends the message. The \r\n inside the content
		// shows that the length, not a line break, marks where a part ends.
		assertEquals("6\r\nhead\r\n\r\n0\r\n\r\n\r\n", encoded.toString(CharsetUtil.US_ASCII));
		DecoderEmbedder<STPMessage> decoder = decoder();
		while (encoded.readable()) {
			// Feeding one byte per read makes the frame decoder return null until a length line
			// and then its bytes are complete.
			decoder.offer(encoded.readBytes(1));
		}
		assertEquals(message, decoder.poll());
		assertNull(decoder.poll());
	}

	@Test
	public void messagesSharingOneReadAllComeOut() {
		DecoderEmbedder<STPMessage> decoder = decoder();
		// The three encoded messages are joined into one buffer, and each is expected to come out
		// in order with nothing left over.
		decoder.offer(ChannelBuffers.wrappedBuffer(encode(STPMessage.PING), encode(STPMessage.INFO), encode(STPMessage.PING)));
		assertEquals(STPMessage.PING, decoder.poll());
		assertEquals(STPMessage.INFO, decoder.poll());
		assertEquals(STPMessage.PING, decoder.poll());
		assertNull(decoder.poll());
	}
}
