/*
 * Stand-in for the file-content check engine's file types (com.huawei.security.checkengine.util.CheckTypeEnum),
 * which no registry serves. The names are the type keys the upload library passes ("targz" for ".tar.gz").
 */
package com.huawei.security.checkengine.util;

public enum CheckTypeEnum {
    ZIP, XML, TAR, TARGZ;

    /**
     * Returns the type named by the text in any letter case, or null when this engine has no such type.
     */
    public static CheckTypeEnum getEnumFromString(String type) {
        for (CheckTypeEnum value : values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return null;
    }
}
