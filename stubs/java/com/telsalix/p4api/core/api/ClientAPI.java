/*
 * Stand-in for the native Perforce client API, which cannot be had here. Holds only the
 * members the plug-in calls: each run starts the "p4" program on the PATH (stubs/p4)
 * with -G and the port, client, user, password, charset and program it was given.
 */
package com.telsalix.p4api.core.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ClientAPI {

    private String port;
    private String client;
    private String user;
    private String password;
    private String charset;
    private String prog;
    private String[] arguments = new String[0];

    public void setPort(String port) {
        this.port = port;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPort() {
        return port;
    }

    public String getClient() {
        return client;
    }

    public String getUserName() {
        return user;
    }

    /**
     * Tagged output is always asked for (-G); no other protocol setting changes a run.
     */
    public void setProtocol(String key, String value) {
    }

    /**
     * Translates text with the charset that CharSetApi numbered type.
     */
    public void setTrans(int type, int content, int fileNames, int dialog) {
        charset = CharSetApi.getName(type);
    }

    public void setProg(String prog) {
        this.prog = prog;
    }

    public void setArguments(String[] arguments) {
        this.arguments = arguments;
    }

    /**
     * Connects: the server must answer "info".
     */
    public void init(Error error) {
        ClientUser user = new ClientUser();
        run("info", user);
        if (user.getErrorMessage() != null) {
            error.set(user.getErrorMessage());
        }
    }

    public void finished(Error error) {
    }

    /**
     * Runs cmd with the arguments last set, handing the user's input to the program and
     * its output back to the user.
     */
    public void run(String cmd, ClientUser ui) {
        List cmdLine = new ArrayList(Arrays.asList(new String[]{ "p4", "-G"}));
        addOption(cmdLine, "-p", port);
        addOption(cmdLine, "-c", client);
        addOption(cmdLine, "-u", user);
        addOption(cmdLine, "-P", password);
        addOption(cmdLine, "-C", charset);
        if (prog != null) {
            cmdLine.add("-zprog=" + prog);
        }
        cmdLine.add(cmd);
        cmdLine.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(cmdLine).redirectErrorStream(true).start();
            OutputStream input = process.getOutputStream();
            if (ui.getInput() != null) {
                input.write(ui.getInput().getBytes("utf-8"));
            }
            input.close();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            in.transferTo(output);
            ui.setOutput(output.toByteArray(), process.waitFor(), charset != null);
        } catch (IOException e) {
            ui.setOutput(e.getMessage());
        } catch (InterruptedException e) {
            ui.setOutput(e.getMessage());
        }
    }

    private void addOption(List cmdLine, String option, String value) {
        if (value != null && value.length() > 0) {
            cmdLine.add(option);
            cmdLine.add(value);
        }
    }
}
