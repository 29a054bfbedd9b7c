package util;

import java.io.OutputStream;

/**
 * An OutputStream that discards every byte written to it.
 */
public class NullOutputStream extends OutputStream {

	/**
	 * OutputStream's array writes call this once per byte, so they are dropped too.
	 */
	@Override
	public void write(int b) {
	}
}
