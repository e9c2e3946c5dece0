/*
 * Runs Perforce commands by starting the command line client as a separate process, optionally
 * writing a marshalled input dictionary to it, and reading its output as marshalled dictionaries.
 * genCmdPrefix builds the fixed leading arguments, and getFullCmd adds the command and its
 * arguments, or an argument file, to them, so refreshParams must run before exec or login.
 * tryConnect refreshes parameters and runs one command, and only after that succeeds does it
 * create the file, changelist and job access objects and set isConnected.
 */
package com.telsalix.p4api;

import com.telsalix.p4api.commands.IPerforceCommand;
import com.telsalix.p4api.specs.InputSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * <p>This class implements a connection via the standard perforce command line client
 * program.  The program is taken from the configured location, or "p4" on the path.
 * Commands are run with marshalled (-G) input and output.</p>
 * 
 * @see PerforceConnectionFactory
 */
public class PerforceConnection extends AbstractPerforceConnection {

	/**
	 * Above this many arguments, exec writes them to a temporary file passed with -x instead of
	 * putting them on the command line.
	 */
	private static final int MAX_COMMAND_ARGS = 30;

	/**
	 * Leading part of every command line, ending with -G and the connection's own arguments;
	 * getFullCmd copies it, and genCmdPrefix replaces it.
	 */
	private String[] cmdPrefix;

	/**
	 * (not for public consumption)
	 * See IPerforceConnection.
	 */
	public void refreshParams() throws PerforceException {
		// Built once so commands run during getConnectionInfo have a prefix, then rebuilt so it
		// reflects version and unicode as they stand after that call.
		genCmdPrefix(params.getCommandLineArgs(unicode));
		getConnectionInfo();
		genCmdPrefix(params.getCommandLineArgs(unicode));
	}

	/**
	 * (not for public consumption)
	 * See IPerforceConnection.
	 */
	public void tryConnect() throws PerforceException {
		refreshParams();
		// If this command throws, the access objects are not created and isConnected stays
		// unchanged.
		exec(3, new String[0]);
		fileAccess = new PerforceFileAccess(this);
		changelistAccess = new PerforceChangelistAccess(this);
		jobAccess = new PerforceJobAccess(this);
		isConnected = true;
	}

