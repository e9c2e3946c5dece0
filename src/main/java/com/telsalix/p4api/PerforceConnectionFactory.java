package com.telsalix.p4api;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

/**
 * Builds connections and holds the filename formatting and the listener lists shared by every
 * connection. The lists are static, so registrations are shared across all factory instances.
 */
public class PerforceConnectionFactory
{
    protected static String p4Location = null;
    
    protected static final String DIR_WILDCARD_SUFFIX = File.separatorChar + "*";
    
    
    private static final String API_INTERFACE = "-p4api";
    
    private static List commandListeners = new ArrayList();
    private static List outputListeners = new ArrayList();
    
    protected static final String P4_LOCATION = "<p4location>";
    
    private boolean nativeFlag = false;
    
    /**
     * The native connection is chosen only when "-p4api" is among the platform command line
     * arguments and the OS is Windows or Linux. On any other OS the flag stays false even with the
     * argument.
     */
    public PerforceConnectionFactory()
    {
        String[] cmdLineArgs = Platform.getCommandLineArgs();
        
        for (int i = 0; i < cmdLineArgs.length; i++)
        {
            if (cmdLineArgs[i].equals(API_INTERFACE))
            {
                if (isWindows() || isLinux())
                    nativeFlag = true;
            }
        }
    }
    
    public boolean isNative()
    {
        return nativeFlag;
    }
    
    /**
     * Returns a new connection on every call; nothing is shared or reused here.
     */
    public IPerforceConnection createConnection()
    {
        if (nativeFlag)
            return new NativePerforceConnection();
        else
            return new PerforceConnection();
    }
    
    /**
     * Format an array of Perforce filenames into the correct format
     * for Perforce.
     * @param paths   list of file paths (local paths).
     * @return        string array parameter to pass to Perforce.
     */
    public static String[] formatFilenames(String[] paths)
    {
        String[] newpaths = new String[paths.length];
        
        for (int i = 0; i < paths.length; i++)
        {
            newpaths[i] = formatFilename(paths[i]);
        }
        
        return newpaths;
    }
    
    /**
     * Generate the appropriate filename argument to the Perforce 
     * command line client.
     *
     * This method handles the char escaping for *, %, @, #.
     *
     * @param path   any local path or depot path.
     * @return       the formatted filename which can
     *               be passed to the Perforce command 
     *               line client.
     */
    public static String formatFilename(String path)
    {
        boolean wildSuff = false;
        // The trailing wildcard is stripped before escaping so its "*" stays a wildcard instead of
        // becoming %2A. It is appended again at the end.
        if (path.endsWith(DIR_WILDCARD_SUFFIX))
        {
            wildSuff = true;
            path = path.substring(0, path.length() - DIR_WILDCARD_SUFFIX.length());
        }
        
        if (path.indexOf(File.separatorChar) > -1 
            && !path.startsWith("//")
            && !path.endsWith(DIR_WILDCARD_SUFFIX) 
            && hasSpecialChars(path)
           )
        {
            StringBuffer buff = new StringBuffer(path);
    
            // The buffer grows as escapes are inserted, so the bound is re-read on every pass.
            for (int j = 0; j != buff.length(); ++j)
            {
                char ch = buff.charAt(j);
    
                String replace = null;
    
                if (ch == '@')
                    replace = "%40";
                else if (ch == '#')
                    replace = "%23";
                else if (ch == '%')
                    replace = "%25";
                else if (ch == '*')
                    replace = "%2A";    
                    
                if (replace != null)
                {
                    buff.replace(j, j + 1, replace);
                    // Skips the two hex digits just inserted so the new '%' is not escaped again.
                    // For "a@b", j is 1 at '@', the buffer becomes "a%40b", and j moves to 3 and
                    // then to 4 at 'b'.
                    j+=2;
                }
            }
            
            path = buff.toString();
        }
        
        if (wildSuff)
        {
            path += DIR_WILDCARD_SUFFIX;
        }
        
        return path;
       
    }
    
    
    /**
     * Does the file path contain any special characters
     * which need to be escaped.
     * @param path   to check
     * @return boolean true if there are special characters, false if not
     */
    public static boolean hasSpecialChars(String path)
    {
        // Tests the same four characters that formatFilename escapes.
        if (path.indexOf('@') > -1)
            return true;
            
        if (path.indexOf('#') > -1)
            return true;
            
        if (path.indexOf('%') > -1)
            return true;
            
        if (path.indexOf('*') > -1)
            return true;
            
        return false;
    }
    
    /**
     * Set the location of the P4 client executable.
     * If the location is not known and it is not in the
     * PATH, then it can be set by this method.
     * 
     * @param location   of p4 binary file or to a resource
     *                   within a plugin (Eclipse specific).
     */
    public static void setP4Location(String location)
    {
        // A static setting that applies to every connection; null means no location has been set.
        p4Location = location;
    }
    
