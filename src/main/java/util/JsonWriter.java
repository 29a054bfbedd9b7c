package util;

import java.io.IOException;
import java.io.Writer;

/**
 * A Writer that passes JSON text on to another Writer laid out for a reader: a line break after
 * each comma and around each brace and bracket, indented by nesting depth. String values pass
 * unchanged.
 */
public class JsonWriter extends Writer {

	private Writer out;
	private int depth = 0;
	private boolean inString = false;
	private boolean escaped = false;

	public JsonWriter(Writer out) {
		this.out = out;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			char c = cbuf[i];
			if (inString) {
				out.write(c);
				// A character after a backslash is copied without ending the string, so an escaped
				// quote stays inside it.
				if (escaped) {
					escaped = false;
				} else if (c == '\\') {
					escaped = true;
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '{' || c == '[') {
				out.write(c);
				newLine(++depth);
			} else if (c == '}' || c == ']') {
				// Depth drops before the break so a closer lines up with the line that opened it.
				newLine(--depth);
				out.write(c);
			} else if (c == ',') {
				out.write(c);
				newLine(depth);
			} else {
				// Outside a string any other character is copied as is, and a quote opens a
				// string.
				inString = c == '"';
				out.write(c);
			}
		}
	}

	private void newLine(int indent) throws IOException {
		out.write('\n');
		for (int i = 0; i < indent; i++) {
			out.write("  ");
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
