/*
 * Downloads data over HTTP with HttpURLConnection, either into memory as a byte array or straight
 * into a file, and can ask with a HEAD request whether a resource changed since a given date.
 * Every request sets a shared User-Agent header, resets the instance's downloadError and
 * downloadInfo, and records response metadata in a fresh DownloadInfo. Public entry points call a
 * private worker and then read downloadError from that same instance, so one instance serves one
 * request at a time. A running GET can be stopped through abortCurrentDownload, which sets a flag
 * that the read loops check after each chunk.
 */
package com.beltavio.android.backend.sync;

import android.content.Context;
import android.util.Log;

import at.ixdavan.bauinf.comm.FileTransferListener;
import at.ixdavan.bauinf.comm.HttpGetter;

import com.beltavio.android.backend.R;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Platform specific implementation of the HttpGetter. Downloads data from the
 * web by sending GET requests over an HttpURLConnection.
 */
public class AndroidHttpGetter implements HttpGetter {

    private static String TAG = "AndroidHttpGetter"; //$NON-NLS-1$ 

    /**
     * Sent alone as the User-Agent when the full header could not be built, and used as the prefix
     * of the full header.
     */
    private static final String BELTAVIO_USER_AGENT_STRING_START = "BELTAVIO"; //$NON-NLS-1$

    /**
     * Shared by all instances; stays null until a context and package info are available, so each
     * request retries building it until that succeeds.
     */
    private static String beltavioUserAgentHeader = null;

    private final boolean ALLOW_ALL_CERTIFICATES = true;
    /**
     * Multiplied with the Content-Length to estimate the space a download needs and the total used
     * for progress.
     */
    private final float AVERAGE_DB_ZIP_COMPRESSION_FACTOR = 1.1f; 

    /**
     * Set by abortCurrentDownload and cleared by the read loop that acts on it.
     */
    private boolean abortDownload = false;

    /**
     * Outcome of the most recent request on this instance; null means success.
     */
    private Error downloadError = null;
    /**
     * Starts with a null URL so getLastDownloadInfo has an object to return before any request.
     */
    private DownloadInfo downloadInfo = new DownloadInfo(null);

    public AndroidHttpGetter() {
    }

