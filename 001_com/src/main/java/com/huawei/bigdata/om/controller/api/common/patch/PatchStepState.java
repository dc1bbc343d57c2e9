/*
 * States a patch step can be in, from INIT through SUCCESS and END.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

public enum PatchStepState {
    INIT,
    IN_PROGRESS,
    FAILURE,
    SKIP,
    SUCCESS,
    END
}
