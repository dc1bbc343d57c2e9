/*
 * Chooses whether a RecoveryConfig restores from a snapshot or from files.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

public enum RecoveryType {
        SNAPSHOT_RECOVERY, FILE_RECOVERY
}
