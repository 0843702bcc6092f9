package at.ixdavan.bauinf.i14y;

import org.apache.log4j.Logger;

public class IPSValidatorFactory {

	private static IPSValidator prototype;
	private final static Logger log = Logger.getLogger(IPSValidatorFactory.class);
	
	/**
	 * If no prototype is set, DummyValidator will be used!!! 
	 * (i.e. all IPS passed to the validator will pass the test!) 
	 * @param prototype the prototype 
	 */ 
	public static void setPrototype(IPSValidator prototype) {
		IPSValidatorFactory.prototype = prototype;
	}

	/**
	 * Each call returns a new clone of the prototype, so callers never share a validator instance.
	 */
	public final static IPSValidator newValidator() {
		// The static field is read once into a local, so the null check and the clone use the same
		// value even if setPrototype runs at the same time.
		IPSValidator local = prototype;
		if (local != null) {
			local = local.cloneInstance();
		} else {
			local = new IPSValidator.DummyValidator();
			log.debug("no IPSValidator prototype available, use IPSValidator.DummyValidator instance");
		}
		
		return local;
	}


}
