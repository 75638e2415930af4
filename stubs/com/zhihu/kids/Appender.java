/*
 * Stand-in for the maker's log-shipping appender, which no registry serves. It sends each event
 * over TCP to host:port as one line: the topic, a space, the event as the layout formats it.
 */
package com.zhihu.kids;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

public class Appender extends AppenderSkeleton {
	private String host;
	private int port;
	private String topic;
	private Socket socket;
	private OutputStream out;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	@Override
	public void activateOptions() {
		try {
			socket = new Socket(host, port);
			out = socket.getOutputStream();
		} catch (IOException e) {
			errorHandler.error("Could not connect to " + host + ":" + port, e, ErrorCode.GENERIC_FAILURE);
		}
	}

	@Override
	protected void append(LoggingEvent event) {
		if (out == null) {
			return;
		}
		String line = topic + " " + layout.format(event).replace('\n', ' ') + "\n";
		try {
			out.write(line.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			errorHandler.error("Could not write to " + host + ":" + port, e, ErrorCode.WRITE_FAILURE);
		}
	}

	@Override
	public void close() {
		closed = true;
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			errorHandler.error("Could not close", e, ErrorCode.CLOSE_FAILURE);
		}
	}

	@Override
	public boolean requiresLayout() {
		return true;
	}
}
