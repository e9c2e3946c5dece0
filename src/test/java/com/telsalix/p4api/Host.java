/*
 * Starts an OSGi framework through Atomos, with its instance and configuration areas in a temp
 * folder made once per JVM, and gives tests helpers for temp folders and file writing. start
 * builds the framework properties and, if asked, writes a debug options file. It then initialises
 * the framework, hands the application arguments to the Equinox environment service and only after
 * that starts the framework. stateLocation lies under the same folder, so a test can seed
 * preferences before calling start.
 */
package com.telsalix.p4api;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * Starts the Eclipse runtime with the plug-in, as its host does, in a folder of its own.
 */
public class Host {

    /**
     * Created once, when the class loads, and shared by every start call and by stateLocation.
     */
    public static final File dir = tempDir("p4api");

    /**
     * The plug-in's state location, where its preference store is kept.
     */
    public static final File stateLocation = new File(dir, "instance/.metadata/.plugins/com.telsalix.p4api");

    public static Framework start(String[] debugOptions, String... args) throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("osgi.instance.area", new File(dir, "instance").toURI().toString());
        props.put("osgi.configuration.area", new File(dir, "configuration").toURI().toString());
        // onFirstInit clears the framework's storage the first time the framework is initialised.
        props.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Debug options are written one per line to an .options file, which is passed by path;
        // with none given, osgi.debug stays unset.
        if (debugOptions.length > 0) {
            File options = new File(dir, ".options");
            write(options, String.join("\n", debugOptions));
            props.put("osgi.debug", options.getPath());
        }
        Framework fw = Atomos.newAtomos().newFramework(props);
        fw.init();
        BundleContext context = fw.getBundleContext();
        ((EquinoxConfiguration) context.getService(context.getServiceReference(EnvironmentInfo.class))).setAppArgs(args);
        fw.start();
        return fw;
    }

    public static File tempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toFile();
        } catch (IOException e) {
            // Wraps the checked exception so the method can initialise static fields such as dir.
            throw new IllegalStateException(e);
        }
    }

    public static void write(File file, String text) throws IOException {
        // Creates any missing parent folders first; FileWriter then overwrites an existing file
        // rather than appending to it.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
