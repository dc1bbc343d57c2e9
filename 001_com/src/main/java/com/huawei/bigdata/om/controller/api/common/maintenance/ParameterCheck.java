/*
 * Parameter checks for the maintenance channel.
 */
package com.huawei.bigdata.om.controller.api.common.maintenance;

import com.huawei.bigdata.om.common.utils.ValidateUtil;

public final class ParameterCheck {
    private static final ParameterCheck INSTANCE = new ParameterCheck();

    private ParameterCheck() {
    }

    public static ParameterCheck getInstance() {
        return INSTANCE;
    }

    /**
     * True for an IPv4 or IPv6 literal.
     */
    public boolean isValidIP(String ip) {
        return ValidateUtil.checkIp(ip);
    }
}
