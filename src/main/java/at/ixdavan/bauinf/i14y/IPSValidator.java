package at.ixdavan.bauinf.i14y;

import org.w3c.dom.Document;

public interface IPSValidator {

	/**
	 * Test whether the XML document file is a valid IPS XML document.
	 * @param doc the XML document to test.
	 * @return True, if the document is a valid IPS XML document.
	 * @throws Exception if the validation process fails.
	 */
	boolean isValid(Document doc) throws Exception;

	/**
	 * Clones the instance of this validator.
	 * @return A clone of this instance.
	 */
	IPSValidator cloneInstance();

	/**
	 * Accepts every document, so validation never rejects anything.
	 */
	public static class DummyValidator implements IPSValidator {

		public IPSValidator cloneInstance() {

			return new DummyValidator();
		}

		public boolean isValid(Document doc) throws Exception {

			return true;
		}
	}
}
