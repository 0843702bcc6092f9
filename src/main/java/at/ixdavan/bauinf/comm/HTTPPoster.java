/*
 * Posts string messages to a fixed URL over HttpURLConnection. A caller opens a connection, sends
 * one message and closes it; the connection and its writer are kept in fields between these calls,
 * so the three run in that order on one instance. A message counts as delivered only when the
 * server answers with HTTP 200.
 */
package at.ixdavan.bauinf.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.log4j.Logger;

public class HTTPPoster {

	private static final int TIMEOUT_MS = 2000;
	private static final int MAX_RETRIES = 2;

	private static final Logger log = Logger.getLogger(HTTPPoster.class);

	private final URL url;

	private HttpURLConnection uc;
	private OutputStreamWriter writer;

	public HTTPPoster(URL url) {
		this.url = url;
	}

	/**
	 * @return true: connection successfully opened
	 */
	public boolean openConnection(){
		boolean connected;
		try {
			// Each call replaces the previous connection; connect and read timeouts are both 2000
			// ms.
			uc = (HttpURLConnection)url.openConnection();
			uc.setConnectTimeout(TIMEOUT_MS);
			uc.setReadTimeout(TIMEOUT_MS);
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setRequestMethod("POST");
			connected = true;
		} 
		catch (IOException e) {
			log.error("Unable to connect to Server");
			connected = false;
		}
		return connected;
	}

	/**
	 * @param message the message to be sent to the server
	 * @return true: message successful delivered
	 */
	public boolean sendMessage(String message) {
		// Writing is tried up to MAX_RETRIES (2) times; reading the response code then waits for
		// the server's answer.
		boolean delivered = send(message, MAX_RETRIES);
		if (delivered){
			long responseWaitStart = System.currentTimeMillis();
			delivered = false;
			try {
				if (this.uc.getResponseCode() == HttpURLConnection.HTTP_OK){
					delivered = true;
				}
				if (!delivered){
					log.error(createResponseInfoMessage(uc));
				}
				else if(log.isDebugEnabled()){
					log.debug(createResponseInfoMessage(uc));
				}
			} 
			catch (SocketTimeoutException e) {
				long time = System.currentTimeMillis() - responseWaitStart;
				log.error("Data has been sent to server, but there was no "
						+ "response from server in time, waited "+time+"ms", e);
			} 
			catch (IOException e) {
				log.error("Error while receiving response from server", 
						e);
			}
		}
		return delivered;
	}

	private static String createResponseInfoMessage(HttpURLConnection uc){
		StringBuilder msgBuilder = new StringBuilder("http response: ");
		try {
			msgBuilder.append(uc.getResponseCode());
			msgBuilder.append(' ');
			msgBuilder.append(uc.getResponseMessage());
			msgBuilder.append(" data in response: '");
			BufferedReader in = new BufferedReader(
					new InputStreamReader(uc.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				msgBuilder.append(line);
				msgBuilder.append(' ');
			}
			// Body lines are joined with a space each, and the trailing space becomes the closing
			// quote, e.g. lines ok and done give data in response: 'ok done'; with an empty body
			// the opening quote is overwritten by a quote.
			msgBuilder.setCharAt(msgBuilder.length()-1, '\'');
		} catch (Exception e) {
			// Any failure, such as a body that cannot be read, still returns the part built so
			// far.
			log.error("could not create response info message", e);
		}
		return msgBuilder.toString();
	}

	private boolean send(String message, int retryCount){
		boolean sent = false;
		int i = 0;
		while (!sent && i < retryCount){
			++i;
			//write bytes
			try {
				// Each attempt asks the connection for its output stream again; the writer is kept
				// so closeConnection can close it.
				writer = new OutputStreamWriter(uc.getOutputStream());
				writer.write(message);
				writer.flush();
				sent = true;
			}
			catch (SocketTimeoutException e) {
				log.error("Couldn't contact server in time. Please check the "
						+ "current server credentials", e);
			}
			catch (IOException e) {
				log.error("Unable to send message to Server", 
						e);
			}
		}
		return sent;
	}

	/**
	 * Closes the current connection to the server, meaning it tries to close
	 * the connection to the server, as well as disconnecting the socket with
	 * the server.
	 */
	@SuppressWarnings("static-access")
	public void closeConnection(){
		try {
			if (writer != null){
				writer.close();
			}
		} 
		catch (IOException e) {
			log.error("Error: Connection to Server not closed successfully");
		}
		//end connection
		if (uc != null){
			// Runs even when closing the writer failed, since that IOException is caught above.
			uc.disconnect();
		}
	}
}
