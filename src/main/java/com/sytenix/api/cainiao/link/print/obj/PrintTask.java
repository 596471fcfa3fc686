package com.sytenix.api.cainiao.link.print.obj;

import java.util.ArrayList;
import java.util.List;

/**
 * Print task: task id, preview flag, printer name and the documents to print.
 */
public class PrintTask {
    private String taskID;
    private boolean preview;
    private String printer;
    private List<Document> documents = new ArrayList<>();

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public void addDocument(Document document) {
        documents.add(document);
    }
}
