/*
 * Stand-in for the maker's layout, which no registry serves: a log4j PatternLayout that also
 * understands %Z, the level's first letter, and %S, the thread name.
 */
package com.zhihu.kids;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class ShortPatternLayout extends PatternLayout {

	@Override
	protected PatternParser createPatternParser(String pattern) {
		return new PatternParser(pattern) {
			@Override
			protected void finalizeConverter(char c) {
				if (c != 'Z' && c != 'S') {
					super.finalizeConverter(c);
					return;
				}
				addConverter(new PatternConverter(formattingInfo) {
					@Override
					protected String convert(LoggingEvent event) {
						return c == 'Z' ? event.getLevel().toString().substring(0, 1) : event.getThreadName();
					}
				});
			}
		};
	}
}
