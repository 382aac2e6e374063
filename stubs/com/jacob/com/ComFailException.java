// Stand-in for JACOB's com.jacob.com.ComFailException (net.sf.jacob-project:jacob): the error a
// COM call gives, here thrown by the in-memory Outlook of ActiveXComponent.
package com.jacob.com;

/**
 * Extends RuntimeException directly and keeps no HRESULT, unlike JACOB's class, which extends
 * ComException.
 */
public class ComFailException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ComFailException(String str) {
		super(str);
	}
}
