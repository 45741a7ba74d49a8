package com.zentaro.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Once the wrapped stream has reported its end, answers -1 without reading it again (a decoder may
 * read past the end of a network stream, which can throw).
 */
public class DoneHandlerInputStream extends FilterInputStream {

	private boolean done = false;

	public DoneHandlerInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		if (!done) {
			int result = super.read();
			if (result != -1) {
				return result;
			}
		}
		done = true;
		return -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (!done) {
			int result = super.read(buffer, offset, count);
			if (result != -1) {
				return result;
			}
		}
		done = true;
		return -1;
	}
}
