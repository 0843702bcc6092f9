package at.ixdavan.bauinf.sensor;

public interface ImmediateProcessingStrategy {
	
	public final static ImmediateProcessingStrategy DO_NOTHING = new ImmediateProcessingStrategy() {

		// Relies on the command's own toString.
		public String createSampleFileString(Command dataElement) {
			return dataElement.toString();
		}

		// Returns the element unchanged.
		public Command firstProcessing(Command dataElement) {
			return dataElement;
		}
		
	};
	
	/**
     * This method is responsible for the immediate first-processing of a data
     * element.
     */
	public Command firstProcessing(Command dataElement);
	
	/**
     * Should create a string-field that contains all data that is relevant for
     * the resulting sample file.
     */
	public String createSampleFileString(Command dataElement);
}
