package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** simple read-only line iterator
 * 
 * during the construction of this iterator
 * file handles are allocated or file contents
 * cached. the iterator resources are automatically
 * freed, when the last line in the file has been read,
 * or when the iterator is finalized.
 * this iterator can be used like this:
 * <dl>
 * <dt>simple interated visiting</dt>
 * <dd>
 *    <pre>
 *    //simple iterated visting
 *    LineIterator line_iter = new LineIterator( java.io.File );
 *    while ( line_iter.hasNext() ) {
 *        system.out.println(line_iter.next());
 *    }
 *    </pre>
 * </dd>
 * <dt>forward completion</dt>
 * <dd>
 *    <pre>
 *    //use the for-loop 
 *    LineIterator line_iter = new LineIterator( java.io.File );
 *    for (final String string: line_iter) {
 *        System.out.println(string);
 *    }
 *    </pre>
 * </dd>
 * </dl>
 * it is NOT POSSIBE to insert new values or remove lines
 * using this LineIterator!
 * */
public class LineIterator implements Iterator<String>, Iterable<String> {
    
    /**
     * Files larger than this are not rejected or switched to direct reading here; the constructors
     * never consult this value.
     */
    public static final long READ_CACHED_MAX_FILE_SIZE = 10*1000*1000;
    
    private final String information;
    private LineIteratorImpl iterator;
    
    private int lineCount = 0;

    /**
     * Each call returns a new LineIterator over a clone of the backend, so a for-each loop starts
     * from the first line again. The cached backend shares the line list, the direct backend
     * reopens the file.
     */
    @Override
    public Iterator<String> iterator() {
        return new LineIterator(this);
    }
    
    /**
     * After the source has been closed its backend list is null, so copying it fails; clone before
     * reading to the end.
     */
    public LineIterator( LineIterator self) {
        this.information = self.information;
        // The copy starts at line one and leaves lineCount at zero whatever position the source
        // had reached.
        this.iterator = self.iterator.clone();
    }

    public LineIterator( File file, boolean cacheFileContent )
    {
        if (cacheFileContent) { 
            this.iterator = new CashingIterator(file);
        } else {
            this.iterator = new DirectIterator(file);
        }
        this.information = "LineIterator: " + file;
    }
    
    /**
     * Caching is the default, so the whole file is read into memory during construction.
     */
    public LineIterator( File file ) {
        this(file, true);
    }
    
    public void close() {
        iterator.close();
    }
    
    /**
     * Reaching the end releases the resources right away. A second hasNext after that returns
     * false again.
     */
    @Override
    public boolean hasNext() {
        boolean hasNextLine = iterator.hasNextLine();
        if (!hasNextLine) {
            close();
        }
        return hasNextLine;
    }

    @Override
    public String next() {
        // The count goes up before the read, so a call that throws still counts as a line.
        ++lineCount;
        return iterator.nextLine();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String toString() {
        return information;
    }
    
    @Override
    public void finalize() {
        close();
    }
    
    
    /** returns the number of lines read until now. this number
     * changes as soon as the next call to {@link #next()} is performed.
     * 
     * @return the number of lines read
     */
    public int readLines() {
        return lineCount;
    }
    
    private static interface LineIteratorImpl {
        LineIteratorImpl clone();
        void close();
        boolean hasNextLine();
        String nextLine();
    }
    
    /**
     * Reads lazily with one line of lookahead, so only one line and the reader are held at a time.
     */
    private static class DirectIterator implements LineIteratorImpl {
        
        private File file;
        private BufferedReader reader;
        private String nextLine;
        
        
        public DirectIterator(File file) {
            this.file = file;
            try {
                reader = new BufferedReader(new FileReader(file));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        
        @Override
        public boolean hasNextLine() {
            // Reading ahead here means repeated hasNextLine calls consume no lines.
            prepareNextLine();
            return nextLine != null;
        }

        @Override
        public String nextLine() {
            prepareNextLine();
            
            if (nextLine == null) {
                throw new NoSuchElementException();
            }
            
            String tmp = nextLine;
            // Clearing the buffer makes the next call read a fresh line instead of returning the
            // same one again.
            nextLine = null;
            return tmp;
        }

        private void prepareNextLine() {
            // A null reader means end of file or closed; from then on nextLine stays null and no
            // more reads happen.
            if (reader != null && nextLine == null) {
                try {
                    nextLine = reader.readLine();
                    if (nextLine == null) {
                        closeAndSetNullReader();
                    }
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
        
        private void closeAndSetNullReader() {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                } finally {
                    // The reader is dropped even if close throws, so a second close does not try
                    // again.
                    reader = null;
                }
            }
        }
        
        @Override
        public void finalize() {
            closeAndSetNullReader();
        }
        
        @Override
        public LineIteratorImpl clone() {
            // Reopens the file from the start; after close the file is null and this would fail.
            return new DirectIterator(file);
        }

        @Override
        public void close() {
            closeAndSetNullReader();
            nextLine = null;
            file = null;
        }
    }
    
    /**
     * Reads the whole file during construction; clones share one list, each with its own position.
     */
    private static class CashingIterator implements LineIteratorImpl {
        
        private List<String> lines = new ArrayList<String>();
        private java.util.Iterator<String> lineIterator;
        
        private CashingIterator (CashingIterator other) {
            // re-use cached list with a fresh iterator
            this.lines = other.lines;
            // The list is shared without copying; closing a clone only drops its own reference.
            this.lineIterator = this.lines.iterator();
        }
        
        public CashingIterator( File file ) {
            // read the contents of the file into the string list
            BufferedReader reader;
            
            try {
                reader = new BufferedReader( new FileReader ( file ) );
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                // An IOException while reading skips this close and leaves the reader open.
                reader.close();
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            
            lineIterator = lines.iterator();
            
        }

        @Override
        public boolean hasNextLine() {
            return lineIterator != null && lineIterator.hasNext();
        }

        @Override
        public String nextLine() {
            // Throws NoSuchElementException at the end, which matches the direct backend.
            return lineIterator.next();
        }

        @Override
        public LineIteratorImpl clone() {
            return new CashingIterator(this);
        }

        @Override
        public void close() {
            if (lineIterator != null) {
                lineIterator = null;
            }
            if (lines != null) {
                lines = null;
            }
        }
        
    }

}
