/*
 * Defines a two-digit error sub-code with its description and groups sub-codes into enums, one per
 * kind of cluster operation plus two shared groups. The same digits mean different things in
 * different groups ("51" is a create, expand or shrink failure), so a sub-code only has meaning
 * together with the action code that ErrorCodeUtils places before it. ErrorCodeUtils searches an
 * operation's own group first and then falls back to Common and then CM_COMMON.
 */
package com.huawei.bigdata.om.controller.api.common.errorcode;

public interface ErrorCodeWizard {
    
    /**
     * Returns the two-digit string that forms the last two digits of a full error code and is
     * compared by string equality when decoding.
     */
    abstract  String getErrCode();
    abstract  String getErrDesc();

    /**
     * Shared sub-codes, searched for any action after its own table misses; they sit below the
     * operation ranges that start at 51.
     */
    enum Common implements ErrorCodeWizard {
        /**
         * Matches "00" during lookup but has an empty description, so decoding a code ending in 00
         * still returns an empty string.
         */
        POD_DEFAULT("00", ""),
        UNKNOWN_ERROR("01", "Uknow error"),
        PARAMETER_EMPTY("02", "Parameter is empty"),
        PARAMETER_INVALID("03", "Parameter is invalid"),
        PARAMETER_ILLEGAL("04", "Parameter is illegal"),
        NETWORK_TIMEOUT("05", "Network timeout"),
        TASKID_NOT_EXIST("06", "Task id does not exist"),
        /**
         * Reached through the shared-group search, so a code such as 12445 for CLUSTER_DELETE,
         * which has no table of its own, still resolves here.
         */
        OPERATION_SKIPPED("45", "Operation has been done already");

        private String errCode;
        private String errDesc;
        
        private Common(String errCode, String errDesc) {
            this.errCode = errCode;
            this.errDesc = errDesc;
        }
        
        @Override
        public String getErrCode() {
            return errCode;
        }

        @Override
        public String getErrDesc() {
            return errDesc;
        }
    }
    
    /**
     * Second shared group, searched after Common; its codes 41 to 44 do not overlap Common's
     * codes.
     */
    enum CM_COMMON implements ErrorCodeWizard {
        VERIFY_FAILD("41", "Failed to verify the command request"),
        PROCESSOR_BUSY("42", "The command cannot be executed because the task queue is full."),
        PROCESSOR_LIMIT("43", "The command (Upgrade, Roll Back, or Confirm) that is run before the restart is not complete."),
        CLUSTER_NOT_EXIST("44", "The cluster does not exist");
        
        private String errCode;
        private String errDesc;
        
        private CM_COMMON(String errCode, String errDesc) {
            this.errCode = errCode;
            this.errDesc = errDesc;
        }
        
        @Override
        public String getErrCode() {
            return errCode;
        }

        @Override
        public String getErrDesc() {
            return errDesc;
        }
    }
    
    /**
     * Sub-codes used with CLUSTER_CREATE, as in 11452 for a failed node initialization.
     */
    enum ClusterCreate implements ErrorCodeWizard {
        CLUSTER_VERIFY_EXIST("51", "The cluster already exists"),
        INIT_NODE_FAILED("52", "Initilize nodes failed"),
        INSTALL_NODEAGENT_FAILED("53", "Install nodeagent failed"),
        CONFIGURE_CLUSTER_FAILED("54", "Configure cluster failed"),
        INITILIZE_CLUSTER_FAILED("55", "Initilize cluster failed"),
        START_CLUSTER_FAILED("56", "Start cluster failed"),
        SETUP_NODE_FAILED("57", "Setup nodes failed"), 
        INSTALL_CLUSTER_FAILED("58", "Install cluster failed");
        
        private String errCode;
        private String errDesc;
        
        private ClusterCreate(String errCode, String errDesc) {
            this.errCode = errCode;
            this.errDesc = errDesc;
        }
        
        @Override
        public String getErrCode() {
            return errCode;
        }

        @Override
        public String getErrDesc() {
            return errDesc;
        }
    }
    
