package at.ixdavan.bauinf.player;

/**
 * Parses lines. Each line describes a time-dependent event, which is returned as {@link TimedData}.
 * <p>
 * Let us assume the following simple syntax of the line to be parsed:
 *
 * <pre>
 *    &lt;timeStamp must be numerical&gt;:&lt;some space-separated Command&gt;
 * </pre>
 *
 * This method could be implemented as follows by splitting the String in the middle and parsing the first part as long.
 */
public interface TimedDataParser {
    /**
     * <p>
     * Parses the specified line to obtain the time and the data described by this line.
     *
     * @param line
     *            the line to be parsed
     * @return the parse result as a timed data (the time stamp is parsed as a long value; and the data can be everything
     *         which the implemented parser provides) or
     *         <code>null</code> if the given line could not be parsed (and thus should be ignored)
     */
    TimedData parseLine(String line);

    /** Does not parse anything but returns null as parser result for each line */
    static final TimedDataParser DUMMY = new TimedDataParser() {
        // Returns null, which by the contract of parseLine means the line is ignored, so every
        // line is skipped.
        @Override
        public TimedData parseLine(String line) {
            return null; /* ignore all lines */
        }
    };
}
