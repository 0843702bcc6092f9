package com.beltavio.db.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * InputStream over a database stream that owns its ResultSet. It closes both on error, at end of
 * stream, or once the expected byte count is used up, whichever comes first.
 */
public class DatabaseStream extends InputStream {

	private static final Logger log = Logger.getLogger(DatabaseStream.class);

	private ResultSet result;

	private InputStream dbStream;

	private boolean dbStructuresOpen = true;
	private boolean closeCalled = false;

	/**
	 * Counts down from the size given by the caller. Reaching 0 closes the source even if it still
	 * has data, e.g. 100 expected bytes read as 60 + 40 closes after the second read.
	 */
	private int availableBytes;

	public DatabaseStream(final ResultSet result, final InputStream dbStream, final int availableBytes) {
		this.result = result;
		this.dbStream = dbStream;
		this.availableBytes = availableBytes;
	}

	/**
	 * Returns the number of bytes still left of the count initially given.
	 * If the underlying stream is already exhausted then {@code 0} is returned.
	 */
	@Override
	public int available() {
		// Remaining count per the caller's figure, not a probe of the underlying stream.
		return availableBytes;
	}

	/**
	 * Reads a single byte from the stream and delegates this to the underlying stream
	 * if the DB structures are open.
	 * <br>
	 * If they are not open any more then {@code -1} is returned to indicate, that
	 * no more data is available, or an {@link IOException} is thrown if {@link #close()}
	 * was called.
	 * <br>
	 * If either the underlying stream or the DB structures reach their end, then all open
	 * DB structures are closed automatically.
	 */
	@Override
	public int read() throws IOException {

		int readByte = -1;

		/*
		 * Only read from stream if it is open
		 */
		if (this.dbStructuresOpen) {

			/*
			 * Try reading byte from stream
			 */
			try {
				readByte = this.dbStream.read();
			} catch (final IOException ioex) {
				log.error("could not read from stream", ioex);
				// The database structures are released before the exception propagates, so later
				// reads return -1 or throw "stream already closed".
				this.close();
				throw ioex;
			}

			/*
			 * Decrement available bytes as long as not EOS
			 */
			this.availableBytes = (readByte == -1) ? 0 : (this.availableBytes - 1);

			/*
			 * Close structures if at EOS
			 */
			this.closeIfPossible();

		} else if (this.closeCalled) {
			// After automatic closing (EOS or count reached), reads return -1. Only an explicit
			// close() makes further reads throw.
			throw new IOException("stream already closed");
		}

		return readByte;
	}

	/**
	 * Reads byte blocks from the underlying stream if the DB structures are open, otherwise
	 * {@code -1} is returned to indicate that no data was read, or an {@link IOException} is
	 * thrown if {@link #close()} was called.<br>
	 * <br>
	 * Either the underlying stream or the {@link DatabaseStream} itself reaches its end,
	 * the corresponding DB structures are closed automatically.
	 */
	@Override
	public int read(final byte[] readBuffer, final int offset, final int length) throws IOException {

		int bytesRead = -1;

		/*
		 * Read from stream if it is open
		 */
		if (this.dbStructuresOpen) {

			/*
			 * Try reading from stream
			 */
			try {
				bytesRead = this.dbStream.read(readBuffer, offset, length);
			} catch (final IOException ioex) {
				log.error("could not read from stream", ioex);
				this.close();
				throw ioex;
			}

			/*
			 * Decrement available bytes as long as not EOS
			 */
			this.availableBytes = (bytesRead == -1) ? 0 : (this.availableBytes - bytesRead);

			/*
			 * Close structures if at EOS
			 */
			this.closeIfPossible();

		} else if (this.closeCalled) {
			throw new IOException("stream already closed");
		}

		return bytesRead;
	}

	/**
	 * Closes all open DB structures if not already done.
	 */
	@Override
	public void close() {
		this.closeCalled = true;
		this.closeDbStructures();
	}

	/**
	 * Checks if the underlying stream can be closed. If this is the case the DB
	 * structures are closed.
	 */
	private void closeIfPossible() {

		/*
		 * No bytes left means the DatabaseStream reached its end
		 */
		if (this.availableBytes <= 0) {
			this.closeDbStructures();
		}
	}

	/**
	 * Closes the result set and the underlying stream if they are still open.
	 */
	private void closeDbStructures() {
		/**
		 * If this method is called multiple times, this step
		 * is skipped.
		 */
		if (this.dbStructuresOpen) {

			/*
			 * Close ResultSet object
			 */
			if (this.result != null) {
				try {
					this.result.close();
				} catch (final SQLException sqlex) {
					log.error("could not close result set", sqlex);
				}

				// remove object to allow for gc
				this.result = null;
			}

			/*
			 * Close InputStream
			 */
			if (this.dbStream != null) {
				try {
					this.dbStream.close();
				} catch (final IOException ioex) {
					log.error("could not close input stream", ioex);
				}

				// remove object to allow for gc
				this.dbStream = null;
			}
		}

		// Set unconditionally, so repeated calls stay idempotent and available() reports 0
		// afterwards.
		this.dbStructuresOpen = false;
		this.availableBytes = 0;
	}
}
