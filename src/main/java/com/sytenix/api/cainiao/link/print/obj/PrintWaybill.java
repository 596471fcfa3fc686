package com.sytenix.api.cainiao.link.print.obj;

/**
 * Outer print command of the Cainiao print client; Gson writes the fields as cmd, version, requestID, task.
 */
public class PrintWaybill {
    private String cmd;
    private String version;
    private String requestID;
    private PrintTask task;

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public void setTask(PrintTask task) {
        this.task = task;
    }
}
