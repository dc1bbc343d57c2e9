/*
 * An append-only text log in which each entry becomes a new line prefixed with a timestamp.
 * appendLevel1, appendInfo, appendError and appendWarn add a bracketed tag and then hand off to
 * appendDetail, so appendError("disk full") adds "[ERROR][disk full]".
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "recordDetail")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecordDetail {
    private String detail = "";

    public RecordDetail() {
        detail = "";
    }

    public RecordDetail(String detail) {
        this.detail = detail;
    }

    public void appendDetail(String detail) {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDate = dateFormat.format(new Date(System.currentTimeMillis()));
        // Each entry starts with a newline, so once something is appended the text begins with an
        // empty first line.
        this.detail = this.detail + "\n" + "[" + currentDate + "] " + detail;
    }

    public String getDetail() {
        return detail;
    }

    public void appendLevel1(String detail) {
        this.appendDetail("[" + detail + "]");
    }

    public void appendInfo(String detail) {
        this.appendDetail("[INFO][" + detail + "]");
    }

    public void appendError(String detail) {
        this.appendDetail("[ERROR][" + detail + "]");
    }

    public void appendWarn(String detail) {
        this.appendDetail("[WARN][" + detail + "]");
    }
}
