/*
 * Kinds of patch module, each tied to the entry name that marks it inside a patch directory.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import org.apache.commons.lang.StringUtils;

public enum MoudleType {

    MOUDLE_OMS("oms"),

    MOUDLE_AGENT("agent"),

    MOUDLE_CLUSTER("components"),

    MOUDLE_CLIENT("clients");

    private String fileName;

    MoudleType(String fileName) {
        this.fileName = fileName;
    }

    private String getFileName() {
        return fileName;
    }

    /**
     * Exact, case-sensitive lookup by entry name; null, empty and unknown names return null. For
     * example "agent" gives MOUDLE_AGENT, but "Agent" gives null.
     */
    public static MoudleType valueOfFileName(String fileName) {
        if (StringUtils.isEmpty(fileName)) {
            return null;
        }

        for (MoudleType type : MoudleType.values()) {
            if (type.getFileName().equals(fileName)) {
                return type;
            }
        }
        return null;
    }
}
