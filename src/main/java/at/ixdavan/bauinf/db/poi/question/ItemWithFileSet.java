/*
 * Implemented by items that expose their attached files as an AbstractFileStoreSet of type E.
 */
package at.ixdavan.bauinf.db.poi.question;

public interface ItemWithFileSet<E extends AbstractFileStoreSet<?, ?, ?, ?>> {
	
	public E getFiles();

}
