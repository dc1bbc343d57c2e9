package com.huawei.bigdata.om.controller.api.common.errorcode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An action and a sub-code make a five-digit error code, which reads back as its description.
 */
public class ErrorCodeUtilsTest {

    @Test
    public void codesEncodeAndDecode() {
        int code = ErrorCodeUtils.genClusterCreateErrorCode(ErrorCodeWizard.ClusterCreate.INIT_NODE_FAILED);
        assertEquals(11452, code);
        assertEquals("11", ErrorCodeUtils.getMainErrorCode(code));
        assertEquals("52", ErrorCodeUtils.getSubErrorCode(code));
        assertEquals("Initilize nodes failed", ErrorCodeUtils.getErrorCodeDescription(code));

        // the same sub-code means another thing for another action
        assertEquals("Install nodeagent failed", ErrorCodeUtils.getErrorCodeDescription(
            ErrorCodeUtils.genErrorCode(ClusterActionType.CLUSTER_EXPAND_CAPACITY, "52")));
        // actions without their own table use the common ones
        int timeout = ErrorCodeUtils.genErrorCode(ClusterActionType.CLUSTER_STOP,
            ErrorCodeWizard.Common.NETWORK_TIMEOUT);
        assertEquals(15405, timeout);
        assertEquals("Network timeout", ErrorCodeUtils.getErrorCodeDescription(timeout));
        assertEquals("The cluster does not exist", ErrorCodeUtils.getErrorCodeDescription(
            ErrorCodeUtils.genNodeDeleteErrorCode(ErrorCodeWizard.CM_COMMON.CLUSTER_NOT_EXIST)));
    }

    @Test
    public void unknownCodesHaveNoDescription() {
        assertEquals("", ErrorCodeUtils.getErrorCodeDescription(11499));
        assertEquals("", ErrorCodeUtils.getErrorCodeDescription(1145));
        assertEquals("", ErrorCodeUtils.getErrorCodeDescription(-11452));
        assertEquals("", ErrorCodeUtils.getSubErrorCode(114520));
    }
}
