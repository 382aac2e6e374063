/*
 * Defines the calls both sides of a request/reply exchange use to pass strings and booleans.
 * Values carry no type tags, so sender and receiver must call matching send and receive methods in
 * the same order; a mismatch misreads everything after it. The exception marker comes first in
 * every reply, which is how a client learns whether results follow.
 */
package valdetor.snp;

import java.io.IOException;

/**
 * One end of a request/reply connection. A request or a reply is sent between startSend and
 * endSend and read between startReceive and endReceive, value by value in the order it was sent.
 * A client sends its request, then reads the reply, which starts with receiveAndThrowException;
 * a server reads the request and answers with sendNoException and the results, or with
 * sendException. Strings may be null and may be of any length.
 */
public interface IConnection {
	/**
	 * Starts a new request or reply; whatever was left unread of the one received last is
	 * dropped.
	 */
	void startSend() throws IOException;

	/**
	 * Valid only between startSend and endSend; the value is read back only by a receiveString at
	 * the same position.
	 */
	void sendString(String str) throws IOException;

	void sendBoolean(boolean b) throws IOException;

	/**
	 * Sends what was written since startSend as one piece.
	 */
	void endSend() throws IOException;

	/**
	 * Waits for the next request or reply; a call while one is still being read does nothing.
	 */
	void startReceive() throws IOException;

	/**
	 * Must match a sendString at the same position; at a boolean's position it misreads that byte
	 * and all later values.
	 */
	String receiveString() throws IOException;

	boolean receiveBoolean() throws IOException;

	/**
	 * Reads the marker that sendNoException or sendException wrote; after sendException it throws
	 * an Exception with the message the other side's exception had.
	 */
	void receiveAndThrowException() throws Exception;

	/**
	 * Ends reading; what is left unread is dropped.
	 */
	void endReceive() throws IOException;

	/**
	 * Tells the other side that no exception follows.
	 */
	void sendNoException() throws IOException;

	/**
	 * Sends the exception's class name and message, for receiveAndThrowException.
	 */
	void sendException(Exception ex) throws IOException;
}
