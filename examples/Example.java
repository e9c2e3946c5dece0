/*
 * Boots an Atomos-built OSGi framework whose instance and configuration areas sit in a new
 * temporary directory, and hands the program arguments to the Equinox environment. Once the
 * framework is started, it opens a Perforce connection through the shared ConnectionCache. It then
 * prints the connection's class, user, client, root and server version, followed by each depot
 * path and each pending changelist. The framework stop sits in a finally, so it runs even when a
 * Perforce call throws.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import com.telsalix.p4api.ConnectionCache;
import com.telsalix.p4api.ConnectionParameters;
import com.telsalix.p4api.IChangelist;
import com.telsalix.p4api.IPerforceConnection;
import com.telsalix.p4api.PerforceDepotAccess;
import com.telsalix.p4api.PerforceDepotFolder;

/**
 * Starts the Eclipse runtime with the plug-in, connects to a Perforce server and prints
 * its info, depots and pending changelists.
 * Arguments: PORT CLIENT USER, then any of the platform's own (-p4api, -time); all of
 * them are handed to the platform as its command line.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        File area = Files.createTempDirectory("p4api-example").toFile();
        Map<String, String> props = new HashMap<>();
        // Each run gets a fresh temporary directory, so the areas start empty, and onFirstInit
        // clears framework storage the first time it is initialized.
        props.put("osgi.instance.area", new File(area, "instance").toURI().toString());
        props.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
        props.put("org.osgi.framework.storage.clean", "onFirstInit");
        Framework fw = Atomos.newAtomos().newFramework(props);
        // init() must come before getBundleContext(), because the framework has no bundle context
        // until it is initialized.
        fw.init();
        BundleContext context = fw.getBundleContext();
        ((EquinoxConfiguration) context.getService(context.getServiceReference(EnvironmentInfo.class))).setAppArgs(args);
        // The application arguments are set while the framework is only initialized, so they are
        // in place before it starts.
        fw.start();
        try {
            ConnectionParameters params = new ConnectionParameters();
            // Three positional arguments are required; with fewer, this indexing throws
            // ArrayIndexOutOfBoundsException and the finally still stops the framework.
            params.setPort(args[0]);
            params.setClient(args[1]);
            params.setUser(args[2]);
            IPerforceConnection con = ConnectionCache.defaultCache.getConnection(params);
            // getConnection only looks up or creates the cached connection; connection errors
            // surface from tryConnect as a PerforceException out of main.
            con.tryConnect();
            System.out.println("Connection: " + con.getClass().getSimpleName());
            System.out.println("User: " + con.getUser() + ", client: " + con.getClient() + ", root: "
                    + con.getClientRoot() + ", server version: " + con.getVersion());
            for (PerforceDepotFolder depot : new PerforceDepotAccess(con).getDepots(false)) {
                System.out.println("Depot: " + depot.getPath());
            }
            for (IChangelist change : con.getChangelistAccess().getPendingChanges()) {
                System.out.println("Pending change " + change.getChangeString() + ": " + change.getShortDescription());
            }
        } finally {
            fw.stop();
        }
    }
}
