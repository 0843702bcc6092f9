/*
 * Formats each Command as one tab-separated line with the time in the first column; unless
 * log_with_system_time is set, that time is shifted by the time of the first command this instance
 * logged.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.PrefsRepository;

public abstract class SampleLogStrategy implements ImmediateProcessingStrategy {
	private final boolean LOG_WITH_SYSTEM_TIME = PrefsRepository.getPrefs("General")
			.getBoolean("log_with_system_time", false);

	private double fFirstLoggedTime = -1;

	protected abstract double[] commandToFileFormat(Command newData);

	@Override
	public String createSampleFileString(Command newData) {

		double[] data = commandToFileFormat(newData);

		/* apply time compensation */
		double msgTime = data[0];
		if (!LOG_WITH_SYSTEM_TIME) {
			if (fFirstLoggedTime <= 0) {
				fFirstLoggedTime = newData.getTime();
			}
			msgTime = msgTime - fFirstLoggedTime;
		}

		StringBuilder b = new StringBuilder(data.length * 4);
		b.append(msgTime);
		b.append('\t');

		for (int i = 1; i < data.length; i++) {
			b.append(data[i]);
			b.append('\t');
		}
		// Removes the tab after the last value; the time column always appends one, so the builder
		// is never empty here.
		b.deleteCharAt(b.length() - 1);

		return b.toString();
	}

}
