package com.telsalix.p4api;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

/**
 * Prints console output gated by plug-in debug options, and times code when eclipse starts with
 * -time.
 */
public class Debug {

    /**
     * Debug option for activation.
     */
    public static final String ACTIVATION = "debug/activation"; //$NON-NLS-1$
    
    /**
     * Debug option for p4's input stream.
     */
    public static final String P4INPUT = "debug/p4input"; //$NON-NLS-1$

    /**
     * Debug option for p4's output stream.
     */
    public static final String P4OUTPUT = "debug/p4output"; //$NON-NLS-1$
    
    /**
     * Option for running code with time statitics. This is specified by adding
     * the -time switch to the command line.
     */
    public static final String TIME_OPTION = "-time"; //$NON-NLS-1$

    /**
     * The id of the plug-in issuing debug calls.
     */
    private String id;
    
    /**
     * The plug-in issuing debug calls.
     */
    private Plugin plugin;
    
    /**
     * Boolean used to determine whether the plugin is iself being debugged.
     */
    private boolean isDebugging;
    
    /**
     * Whether the timed debugging option is set.
     */
    private boolean isTimed = false;
    
    /**
     * The time when the timing starts.
     */
    private long startTime = 0L;
    
    /**
     * Constructs a new instance of the Debug class.
     * 
     * @param id the id of the plugin issuing debug calls
     * @param plugin the plugin issuing debug calls
     */
    public Debug(String id, Plugin plugin) {
        super();
        this.id = id;
        this.plugin = plugin;
        // Read once here; later changes to the plug-in's debugging state are not seen.
        this.isDebugging = plugin.isDebugging();
        setTimeOption();
    }
    
    /**
     * Sets the timed debugging switch when the person specifies the -time switch
     * when starting up eclipse.
     */
     private void setTimeOption() {
        String[] cmdLineArgs = Platform.getCommandLineArgs();
        for (int i = 0; i < cmdLineArgs.length; i++) {
           if (cmdLineArgs[i].equals(TIME_OPTION)) {
              isTimed = true;
           }
        }
     }
    
    /**
     * Start keeping track of time.
     */
    public void startTime() {
       // There is only one start time, so nested timings overwrite each other; endTime with no
       // startTime measures from 0.
       if (isTimed) {
          startTime = System.currentTimeMillis();
       }
    }
    
    /**
     * Print out the amount of time the block of code took to execute.
     * @param type
     *            The block of code that is being timed.
     */
    public void endTime(String type) {
       if (isTimed) {
          long diff = System.currentTimeMillis() - startTime;
          System.out.println("Total " + type + " " + diff + " ms");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
       }
    }
    
    /**
     * Outputs the specified message to the console (if debugging is truned on
     * for the specified debug type) using the specified type as the debug tag.
     * To turn on the debug output, the correct debugging property needs to be
     * set to true.
     * @param type
     *            the debug tag filter set in the eclipse configuration
     * @param msg
     *            the message to output
     */
    public void out(String type, String msg) {
        if(isDebugging) {
            // The option key is "<id>/<type>", e.g. P4INPUT gives "<id>/debug/p4input".
            String option = 
                Platform.getDebugOption(id + "/" + type); //$NON-NLS-1$
            // Only the value "true", in any case, turns output on; a missing option gives null and
            // prints nothing.
            if(option!=null && (option.equalsIgnoreCase("true"))) { //$NON-NLS-1$
                    System.out.println(msg);
                }
        }
    }
}
