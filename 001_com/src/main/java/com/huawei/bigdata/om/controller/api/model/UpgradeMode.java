/*
 * Names two upgrade modes whose toString gives lower-case text, normal or advanced, while name()
 * stays upper-case.
 */
package com.huawei.bigdata.om.controller.api.model;

public enum UpgradeMode {
    NORMAL("normal"),
    ADVANCED("advanced");

    private String mode;

    private UpgradeMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return mode;
    }
}