    /**
     * Sets the Default user agent string for the given URL connection
     * 
     * @param urlConnection
     */
    public static void setBeltavioAgentHeader(HttpURLConnection urlConnection) {

    	// Checked once without the lock and again inside it, so the header is normally built once
    	// and later calls skip synchronization.
    	if (beltavioUserAgentHeader == null) {
	        synchronized (AndroidHttpGetter.class) {
	            // Check again in case it was set while waiting for the lock
	            if (beltavioUserAgentHeader == null) {
	                // If no context is available nothing is cached, and this call falls back to
	                // the plain prefix below.
	                Context context = AndroidTaskProvider.getActivityContext();
	                if (context != null) {
	                    try {
	                	    String packageName = context.getPackageName();
	                        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
	                        // Gives values such as BELTAVIO/<package>/<versionCode>.
	                        beltavioUserAgentHeader = BELTAVIO_USER_AGENT_STRING_START + "/"+packageName+"/"+versionCode;
	                    } catch (Exception e) {
	                        Log.e(TAG, "could not create User-Agent string", e);
	                    }
	                }
	            }
	        }
    	}

        if (beltavioUserAgentHeader != null) {
            urlConnection.setRequestProperty("User-Agent", beltavioUserAgentHeader); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            urlConnection.setRequestProperty("User-Agent", BELTAVIO_USER_AGENT_STRING_START); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }


    /**
     * Get data from the url String with the GET method
     * 
     * @param url
     *            URL to get the data from
     * @return The received data or null if an error occurred
     */
    private byte[] getDataFromUrl(URL url) {
        HttpURLConnection urlConnection = null;
        ByteArrayOutputStream outputStream = null;
        byte[] result = null;
        // Clears the previous request's state; getBinaryData reads downloadError right after this
        // method returns.
        downloadError = null;
        downloadInfo = new DownloadInfo(url);

        outputStream = new ByteArrayOutputStream();

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            setBeltavioAgentHeader(urlConnection);
            urlConnection.setRequestMethod("GET"); //$NON-NLS-1$

            int status = urlConnection.getResponseCode();
            this.downloadInfo.updateInfo(urlConnection);

            // Any status other than 200, including redirects or 304, counts as an error and leaves
            // the result null.
            if (status != HttpURLConnection.HTTP_OK) {
                downloadError = Error.UNSPECIFIED;
            } else {
                InputStream is = urlConnection.getInputStream();
                byte[] buffer = new byte[65535];
                int bytesRead = -1;
                while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    // The flag is checked after the chunk is written, so the last chunk is still
                    // buffered; setting downloadError means the finally block drops the whole
                    // buffer and returns null.
                    if (this.abortDownload) {
                        Log.d(TAG, "HTTP_GET aborted"); //$NON-NLS-1$
                        downloadError = Error.DOWNLOAD_ABORTED;
                        this.abortDownload = false;
                        break;
                    }
                }

            }

        } catch (IOException e) {
            Log.e(TAG, "failed with '" + e.getMessage() + "' to download url=" + url, e);
            downloadError = Error.NO_ROUTE_TO_HOST;
        } catch (Exception e) {
            Log.e(TAG, "uncategorized exception for url=" + url, e);
            downloadError = Error.UNSPECIFIED;

        } finally {
            // close the stream
            try {
                // The byte array is only built when nothing failed or was aborted, which is why
                // errors return null instead of partial data.
                if (downloadError == null) {
                	// Download completed successfully
                    outputStream.flush();
                    result = outputStream.toByteArray();
                }
            } catch (IOException e) {
                Log.e(TAG, "exception while flushing FileOutputStream", e); //$NON-NLS-1$
                downloadError = Error.UNSPECIFIED;
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "exception while closing FileOutputStream", e); //$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * Get data from the url String with the GET method and write the data
     * directly to the file.
     * 
     * @param url
     *            URL to get the data from.
     * @param file
     *            File to write the data to.
     * @return true, if no error occurred, false otherwise.
     */
    private boolean getFileFromUrl(URL url, File file, FileTransferListener fileTransferListener) {
        HttpURLConnection urlConnection = null;
        FileOutputStream out = null;
        // The result is false as long as an error may occur
        boolean result = false;
        downloadError = null;
        downloadInfo = new DownloadInfo(url);

        try {
            // The file is opened and truncated before the connection is made, so on any later
            // failure it is left empty or partly written.
            out = new FileOutputStream(file);
            urlConnection = (HttpURLConnection) url.openConnection();
            setBeltavioAgentHeader(urlConnection);
            urlConnection.setRequestMethod("GET"); //$NON-NLS-1$

            int status = urlConnection.getResponseCode();
            this.downloadInfo.updateInfo(urlConnection);

            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "aborted with HttpStatus: " + status); //$NON-NLS-1$
                downloadError = Error.UNSPECIFIED;
            } else {
            	// HTML responses are rejected, only files are expected here
            	String contentType = urlConnection.getContentType();
            	// A text/html response usually means an error or login page rather than the
            	// expected file, so it is rejected before any bytes are written.
            	if(contentType != null && contentType.toLowerCase().contains("text/html")){
            		Log.e(TAG, "Aborting download  from " + url.toString() + ": " + contentType + " is not a valid HTTP content type for files (text/html not allowed with this method)");
            		downloadError = Error.UNSPECIFIED;
            	} else {
		            InputStream is = urlConnection.getInputStream();
		
		            // Example: a Content-Length of 100 MB gives an estimate of 110 MB; an unknown
		            // length (-1) gives (long)-1.1, which is -1.
		            long fileSize = (long)(AVERAGE_DB_ZIP_COMPRESSION_FACTOR * urlConnection.getContentLength());
		
		            // Only 70% of the free space on the file's partition counts as usable. With
		            // 200 MB free that is 140 MB, so missingSpace for the 110 MB estimate is -30
		            // MB and the download goes ahead.
		            long requiredFreeSpace = (long)((double)file.getFreeSpace()*0.7);
		            // With an unknown length the estimate is -1, so missingSpace is always
		            // negative and the space check never blocks the download.
		            long missingSpace = fileSize - requiredFreeSpace;
		            if (missingSpace < 0) {
		                int downloadProcessStatus = 0;
		                long bytesReceived = 0;
		
		                byte data[] = new byte[65535];
		                int bytesRead = -1;
		
		                Log.d(TAG, "start reading from HttpURLConnection and writing to file (url=" + url + ", file="+file+")"); //$NON-NLS-1$ //$NON-NLS-2$
		                while ((bytesRead = is.read(data, 0, data.length)) != -1) {
		                    // writing the data to the file
		                    out.write(data, 0, bytesRead);
		                    // As with the in-memory download, the current chunk is already in the
		                    // file when the abort is noticed.
		                    if (this.abortDownload) {
		                        Log.d(TAG, "HTTP_GET aborted (url=" + url + ", file="+file+")"); //$NON-NLS-1$ //$NON-NLS-2$
		                        downloadError = Error.DOWNLOAD_ABORTED;
		                        this.abortDownload = false;
		                        break;
		                    }
		
		                    if (fileTransferListener != null) {
		                        bytesReceived += bytesRead;
		                        // Example: 55 MB received out of a 110 MB estimate gives 50. Since
		                        // the estimate is 1.1 times the real length, a complete download
		                        // ends near 90 rather than 100. With an estimate of -1 the value
		                        // is negative and no progress is ever reported.
		                        int newProcessStatus = (int) (bytesReceived * 100.0 / fileSize);
		                        // Reports only when the whole percentage rises, so the listener is
		                        // called at most once per percent rather than once per chunk.
		                        if (newProcessStatus > downloadProcessStatus) {
		                            downloadProcessStatus = newProcessStatus;
		                            fileTransferListener.setProgress(bytesReceived, fileSize,
		                                    downloadProcessStatus, 1, 1);
		                        }
		                    }
		                }
		                Log.d(TAG, "completed reading from HttpURLConnection and writing to file " + file); //$NON-NLS-1$
		            } else {
		                // Not enough space is reported to the user with a long message in
		                // megabytes, while the caller only sees a generic error code.
		                downloadError = Error.UNSPECIFIED;
		                Log.e(TAG, "Not enough internal disk space. " + (missingSpace / 1024 / 1024) + " MB more needed to install!"); //$NON-NLS-1$
		                AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.not_enough_internal_disk_space)
		                               + '\n' + (missingSpace / 1024 / 1024) + " "
		                               + AndroidTaskProvider.getString(R.string.mb_more_needed_to_start));
		            }
            	}
            }
        } catch (IOException e) {
            Log.e(TAG, "failed with '" + e.getMessage() + "' to download url=" + url, e); //$NON-NLS-1$ //$NON-NLS-2$
            Log.e(TAG, e.getMessage(), e);
            downloadError = Error.NO_ROUTE_TO_HOST;
        } catch (Exception e) {
            Log.e(TAG, "uncategorized exception for url=" + url, e); //$NON-NLS-1$
            downloadError = Error.UNSPECIFIED;
        } finally {
            // close the stream
            try {
                // Flushing only after success means a flush failure can still turn a finished
                // download into an error.
                if (downloadError == null) {
                	// Download completed successfully
                	out.flush();
                }
            } catch (IOException e) {
                Log.e(TAG, "exception while flushing FileOutputStream", e); //$NON-NLS-1$
                downloadError = Error.UNSPECIFIED;
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "exception while closing FileOutputStream", e); //$NON-NLS-1$
            }
            // The connection is released here on every path, unlike the in-memory download, which
            // only closes its buffer.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            // Computed after the flush, so a flush failure is reflected in both the return value
            // and the listener code.
            result = (downloadError == null);
            if (fileTransferListener != null) {
                // Error codes for the listener: 0 success, 1 aborted, 2 IOException
                // (NO_ROUTE_TO_HOST), 7 any other error.
                int downloadErrorCode = 0;
                if (downloadError == Error.DOWNLOAD_ABORTED) {
                    downloadErrorCode = 1;
                } else if (downloadError == Error.NO_ROUTE_TO_HOST) {
                    downloadErrorCode = 2;
                } else if (downloadError != null) {
                    downloadErrorCode = 7;
                }
                Log.i(TAG, "finished with transferStatusCode=" + downloadErrorCode); //$NON-NLS-1$
                fileTransferListener.finished(result, downloadErrorCode);
            }
        }
        return result;
    }

    /**
     * Sends an HTTP GET request to the given URL and returns everything as a
     * byte array.
     * 
     * @param url
     *            The URL
     * @return the data as a byte array
     */
    @Override
    public BinaryResult getBinaryData(URL url) {
        Log.d(TAG, "Receiving data from url " + url); //$NON-NLS-1$
        byte[] receivedData = getDataFromUrl(url);
        // Pairs the data with downloadError as set by getDataFromUrl. On any error the data is
        // null and the error is non-null.
        BinaryResult binaryResult = new BinaryResult(receivedData, downloadError);
        Log.d(TAG, "Received data size " + (receivedData != null ? receivedData.length : 0) + "bytes, downloadError=" + downloadError); //$NON-NLS-1$
        return binaryResult;
    }

    public boolean downloadFile(URL url, File file, FileTransferListener fileTransferListener) {
        Log.d(TAG, "Receiving file from url " + url); //$NON-NLS-1$
        boolean downloadSucessful = getFileFromUrl(url, file, fileTransferListener);
        // The logged size is whatever reached the file, so after a failure it shows the partial or
        // empty length.
        Log.d(TAG, "Received data size " + file.length() + "B for file " + file.getAbsolutePath()); //$NON-NLS-1$
        return downloadSucessful;
    }

    /**
     * Returns true only for status 200. Status 304 returns false without an error, and any other
     * status or exception returns false with downloadError set to UNSPECIFIED, so callers must
     * check downloadError to tell "unchanged" from "failed".
     */
    public boolean isNewerFileAvailable(URL url, String lastModifiedDate) {
        HttpURLConnection urlConnection = null;
        boolean resourceModified = false;
        downloadError = null;
        downloadInfo = new DownloadInfo(url);

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            setBeltavioAgentHeader(urlConnection);
            urlConnection.setRequestMethod("HEAD"); //$NON-NLS-1$
            // The date is sent as given without parsing; the server decides whether it is newer
            // than the resource.
            urlConnection.setRequestProperty("If-Modified-Since", lastModifiedDate); //$NON-NLS-1$

            int status = urlConnection.getResponseCode();
            this.downloadInfo.updateInfo(urlConnection);

            if (status == HttpURLConnection.HTTP_OK) {
                // resource is modified
                resourceModified = true;
            }

            if (status == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "resource modified: " + url); //$NON-NLS-1$
            } else if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "resource NOT modified: " + url); //$NON-NLS-1$
            } else {
                Log.e(TAG, "unexpected HttpStatus: " + status); //$NON-NLS-1$
                downloadError = Error.UNSPECIFIED;
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get HEAD for url=" + url, e); //$NON-NLS-1$
            downloadError = Error.UNSPECIFIED;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return resourceModified;
    }

    @Override
    public void abortCurrentDownload() {
        Log.d(TAG, "Received HTTP_GET abort command"); //$NON-NLS-1$
        // Only the GET read loops read the flag. If no download is running it stays set, and the
        // next download stops after its first chunk.
        this.abortDownload = true;
    }

    /**
     * Holds the metadata of the most recent request on this instance, including failed ones, since
     * each request replaces it before connecting.
     */
    public DownloadInfo getLastDownloadInfo() {
        return this.downloadInfo;
    }

    /**
     * Snapshot of one response's status code, length and selected headers, filled by updateInfo
     * once the status is known.
     */
    public static class DownloadInfo {
        private int httpStatusCode;
        private int httpContentLength;
        private String httpLastModifiedField;
        private String httpContenDispositionFilename;
        public final URL url;

        protected DownloadInfo(URL url) {
            this.url = url;
        }

        /**
         * Called after getResponseCode has already succeeded, so the headers are available. If
         * reading them throws, the fields keep their defaults (0 or null) and the error is only
         * logged.
         */
        protected void updateInfo(HttpURLConnection urlConnection) {
            try {
                this.httpStatusCode = urlConnection.getResponseCode();
                this.httpContentLength = urlConnection.getContentLength();
                updateHttpLastModifiedField(urlConnection);
                updateHttpContenDispositionFilename(urlConnection);
            } catch (IOException e) {
                Log.e(TAG, "exception while updating DownloadInfo", e); //$NON-NLS-1$
            }
        }

        /**
         * Only set when the header exists, so a missing Last-Modified leaves the field null.
         */
        private void updateHttpLastModifiedField(HttpURLConnection urlConnection) {
            String header = urlConnection.getHeaderField("Last-Modified");
            if (header != null) {
                this.httpLastModifiedField = header;
            }
        }

        private void updateHttpContenDispositionFilename(HttpURLConnection urlConnection)
                throws UnsupportedEncodingException {
            String header = urlConnection.getHeaderField("Content-Disposition");
            if (header != null) {
                final String filenameSearchString = "filename=\""; //$NON-NLS-1$
                int filenameStart = header.indexOf(filenameSearchString);
                // Example: for attachment; filename="a%20b.zip" the search string starts at index
                // 12, and adding 10 (its length) gives 22, the first character of the name. A
                // match at index 0 is skipped.
                if (filenameStart > 0) {
                    filenameStart += 10;
                    // Uses the last quote in the header, so the name runs up to the final quote
                    // even if more text follows it.
                    int filenameEnd = header.lastIndexOf('\"');
                    if (filenameEnd > filenameStart) {
                        // URL-decodes the name, so "a%20b.zip" becomes "a b.zip" and a '+' also
                        // becomes a space.
                        this.httpContenDispositionFilename = URLDecoder.decode(
                                header.substring(filenameStart, filenameEnd), "UTF-8");
                    } else {
                        Log.e(TAG, "could not find ending \" in " + header);
                    }
                }
            }
        }

        public String getHttpLastModifiedField() {
            return this.httpLastModifiedField;
        }

        public String getHttpContenDispositionFilename() {
            return this.httpContenDispositionFilename;
        }

        public int getHttpStatusCode() {
            return this.httpStatusCode;
        }
    }
}
