package com.elnerel.Xplorf.utils;

/** Text sink. Writes supplied text somewhere */
public interface TextSink {
	/**
	 * Output may be buffered until flush is called.
	 */
	void write(String s);
	void flush();
}
