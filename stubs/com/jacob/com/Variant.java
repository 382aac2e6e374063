// Stand-in for JACOB's com.jacob.com.Variant (net.sf.jacob-project:jacob): a COM VARIANT holding an
// int, long, boolean, String or Dispatch value of the in-memory Outlook (see ActiveXComponent).
package com.jacob.com;

public class Variant {
	final Object value;

	public Variant(int n) { value = n; }
	public Variant(long n) { value = n; }
	public Variant(boolean b) { value = b; }
	/**
	 * Any object is kept as given, with no getvt() type tag such as JACOB's Variant has.
	 */
	public Variant(Object o) { value = o instanceof Variant ? ((Variant) o).value : o; }

	/** The plain Java value of a Variant argument, other arguments as they are. */
	public static Object unwrap(Object o) {
		return o instanceof Variant ? ((Variant) o).value : o;
	}

	/** COM's coercion to a 4-byte integer: numbers, numeric text and booleans (True is -1). */
	public static int toInt(Object o) {
		o = unwrap(o);
		if (o instanceof Number) return ((Number) o).intValue();
		if (o instanceof Boolean) return (Boolean) o ? -1 : 0;
		try {
			return Integer.parseInt(String.valueOf(o).trim());
		} catch (NumberFormatException ex) {
			throw new ComFailException("Type mismatch: " + o);
		}
	}

	public int toInt() { return toInt(value); }

	public Dispatch toDispatch() {
		if (value == null || value instanceof Dispatch) return (Dispatch) value;
		throw new ComFailException("Type mismatch: not a Dispatch: " + value);
	}

	public String toString() { return value == null ? "null" : String.valueOf(value); }
}
