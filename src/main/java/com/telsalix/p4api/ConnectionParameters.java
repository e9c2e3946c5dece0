package com.telsalix.p4api;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a connection is made with: port, client, user, password and charset.
 * Callers create it, hand it to ConnectionCache and may change it later.
 */
public class ConnectionParameters {

    private String port;
    private String client;
    private String user;
    private String password;
    private String charset;
    private boolean savePassword;

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Whether the password is kept and sent with each command.
     */
    public boolean savePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public String getPortNoNull() {
        return port == null ? "" : port; //$NON-NLS-1$
    }

    public String getClientNoNull() {
        return client == null ? "" : client; //$NON-NLS-1$
    }

    public String getUserNoNull() {
        return user == null ? "" : user; //$NON-NLS-1$
    }

    public String getCharsetNoNull() {
        return charset == null ? "" : charset; //$NON-NLS-1$
    }

    /**
     * The global options of the command line client for these values. A unicode
     * server also gets the charset, utf8 when none is set.
     */
    public String[] getCommandLineArgs(boolean unicode) {
        List args = new ArrayList();
        addOption(args, "-p", port); //$NON-NLS-1$
        addOption(args, "-c", client); //$NON-NLS-1$
        addOption(args, "-u", user); //$NON-NLS-1$
        if (savePassword && password != null && password.trim().length() > 0) {
            addOption(args, "-P", password); //$NON-NLS-1$
        }
        if (unicode) {
            addOption(args, "-C", getCharsetNoNull().length() > 0 ? charset : "utf8"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return (String[]) args.toArray(new String[args.size()]);
    }

    private void addOption(List args, String option, String value) {
        if (value != null && value.length() > 0) {
            args.add(option);
            args.add(value);
        }
    }
}
