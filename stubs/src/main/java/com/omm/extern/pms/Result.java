/*
 * Stand-in for the performance-monitoring service's answer (com.omm.extern.pms.Result), which no
 * registry serves: an error code, 0 for success, and the answered object.
 */
package com.omm.extern.pms;

import java.io.Serializable;

public class Result implements Serializable {
    private static final long serialVersionUID = 1L;

    private int errorCode;

    private Object object;

    public Result() {
    }

    public Result(int errorCode, Object object) {
        this.errorCode = errorCode;
        this.object = object;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getObject() {
        return object;
    }
}
