// Stand-in for JACOB's com.jacob.com.Dispatch (net.sf.jacob-project:jacob): an IDispatch object of
// the in-memory Outlook (see ActiveXComponent), with the static get, put, call and invoke of JACOB.
// Property and method names are matched in any case, as COM does.
package com.jacob.com;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public class Dispatch {
	public static final int Method = 1;
	public static final int Get = 2;

	final Map<String, Object> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	final Map<String, Function<Object[], Object>> methods = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** Gives the object a property with its first value. */
	public Dispatch prop(String name, Object value) {
		props.put(name, value);
		return this;
	}

	/** Gives the object a method; it gets the arguments as plain Java values. */
	public Dispatch method(String name, Function<Object[], Object> f) {
		methods.put(name, f);
		return this;
	}

	/** The value of a property; a property without arguments may also be a method. */
	public Object getProperty(String name) {
		if (props.containsKey(name)) return props.get(name);
		if (methods.containsKey(name)) return methods.get(name).apply(new Object[0]);
		throw new ComFailException("Can't map name to dispid: " + name);
	}

	public static Variant get(Dispatch d, String name) {
		return new Variant(d.getProperty(name));
	}

	public static void put(Dispatch d, String name, Object value) {
		if (!d.props.containsKey(name)) throw new ComFailException("Can't map name to dispid: " + name);
		d.props.put(name, Variant.unwrap(value));
	}

	/** JACOB's call without arguments. */
	public static Variant call(Dispatch d, String name) {
		return call(d, name, new Object[0]);
	}

	/** JACOB 1.14's call with one argument, which it passes as one argument. */
	public static Variant call(Dispatch d, String name, Object arg) {
		return call(d, name, new Object[] { arg });
	}

	/**
	 * The call of later JACOB versions, which OutlookAccount picks by reflection. An array argument
	 * reaches COM as a SAFEARRAY, which none of the stand-in's methods takes.
	 */
	public static Variant call(Dispatch d, String name, Object... args) {
		Function<Object[], Object> f = d.methods.get(name);
		if (f == null) {
			if (args.length == 0) return get(d, name);
			throw new ComFailException("Can't map name to dispid: " + name);
		}
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Object[]) throw new ComFailException("Type mismatch: array argument to " + name);
			values[i] = Variant.unwrap(args[i]);
		}
		return new Variant(f.apply(values));
	}

	/** Calls the method or gets the property, as COM does for DISPATCH_METHOD and DISPATCH_PROPERTYGET. */
	public static Variant invoke(Dispatch d, String name, int wFlags, Object[] args, int[] errs) {
		// wFlags and errs are ignored: a method is called even for Get, and errs is never filled,
		// unlike JACOB, which passes both to COM.
		return call(d, name, args);
	}
}