	/**
	 * (not for public consumption)
	 * <p>See IPerforceConnection.</p>
	 */
	public void login(String password) throws PerforceException {
		String[] cmdLine = getFullCmd("login", new String[0], null);
		try {
			Process process = Runtime.getRuntime().exec(cmdLine);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			InputStream input = process.getInputStream();
			while (input.available() > 0) {
				input.read();
			}
			OutputStream output = process.getOutputStream();
			output.write(password.getBytes());
			output.flush();
			output.close();
			// Reads up to the end of the first response line, or the end of the output, before
			// waiting for the process to exit.
			int c;
			while ((c = input.read()) != '\n' && c != -1) {
			}
			input.close();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				throw new PerforceException(e.getMessage());
			}
		} catch (IOException e) {
			throw new PerforceException(e.getMessage());
		}
	}

	/**
	 * (not for public comsumption)
	 * See IPerforceConnection.
	 */
	public Map[] exec(IPerforceCommand commandObject, String[] args, InputSpec cmdInput)
			throws PerforceException {
		// postArgument may rewrite the arguments, so listeners and the command line both see the
		// rewritten array.
		args = commandObject.postArgument(args, this);
		String cmd = commandObject.getCommand();
		PerforceConnectionFactory.broadcastCommandExecuted(cmd, args);
		File argsFile = null;
		// && binds tighter than ||, so a file is used for 31 or more arguments, or for any
		// non-empty arguments in unicode mode; for example, unicode with 1 argument uses a file,
		// and no arguments never do.
		if (args.length > MAX_COMMAND_ARGS || unicode && args.length > 0) {
			try {
				argsFile = writeArgsFile(args);
			} catch (IOException e) {
				throw new PerforceException(e.getMessage());
			}
		}
		String[] cmdLine = getFullCmd(cmd, args, argsFile);
		try {
			Process process = Runtime.getRuntime().exec(cmdLine);
			// Closing the output stream after writing, or at once when there is no input, gives
			// the client end of input.
			if (cmdInput != null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				// Raw byte handling is chosen only when unicode is on and no charset is
				// configured; reading uses the same flag.
				byte[] bytes = PythonMarshall.writeDictionary(cmdInput.toMap(), unicode
						&& params.getCharset() == null);
				OutputStream output = process.getOutputStream();
				output.write(bytes);
				output.flush();
				output.close();
			} else {
				process.getOutputStream().close();
			}
			InputStream input = process.getInputStream();
			Map[] results = PythonMarshall.readDictionaries(input, unicode && params.getCharset() == null);
			input.close();
			StringBuffer errMsg = new StringBuffer();
			// Standard error is read only when no records came back, and its text decides the
			// exception below.
			if (results.length == 0) {
				InputStream error = process.getErrorStream();
				for (;;) {
					int ch = error.read();
					if (ch == -1) {
						break;
					}
					errMsg.append((char) ch);
				}
				error.close();
			} else {
				process.getErrorStream().close();
			}
			int exitCode;
			try {
				exitCode = process.waitFor();
			} catch (InterruptedException e) {
				throw new PerforceException(e.getMessage());
			}
			if (argsFile != null) {
				// The file is deleted only after a normal exit; if an exception is thrown earlier,
				// it is left to deleteOnExit.
				argsFile.delete();
			}
			// A non-zero exit throws only when there is one error record, or no records at all;
			// with other records, for example two records, the results are returned as usual.
			if (exitCode != 0) {
				if (results.length == 1 && results[0].get("code") != null
						&& results[0].get("code").equals("error")) {
					throw new PerforceException((String) results[0].get("data"));
				} else if (results.length == 0 && errMsg.length() == 0) {
					throw new PerforceException(
							"There was an error executing the Perforce command line client.\n"
									+ "The process exited with error code " + exitCode
									+ ".\n"
									+ "This might be because the command line client cannot be found"
									+ " on the current path.");
				} else if (results.length == 0) {
					String msg = errMsg.toString();
					if (msg.indexOf("Invalid option: -G") > -1) {
						throw new PerforceException(
								"Error attempting to use to old Perforce client.\n\n"
										+ "P4WSAD only supports client versions 2000.1 and newer.");
					} else {
						throw new PerforceException(msg);
					}
				}
			}
			PerforceConnectionFactory.broadcastCommandOutput(cmd, results);
			return results;
		} catch (IOException e) {
			throw new PerforceException(e.getMessage());
		}
	}

	/**
	 * Answer whether the obj parameter equals this.
	 * @param obj the other object
	 * @return true if the pair of port and client match
	 */
	@Override
	public boolean equals(Object obj) {
		// Connections compare by port and client only; if the other connection has a null port or
		// client, they are never equal.
		if (obj instanceof PerforceConnection) {
			PerforceConnection con = (PerforceConnection) obj;
			String conPort = con.getPort();
			String conClient = con.getClient();
			if (conPort != null && conClient != null && conPort.equals(getPort())
					&& conClient.equals(getClient())) {
				return true;
			}
		}
		return false;
	}

	public void clearLogin() {
	}

	/**
	 * Writes one argument per line in UTF-8, the format getFullCmd passes with -x.
	 */
	private File writeArgsFile(String[] args) throws IOException {
		File temp = File.createTempFile("p4ws", ".tmp");
		temp.deleteOnExit();
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(temp), "utf-8");
		for (int i = 0; i < args.length; i++) {
			writer.write(args[i]);
			writer.write("\n");
		}
		writer.close();
		return temp;
	}

	public void dispose() {
	}

	/**
	 * Order: launcher on Windows, P4_LOCATION, -zprog, -zversion, -Zapi when version is at least
	 * 20032, -G, then args; for example, off Windows with version 20032 and 2 args the array has 4
	 * + 1 + 2 = 7 slots.
	 */
	private void genCmdPrefix(String[] args) {
		int curr = 0;
		int api = 0;
		if (version >= 20032) {
			api = 1;
		}
		if (PerforceConnectionFactory.isWindows()) {
			cmdPrefix = new String[args.length + 5 + api];
			cmdPrefix[curr++] = P4APIPlugin.getPlugin().getLauncherPath();
		} else {
			cmdPrefix = new String[args.length + 4 + api];
		}
		cmdPrefix[curr++] = PerforceConnectionFactory.P4_LOCATION;
		cmdPrefix[curr++] = "-zprog=p4wsad";
		cmdPrefix[curr++] = "-zversion=2008.1/162483";
		if (version >= 20032) {
			cmdPrefix[curr++] = "-Zapi=57";
		}
		cmdPrefix[curr++] = "-G";
		/* put cmd line args after -G */
		System.arraycopy(args, 0, cmdPrefix, curr, args.length);
	}

	/**
	 * With a file the line is prefix, -x, path, command; otherwise prefix, command, arguments,
	 * with Windows wildcard arguments quoted in the caller's array itself.
	 */
	private String[] getFullCmd(String cmd, String[] args, File argsFile) {
		String[] cmdLine;
		if (argsFile != null) {
			cmdLine = new String[cmdPrefix.length + 3];
			System.arraycopy(cmdPrefix, 0, cmdLine, 0, cmdPrefix.length);
			cmdLine[cmdPrefix.length] = "-x";
			cmdLine[cmdPrefix.length + 1] = argsFile.getPath();
			cmdLine[cmdPrefix.length + 2] = cmd;
		} else {
			if (PerforceConnectionFactory.isWindows()) {
				/* args containing a wildcard are surrounded by quote marks */
				for (int i = 0; i < args.length; i++) {
					if (args[i].indexOf('*') > -1) {
						args[i] = '\"' + args[i] + '\"';
					}
				}
			}
			cmdLine = new String[cmdPrefix.length + args.length + 1];
			System.arraycopy(cmdPrefix, 0, cmdLine, 0, cmdPrefix.length);
			cmdLine[cmdPrefix.length] = cmd;
			System.arraycopy(args, 0, cmdLine, cmdPrefix.length + 1, args.length);
		}
		// The first entry equal to P4_LOCATION becomes p4Location, or "p4" when that is null or
		// empty; later entries are not checked.
		for (int i = 0; i < cmdLine.length; i++) {
			if (cmdLine[i].equals(PerforceConnectionFactory.P4_LOCATION)) {
				if (PerforceConnectionFactory.p4Location != null
						&& PerforceConnectionFactory.p4Location.length() != 0) {
					cmdLine[i] = PerforceConnectionFactory.p4Location;
				} else {
					cmdLine[i] = "p4";
				}
				break;
			}
		}
		return cmdLine;
	}
}
