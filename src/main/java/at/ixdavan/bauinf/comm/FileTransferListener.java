/*
 * Receives progress and completion of file transfers; Demux fans each call out to several
 * listeners, and FileTransferAdapter gives empty defaults.
 */
package at.ixdavan.bauinf.comm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface FileTransferListener{

	public void setProgress(long bytesCopied, long bytesTotal, int percent, int itemsCopied, int itemsTotal);

	public void finished(boolean success, int errorCode);
	
	
	
	
	/*
	 * Demux
	 */
	
	public static class Demux implements FileTransferListener{
	
		private final List<FileTransferListener> listener = new ArrayList<FileTransferListener>();
		
		/**
		 * A null varargs array leaves the list empty; otherwise the listeners are kept in the
		 * given order.
		 */
		public Demux(FileTransferListener...listener){
			if (listener != null){
				this.listener.addAll(Arrays.asList(listener));
			}
		}
		
		@Override
		public void setProgress(long bytesCopied, long bytesTotal,
				int percent, int itemsCopied, int itemsTotal) {
			// Listeners are called in order, so an exception from one skips those after it.
			for (FileTransferListener listener : this.listener){
				listener.setProgress(bytesCopied, bytesTotal, percent, itemsCopied, itemsTotal);
			}
		}
	
		@Override
		public void finished(boolean success, int errorCode) {
			for (FileTransferListener listener : this.listener){
				listener.finished(success, errorCode);
			}
		}
	}
	
	
	
	
	
	/*
	 * Adapter
	 */
	
	public static abstract class FileTransferAdapter implements FileTransferListener{

		/**
		 * Both methods do nothing, so a subclass overrides only the callback it needs.
		 */
		@Override
		public void finished(boolean success, int errorCode) {
		}

		@Override
		public void setProgress(long bytesCopied, long bytesTotal,
				int percent, int itemsCopied, int itemsTotal) {
		}
		
	}
}