    /**
     * Used for both CLUSTER_EXPAND and CLUSTER_EXPAND_CAPACITY, so 13452 and 17452 both decode to
     * the nodeagent install failure.
     */
    enum ClusterExpand implements ErrorCodeWizard {
        INIT_NODE_FAILED("51", "Initilize nodes failed"),
        INSTALL_NODEAGENT_FAILED("52", "Install nodeagent failed"),
        DISTRIBUTOR_PATCH_FAILED("53", "Distribute patch Falied"),
        INSATLL_AGENT_PATCH_FAILED("54","Install agent patch failed"),
        INSTALL_INSTANCE_FAILED("55", "Install instance falied"),
        CONFIG_INSTANCE_FAILED("56", "Configure instance failed"),
        INIT_INSTANCE_FAILED("57", "Initilize instance failed"),
        START_ENTITY_FAILED("58", "Start entity failed"),
        INSTALL_ROLEINSTANCE_PATCH_FAILED("59", "Install roleinstance path failed"),
        FAULT_TOLERANT_FAILED("60", "Capacity expansion is partially failed");
        
        private String errCode;
        private String errDesc;
        
        private ClusterExpand(String errCode, String errDesc) {
            this.errCode = errCode;
            this.errDesc = errDesc;
        }
        
        @Override
        public String getErrCode() {
            return errCode;
        }

        @Override
        public String getErrDesc() {
            return errDesc;
        }
    }

    /**
     * Used for both CLUSTER_SHRINK and CLUSTER_SHRINK_CAPACITY; codes 55 to 58 repeat NodeDelete's
     * entries with the same descriptions.
     */
    enum ClusterShrink implements ErrorCodeWizard {
        NODES_SCALEIN_MIN_INSTANCES("51", "This operation is not allowed because the number of instances of "
                + "service will be less than the minimum configuration after scale-in, which may cause data loss."),
        NODES_STATUS_NOT_SUPPORT_SCALEIN("52", "The service cannot be scaled-in because it has instances "
                + "that are not in the started or healthy state"),
        INSTANCE_COMMISSION_VERIFY_FAILED("53", "Failed to validate the commission request."),
        DECOMMISION_FAILURE("54", "Decommission failed. "),
        /**
         * Same digits and text as CM_COMMON.CLUSTER_NOT_EXIST, so a shrink code ending in 44 is
         * answered from this table before the shared one is reached.
         */
        CLUSTER_NON_EXIST("44", "The cluster does not exist"),
        VERIFY_HOST_DELETE_INVALID("55", "Invalid request for operating host"),
        VERIFY_NODES_DELETE_NOT_EXIST("56", "No host can be deleted, node(s) don't exist in cluster."),
        CONFIGURATIONS_UPDATE_FAILED("57", "Update configuration failed."),
        DELETE_HOST_FAILED("58", "Delete host falied");
        
        private String errCode;
        private String errDesc;
        
        private ClusterShrink(String errCode, String errDesc) {
            this.errCode = errCode;
            this.errDesc = errDesc;
        }
        
        @Override
        public String getErrCode() {
            return errCode;
        }

        @Override
        public String getErrDesc() {
            return errDesc;
        }
    }
    
    /**
     * Sub-codes for CLUSTER_FORCE_DELETE_NODE; they start at 55, so 19455 decodes to the invalid
     * host request, while 19451 finds no match here or in the shared groups and gives an empty
     * description.
     */
    enum NodeDelete implements ErrorCodeWizard {
        VERIFY_HOST_DELETE_INVALID("55", "Invalid request for operating host"),
        VERIFY_NODES_DELETE_NOT_EXIST("56", "No host can be deleted, node(s) don't exist in cluster."),
        CONFIGURATIONS_UPDATE_FAILED("57", "Update configuration failed."),
        DELETE_HOST_FAILED("58", "Delete host falied");         
        private String errCode;
        private String errDesc;
        
        private NodeDelete(String errCode, String errDesc) {
            this.errCode = errCode;
            this.errDesc = errDesc;
        }
        
        @Override
        public String getErrCode() {
            return errCode;
        }
        
        @Override
        public String getErrDesc() {
            return errDesc;
        }
    }
    
}
