/*
 * Contract for fetching a URL as bytes, with a way to abort the running download; results pair the
 * data with an Error value, one case of which marks an aborted download.
 */
package at.ixdavan.bauinf.comm;

import java.net.URL;

public interface HttpGetter {
	
	public static enum Error{
		UNSPECIFIED,
		/**
		 * if the download has been aborted by calling 
		 * {@link HttpGetter#abortCurrentDownload()}
		 */
		DOWNLOAD_ABORTED,
		NO_ROUTE_TO_HOST,
	}
	
	/**
	 * Generic holder shared by BinaryResult and StringResult; both values are set once in the
	 * constructor.
	 */
	public static abstract class AbstractResult<E> {
		private final E data;
		private final Error error;

		public AbstractResult(E data, Error error) {
			this.data = data;
			this.error = error;
		}

		public E getData() {
			return data;
		}

		public Error getError() {
			return error;
		}
	}

	public static class BinaryResult extends AbstractResult<byte[]>{
		public BinaryResult(byte[] data, Error error) {
			super(data, error);
		}

	}

	public static class StringResult extends AbstractResult<String>{
		public StringResult(String data, Error error) {
			super(data, error);
		}

	}

	public abstract BinaryResult getBinaryData(final URL url);

	public abstract void abortCurrentDownload();

}
