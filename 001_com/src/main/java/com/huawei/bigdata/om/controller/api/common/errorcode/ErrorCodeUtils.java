/*
 * Encodes and decodes five-digit integer error codes built from a two-digit action code, the fixed
 * digit 4 and a two-digit sub-code, and turns a code back into a text description. The generator
 * methods join the three parts and parse the string. The decoder methods split the digits again.
 * getErrorCodeDescription looks up the sub-code first in the table tied to the action code, then
 * in the shared Common and CM_COMMON tables. The static mapping is filled once at class load and
 * only read afterwards.
 */
package com.huawei.bigdata.om.controller.api.common.errorcode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ErrorCodeUtils {

    private static final String POD = "4";
    private static final int ERROR_CODE_LENGTH = 5;
    private static final int MAIN_ERROR_CODE_LENGTH = 2;
    /**
     * Maps an action code to its sub-code table; expand capacity reuses the expand table and
     * shrink capacity the shrink table, while actions with no entry fall back to the shared tables
     * only.
     */
    private static final Map<String, ErrorCodeWizard[]> ERROR_CODE_MAPPING = new HashMap<String, ErrorCodeWizard[]>(30);
    
    static {
        ERROR_CODE_MAPPING.put(ClusterActionType.CLUSTER_CREATE.getCode(), ErrorCodeWizard.ClusterCreate.values());
        ERROR_CODE_MAPPING.put(ClusterActionType.CLUSTER_EXPAND.getCode(), ErrorCodeWizard.ClusterExpand.values());
        ERROR_CODE_MAPPING.put(ClusterActionType.CLUSTER_SHRINK.getCode(), ErrorCodeWizard.ClusterShrink.values());
        ERROR_CODE_MAPPING.put(ClusterActionType.CLUSTER_EXPAND_CAPACITY.getCode(),ErrorCodeWizard.ClusterExpand.values());
        ERROR_CODE_MAPPING.put(ClusterActionType.CLUSTER_SHRINK_CAPACITY.getCode(), ErrorCodeWizard.ClusterShrink.values());
        ERROR_CODE_MAPPING.put(ClusterActionType.CLUSTER_FORCE_DELETE_NODE.getCode(), ErrorCodeWizard.NodeDelete.values());
    }
    
    public static int genErrorCode(ClusterActionType clusterActionType, ErrorCodeWizard podErrorCode) {
        // Example: CLUSTER_CREATE with ClusterCreate.INIT_NODE_FAILED gives "11" + "4" + "52" =
        // "11452", parsed to 11452.
        return Integer.parseInt(clusterActionType.getCode() + POD + podErrorCode.getErrCode());
    }
    
    /**
     * The string is not checked: a non-numeric value makes Integer.parseInt throw
     * NumberFormatException, and a sub-code that is not two digits long yields a code the decoders
     * below reject.
     */
    public static int genErrorCode(ClusterActionType clusterActionType, String errorCode) {
        return Integer.parseInt(clusterActionType.getCode() + POD + errorCode);
    }
    
    public static int genClusterCreateErrorCode(ErrorCodeWizard podErrorCode) {
        return genErrorCode(ClusterActionType.CLUSTER_CREATE, podErrorCode);
    }

    public static int genClusterExpendErrorCode(ErrorCodeWizard podErrorCode) {
        return genErrorCode(ClusterActionType.CLUSTER_EXPAND, podErrorCode);
    }

    public static int genClusterShrinkErrorCode(ErrorCodeWizard podErrorCode) {
        return genErrorCode(ClusterActionType.CLUSTER_SHRINK, podErrorCode);
    }
	
    public static int genNodeDeleteErrorCode(ErrorCodeWizard podErrorCode) {
        return genErrorCode(ClusterActionType.CLUSTER_FORCE_DELETE_NODE, podErrorCode);
    }
    
    public static String getSubErrorCode(int fullErrorCode) {
        String errorCode = "";
        if (fullErrorCode > 0) {
            String fullErrorCodeStr = Integer.toString(fullErrorCode);
            if (fullErrorCodeStr.length() == ERROR_CODE_LENGTH) {
                // Skips index 2, the fixed digit, so 11452 gives "52"; any value that is not
                // exactly five digits gives "".
                errorCode = fullErrorCodeStr.substring(MAIN_ERROR_CODE_LENGTH+1, fullErrorCodeStr.length());
            }
        }
        return errorCode;
    }
    
    public static String getMainErrorCode(int fullErrorCode) {
        String errorCode = "";
        if (fullErrorCode > 0) {
            String fullErrorCodeStr = Integer.toString(fullErrorCode);
            if (fullErrorCodeStr.length() == ERROR_CODE_LENGTH) {
                errorCode = fullErrorCodeStr.substring(0, MAIN_ERROR_CODE_LENGTH);
            }
        }
        return errorCode;
    }
    
    public static String getErrorCodeDescription(int fullErrorCode) {
        if (fullErrorCode <= 0) {
            return "";
        }
        String subErrorCode = getSubErrorCode(fullErrorCode);
        String mainErrorCode = getMainErrorCode(fullErrorCode);
        // An unknown or empty main code gives null here, so only the shared tables are searched;
        // Common.POD_DEFAULT matches "00" but has an empty description.
        ErrorCodeWizard[] errorCodeWizardList = ERROR_CODE_MAPPING.get(mainErrorCode);
        if (null != errorCodeWizardList) {
            for (ErrorCodeWizard errorCodeWizard : errorCodeWizardList) {
                if (errorCodeWizard.getErrCode().equals(subErrorCode)) {
                    return errorCodeWizard.getErrDesc();
                }
            }
        }
        List<ErrorCodeWizard[]> common = new ArrayList<ErrorCodeWizard[]>();
        common.add(ErrorCodeWizard.Common.values());
        common.add(ErrorCodeWizard.CM_COMMON.values());
        for (ErrorCodeWizard[] subCommons : common) {
            for (ErrorCodeWizard errorCodeWizard : subCommons) {
                if (errorCodeWizard.getErrCode().equals(subErrorCode)) {
                    return errorCodeWizard.getErrDesc();
                }
            }
        }
        return "";
    }

}
