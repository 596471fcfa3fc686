package com.sytenix.api.cainiao.link.print.obj;

import java.util.ArrayList;
import java.util.List;

/**
 * One printed document (a waybill): its id and its contents, each a JSON object text.
 */
public class Document {
    private String documentID;
    private List<String> contents = new ArrayList<>();

    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    public void addContent(String content) {
        contents.add(content);
    }
}
