/*
 * Sends the log lines of the logger named after RpcServerHandler to a remote appender, under the
 * topic "wish4j.<serverName>". The constructor only configures the appender and its layout. Output
 * begins when start() activates it.
 */
package com.zhihu.wish.protorpc;

import com.zhihu.kids.Appender;
import com.zhihu.kids.ShortPatternLayout;

import org.apache.log4j.Logger;

class KidsLoggerConfig {
	/**
	 * This is the same logger that RpcServerHandler writes to, so its request logs are what get
	 * forwarded.
	 */
	private static final Logger logger = Logger.getLogger(RpcServerHandler.class);
	private Appender kidsAppender;
	private boolean enable;
	private static final String KIDS_TOPIC_PREFIX = "wish4j";
	
	public KidsLoggerConfig(String serverName, String kidsAddr, int kidsPort) {
		kidsAppender = new Appender();
		kidsAppender.setHost(kidsAddr);
		kidsAppender.setPort(kidsPort);
		kidsAppender.setTopic(KIDS_TOPIC_PREFIX + "." + serverName);
		ShortPatternLayout layout = new ShortPatternLayout();
		layout.setConversionPattern("[%Z %d{yyMMdd HH:mm:ss} %c{1}:%L %S] %m");
		kidsAppender.setLayout(layout);
		enable = false;
	}
	
	/**
	 * Runs at most once. A second call finds enable set and returns false without adding the
	 * appender again.
	 */
	public synchronized boolean start() {
		if (!enable) {
			kidsAppender.activateOptions();
			logger.addAppender(kidsAppender);
			enable = true;
			return true;
		}
		return false;
	}
}
