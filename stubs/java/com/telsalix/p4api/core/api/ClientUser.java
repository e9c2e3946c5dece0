/*
 * Stand-in for the native Perforce client API's user object (see ClientAPI): gives a run
 * its input, a prompt's answer or spec text, and keeps what the run gave back: the
 * records as results, the error records' text and highest severity as the error.
 */
package com.telsalix.p4api.core.api;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.telsalix.p4api.PythonMarshall;

public class ClientUser {

    private String inputPrompt;
    private String inputSpec;
    private List results = new ArrayList();
    private String errorMessage;
    private int errorSeverity;

    public void clearResult() {
        results.clear();
        errorMessage = null;
        errorSeverity = 0;
    }

    public void dispose() {
        clearResult();
        inputPrompt = null;
        inputSpec = null;
    }

    /**
     * The answer given when the command prompts, such as login's password.
     */
    public void setInputPrompt(String answer) {
        inputPrompt = answer;
    }

    /**
     * The spec text a command reads with -i.
     */
    public void setInputSpec(String spec) {
        inputSpec = spec;
    }

    public Map[] getResults() {
        return (Map[]) results.toArray(new Map[results.size()]);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorSeverity() {
        return errorSeverity;
    }

    String getInput() {
        return inputPrompt != null ? inputPrompt + "\n" : inputSpec;
    }

    /**
     * Takes the program's output: marshalled records, or plain text, which after a failed
     * run is the error. A prompt that was answered is left out of the text.
     */
    void setOutput(byte[] output, int exitCode, boolean utf8) throws UnsupportedEncodingException {
        Map[] records = PythonMarshall.readDictionaries(new ByteArrayInputStream(output), utf8);
        if (records.length == 0 && output.length > 0) {
            String text = new String(output, "utf-8");
            if (inputPrompt != null && text.indexOf(": ") >= 0) {
                text = text.substring(text.indexOf(": ") + 2);
            }
            Map record = new HashMap();
            record.put("code", exitCode == 0 ? "info" : "error");
            record.put("data", text.trim());
            record.put("severity", Integer.valueOf(exitCode == 0 ? 0 : 3));
            records = new Map[]{ record};
        }
        for (int i = 0; i < records.length; i++) {
            if ("error".equals(records[i].get("code"))) {
                String data = ((String) records[i].get("data")).trim();
                errorMessage = errorMessage == null ? data : errorMessage + "\n" + data;
                errorSeverity = Math.max(errorSeverity, ((Integer) records[i].get("severity")).intValue());
            } else {
                results.add(records[i]);
            }
        }
        if (exitCode != 0 && errorMessage == null) {
            setOutput("The process exited with error code " + exitCode + ".");
        }
    }

    /**
     * Records a run that failed without output of its own.
     */
    void setOutput(String failure) {
        errorMessage = failure;
        errorSeverity = 4;
    }
}
