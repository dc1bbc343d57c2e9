/*
 * One resource id of a DescriptionCollection with the arguments its text is formatted with.
 */
package com.huawei.bigdata.om.controller.api.common.conf.lan;

import java.io.Serializable;
import java.util.Arrays;

public class Description implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String resID;

    private final Object[] args;

    public Description(String resID, Object... args) {
        this.resID = resID;
        this.args = args;
    }

    public String getResID() {
        return resID;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return "Description [resID=" + resID + ", args=" + Arrays.toString(args) + "]";
    }
}
