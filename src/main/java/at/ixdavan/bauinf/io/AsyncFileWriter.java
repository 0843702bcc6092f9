/*
 * A Writer that copies each write into its own char array and queues it in a collecting list
 * instead of writing at once. When the list reaches the threshold and no batch is pending, it is
 * handed to a daemon thread, which writes it through a 64 KB BufferedWriter and flushes. flush
 * waits for a pending batch to finish and then writes the rest from the calling thread. close
 * stops the thread, which writes what is left, and then closes the file.
 */
package at.ixdavan.bauinf.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class AsyncFileWriter extends Writer implements Runnable {

    private static final Logger log = Logger.getLogger(AsyncFileWriter.class);


    public static final String DEFAULT_THREAD_NAME = "File Writer";
    public static final int DEFAULT_BUFFER_THRESHOLD = 50;
    public static final String LINE_SEPARATOR;
    
    private static final long FLUSH_WAIT_CYCLE = 10;
    
    private static final int BUFFERED_WRITER_SIZE = 64*1024;

    static {
        String tmp = null;
        try {
        	tmp = System.getProperty("line.separator");
        } catch (Exception e) {
        	log.fatal("Could not get system property 'line.separator'", e);
        	tmp = "\n";
        }
    	LINE_SEPARATOR = tmp;
    }
    
    private boolean continueRunning = true;
    private Thread enclosingThread = null;
    private ArrayList<char[]> readyToWriteData = null;
    /**
     * Filled by the write methods. It is swapped out for a new list whenever it is handed over as
     * readyToWriteData.
     */
    private ArrayList<char[]> collectingBuffer = new ArrayList<char[]>(DEFAULT_BUFFER_THRESHOLD);
    private final int bufferThreshold;
	private final BufferedWriter writer;
    
    public AsyncFileWriter(File outputFile, int bufferThreshold, String threadName, boolean append) throws IOException {
    	// The append flag is passed on to FileWriter here.
    	this.writer = new BufferedWriter(new FileWriter(outputFile, append), BUFFERED_WRITER_SIZE);
    	this.bufferThreshold = bufferThreshold;
		// The thread is a daemon, so it does not keep the JVM alive. Data still queued is written
		// only through flush or close.
		Thread t = new Thread(this, threadName);
		t.setDaemon(true);
		// set here too, so a close before the thread runs can join it
		enclosingThread = t;
		t.start();
    }
    
    public AsyncFileWriter(File outputFile, int bufferThreshold, String threadName) throws IOException {
        this(outputFile, bufferThreshold, threadName, false);
    }
    
    public AsyncFileWriter(File outputFile) throws IOException {
        this(outputFile, DEFAULT_BUFFER_THRESHOLD, DEFAULT_THREAD_NAME, false);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        enclosingThread = Thread.currentThread();
        // The loop keeps going while a batch is pending, even after close has cleared the flag, so
        // a batch handed over just before close is still written.
        while ( continueRunning || this.readyToWriteData != null){
            ArrayList<char[]> tmp = this.readyToWriteData;
            if ( tmp != null ) {
                writeReadyData( tmp, writer );
                // Clearing the field after the write tells addCopyAndNotify that it may hand over
                // the next batch, and lets a busy-waiting flush return.
                this.readyToWriteData = null;
            } else {
                try {
                    synchronized(this){
                        // checked under the lock, so a notify of close or of a handed-over batch is not lost
                        if ( continueRunning && this.readyToWriteData == null ){
                            this.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    log.error("This thread should not be interrupted", e);
                }
            }
        }
        // Data still in the collecting list after the loop ends is written here. This covers data
        // below the threshold and data that piled up while a batch was pending.
        writeReadyData(this.collectingBuffer, writer);
        log.debug("finish thread");
    }
    
    /* (non-Javadoc)
	 * @see java.io.Writer#write(java.lang.String)
	 */
	public void write(String str) {
		this.write(str, 0, str.length());
	}

    /**
     * {@inheritDoc}
     */
    public void write(String str, int off, int len) {
        // Once close has cleared the flag, string writes throw instead of queuing data that the
        // stopped thread would no longer write.
        if ( !this.continueRunning ){
            throw new RuntimeException("Thread writing data is not running.");
        }
    	char[] newLine = new char[len];
    	// getChars takes an end index rather than a length, so off plus len is the end. For
    	// example, off 2 and len 3 copies chars 2 to 4.
    	str.getChars(off, len+off, newLine, 0);
    	addCopyAndNotify(newLine);
    }

    /**
     * {@inheritDoc}
     */
    public void write(int a) throws IOException {
        addCopyAndNotify(new char[]{(char)a});
    }


    /**
     * {@inheritDoc}
     */
	public void close() throws IOException {
		// The flag is cleared before the notify so the woken thread sees it false and leaves its
		// loop instead of waiting again.
		this.continueRunning = false;
		synchronized(this){
			this.notify();
		}
		try {
            // The join makes close wait until the thread has written its last data, so the
            // underlying writer is closed only after that.
            this.enclosingThread.join();
        } catch (InterruptedException e) {
            log.error("Flushing data not successful.", e);
        }
		this.writer.close();
	}

    /**
     * {@inheritDoc}
     */
	public void flush() {
	    // Busy-waits in 10 ms steps until the writer thread has written the handed-over batch.
	    while ( this.readyToWriteData != null ){
	        // wait until data processor is finished
	        try {
	            Thread.sleep(FLUSH_WAIT_CYCLE);
	        } catch (InterruptedException e) {
	            log.error("Interruption of busy waiting...", e);
	        }
	    }
	    if ( !this.collectingBuffer.isEmpty() ){
	        // This writes from the calling thread, after the writer thread has finished its batch.
	        writeReadyData(this.collectingBuffer, this.writer);
	        this.collectingBuffer.clear();
	    }
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#write(char[], int, int)
	 */
	public void write(char[] cbuf, int off, int len) throws IOException {
		char[] newLine = new char[len];
		System.arraycopy(cbuf, off, newLine, 0, len);
		addCopyAndNotify(newLine);
	}
	
    /**
     * Adds the data to the collecting buffer and hands the buffer over to the
     * writing thread once it reaches the threshold.
     * @param data
     */
    private void addCopyAndNotify(char[] data) {
        this.collectingBuffer.add(data);
        // With a threshold of 50, the 50th queued item hands the list over. If a batch is still
        // being written, the list keeps growing and is handed over on a later write once
        // readyToWriteData is null again.
        if ( this.collectingBuffer.size() >= this.bufferThreshold ){
            if ( this.readyToWriteData == null ){
                this.readyToWriteData = this.collectingBuffer;
                // The new list is sized at twice the threshold, leaving room for the case where it
                // grows past the threshold while a batch is pending.
                this.collectingBuffer = new ArrayList<char[]>(2*this.bufferThreshold);
                synchronized(this){
                    this.notify();
                }
            }
        }
    }

    /**
     * An IOException on one line is logged and the remaining lines are still written. Failures are
     * never thrown to the caller, and the writer is flushed once per batch.
     */
    private static final void writeReadyData(List<char[]> data, BufferedWriter writer) {
		for (Iterator<char[]> iter = data.iterator(); iter.hasNext();) {
			char[] dataLine = iter.next();
			try {
				writer.write( dataLine, 0, dataLine.length );
			} catch (IOException e) {
				log.error("Could not write sample line to file: " + new String(dataLine), e);
			}
		}
	    try {
	        writer.flush();
	    } catch (IOException e) {
	        log.error("Could not write data to file.", e);
	    }
	}

}
