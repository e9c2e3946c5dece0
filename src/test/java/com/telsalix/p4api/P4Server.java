package com.telsalix.p4api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fresh stubs/p4 server and a client "ws" of user "bob", set up by running p4 itself.
 */
public class P4Server {

    public final File dir = Host.tempDir("p4server");
    public final File port = new File(dir, "server");
    public final File root = new File(dir, "ws");

    public P4Server(String... conf) throws IOException {
        root.mkdirs();
        Host.write(new File(port, "p4d.conf"), String.join("\n", conf) + "\n");
        run("Client: ws\nRoot: " + root + "\nView:\n\t//depot/... //ws/...\n", "client", "-i");
    }

    /**
     * Runs p4 as client ws and user bob, with input on stdin; answers its output.
     */
    public String run(String input, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("p4", "-p", port.getPath(), "-c", "ws", "-u", "bob"));
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Writes a file under the client's root and answers its path.
     */
    public String file(String name, String text) throws IOException {
        File file = new File(root, name);
        file.delete();
        Host.write(file, text);
        return file.getPath();
    }

    /**
     * Adds (or edits) and submits files with their text: name, text, name, text...
     */
    public void submit(String... namesAndTexts) throws IOException {
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            String path = new File(root, namesAndTexts[i]).getPath();
            run("", "edit", path.replace("@", "%40").replace("#", "%23"));
            file(namesAndTexts[i], namesAndTexts[i + 1]);
            run("", "add", "-f", path);
            files.append("\t//depot/").append(namesAndTexts[i].replace("@", "%40").replace("#", "%23")).append('\n');
        }
        run("Change: new\nDescription:\n\tsubmitted\nFiles:\n" + files, "submit", "-i");
    }

    public ConnectionParameters params() {
        ConnectionParameters params = new ConnectionParameters();
        params.setPort(port.getPath());
        params.setClient("ws");
        params.setUser("bob");
        return params;
    }
}
