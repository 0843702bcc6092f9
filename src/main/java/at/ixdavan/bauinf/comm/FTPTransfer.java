package at.ixdavan.bauinf.comm;

import java.io.File;
import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 * Uses the linux ftp client to upload files to an ftp server. 
 * It uses '/bin/bash' and 'ftp' for that task.
 * <br>
 * Requirements: <br>
 * <ul>
 * <li>ftp client has to be installed</li>
 * <li>ftp client has to work under /bin/bash</li> 
 * </ul> 
 */
public class FTPTransfer{
	private static final Logger log = Logger.getLogger(FTPTransfer.class);
	
	//should be stored secure
	private String host, user, password;
	

	public FTPTransfer(String host, String user, String password){
		this.host = host;
		this.user = user;
		this.password = password;
		
		// Both programs are probed at construction, so a missing bash or ftp client fails fast
		// with a RuntimeException instead of on the first transfer.
		if (!executeScript("/bin/bash", "#!/bin/sh\nexit 0\n", null)
				|| !executeScript("ftp", "quit\n", null)){
			throw new RuntimeException("bash script or console ftp functionality not available");
		}
	}

	
	public boolean transferFile(File file){
		// The process runs in the file's parent directory because the script passes only the bare
		// file name to put.
		boolean executed = executeScript("/bin/bash", createScript(file), file.getAbsoluteFile().getParentFile());
		
		if (!executed){
			log.error("could not transfer file: " + file);
		}
		return executed;
	}
	
	
	/**
	 * use bash language only !
	 */
	private boolean executeScript(String program, String script, File directory){
		boolean executed = false;
		
		try {
	        Process process = Runtime.getRuntime().exec(program, null, directory);
	        
	        PrintStream writer = new PrintStream(process.getOutputStream());
	        writer.print(script);
	        writer.flush();
	        
	        // Output streams are never read, so a program that writes a lot of output could block
	        // here.
	        process.waitFor();
	        int exitVal = process.exitValue();
	        
	        writer.close();
	        if (exitVal == 0){
	        	executed = true;
	        }
		}
		catch (Exception e) {
			log.error("could not execute script with program: " + program, e);
		}
        
        return executed;
	}
	
	
	private String createScript(File file){
		// ftp -n turns off auto-login, so the credentials are sent explicitly with quote USER and
		// quote PASS. The ftp client exits 0 even when connect, login or put fail, so the script
		// exits with the result of looking for the server's reply 226 or 250 to the put (-v shows
		// the replies).
		return "#!/bin/bash\nHOST='" + escapeForSingleQuotes(host) 
				+ "'\nUSER='" + escapeForSingleQuotes(user) 
				+"'\nPASSWD='" + escapeForSingleQuotes(password) 
				+ "'\nFILE='" + escapeForSingleQuotes(file.getName())
				+ "'\nftp -n -v $HOST <<END_SCRIPT | grep -E '^(226|250) ' >/dev/null"
				+ "\nquote USER $USER"
				+ "\nquote PASS $PASSWD"
				+ "\nput $FILE"
				+ "\nquit"
				+ "\nEND_SCRIPT"
				+ "\nexit $?\n";
	}
	
	
	/**
	 * Makes a value safe to be placed between single quotes in a bash script.
	 */
	private static String escapeForSingleQuotes(String value){
		// Ends the quoted string, adds an escaped quote, then reopens it. Example: it's becomes
		// it'\''s.
		return value == null ? null : value.replace("'", "'\\''");
	}
}