    /**
     * Add a IPerforceCommandListener to the plugin.
     * The listener will be informed upon the execution
     * of any perforce command.
     * @param listener to add
     */
    public static void addCommandListener(IPerforceCommandListener listener)
    {
        // Duplicates are not checked, so a listener added twice is notified twice. Removing it
        // once drops only one entry.
        commandListeners.add(listener);
    }
    
    /**
     * Remove a Perforce Command Listener from the plugin
     * @param listener to remove
     */
    public static void removeCommandListener(IPerforceCommandListener listener)
    {
        commandListeners.remove(listener);
    }
    
    /**
     * Add a IPerforceOutputListener
     * @param listener to add
     */
    public static void addOutputListener(IPerforceOutputListener listener)
    {
        outputListeners.add(listener);
    }
    
    /**
     * Remove an output listener
     * @param listener to remove
     */
    public static void removeOutputListener(IPerforceOutputListener listener)
    {
        outputListeners.remove(listener);
    }

    /**
     * Call all registered command listeners
     * to inform them that a command has been
     * executed.
     * @param args   the operation and arguments given to
     *               the Perforce client.
     */
     protected static void broadcastCommandExecuted(String cmd, String[] args)
     {
         // Listeners run before the debug log; one that throws stops the later listeners and the
         // log.
         Iterator it = commandListeners.iterator();
         IPerforceCommandListener listener;
         
         while (it.hasNext())
         {
             listener = (IPerforceCommandListener)it.next();
             
             listener.executed(cmd, args);
         }
         
         // Rebuilds the command line for the log. Command "sync" with args {"-f", "a"} logs
         // "Executing: p4 sync -f a".
         if (P4APIPlugin.getPlugin().isDebugging())
         {
	         StringBuffer line = new StringBuffer("p4 ");
	         line.append(cmd);
	         for (int i = 0; i < args.length; ++i)
	         {
	             line.append(" ");
	             line.append(args[i]);
	         }
	          
	         P4APIPlugin.getPlugin().dbg(Debug.P4INPUT, "Executing: " + line);
         }
     }
     
     /**
      * Inform all the registered IPerforceOutputListeners interested
      * in the output messages from a IPerforceConnection.
      * @param cmd    the operation executed
      * @param output the output from the Perforce server
      */
     protected static void broadcastCommandOutput(String cmd, Map[] output)
     {
        // Output of "depots" is never passed to listeners or the debug log.
        if (cmd.equals("depots"))
            return;
        
        String data = null, code = null;
        
        IPerforceOutputListener listener;
        
        for (int i = 0; i < output.length; i++)
        {
            // The mode is taken from the default cache's factory, not from the connection that ran
            // the command. In native mode each entry is reported as code "info" with empty data,
            // whatever the map holds.
            if (ConnectionCache.defaultCache.getConnectionFactory().isNative())
            {
                data = "";
                code = "info";
            }
            else
            {
	            data = (String)output[i].get("data");
	            code = (String)output[i].get("code");
            }
            
            // Entries missing either "data" or "code" are skipped without notice.
            if (data != null && code != null)
            {
                data = data.trim();
                Iterator it = outputListeners.iterator();
            
                while (it.hasNext())
                {
                    listener = (IPerforceOutputListener)it.next();
                    
                    listener.output(cmd, data, code);
                }
                if (P4APIPlugin.getPlugin().isDebugging())
                {
                    P4APIPlugin.getPlugin().dbg(Debug.P4OUTPUT, "Code: " + code);
                    P4APIPlugin.getPlugin().dbg(Debug.P4OUTPUT, "Data: " + data);
                }
            }
        }
     }
     
     /**
      * Inform any warning message to any registered listeners
      * @param warningMessage message details of the warning.
      */
     public static void broadcastWarning(String cmd, String warningMessage)
     {
         // Warnings skip the debug log and the "depots" exclusion.
         Iterator it = outputListeners.iterator();
         IPerforceOutputListener listener = null;
         
         while (it.hasNext())
         {
             listener = (IPerforceOutputListener)it.next();
             
             listener.outputWarning(cmd, warningMessage);
         }
     }
     
     ///////////////////////////////////////////////////////////////
     // INTERNAL METHODS
     ///////////////////////////////////////////////////////////////

     /**
      * Are we running on windows?
      */
     protected static boolean isWindows()
     {
        return Platform.getOS().equals(Platform.OS_WIN32);
     }
     
     /**
      * Are we running on linux?
      */
     protected static boolean isLinux()
     {
     	return Platform.getOS().equals(Platform.OS_LINUX);
     }

}
