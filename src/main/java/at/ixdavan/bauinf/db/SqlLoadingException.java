/*
 * A runtime exception carrying only a cause; RuntimeException derives its message from that
 * cause's toString.
 */
package at.ixdavan.bauinf.db;

/**
 * Unchecked wrapper of an SQLException thrown while loading items from the database, so that
 * the loading methods need not declare it.
 */
public class SqlLoadingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SqlLoadingException(Throwable cause) {
		super(cause);
	}
}
