/*
 * Constants shared by the controller API.
 */
package com.huawei.bigdata.om.controller.api.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Constants {
    /**
     * Value types (a configuration item's vType) whose values must not be shown, e.g. in logs.
     */
    public static final List<String> SENSITIVE_CONFIG_ITEM_VALUE_TYPES =
            Collections.unmodifiableList(Arrays.asList("password"));

    private Constants() {
    }
}
