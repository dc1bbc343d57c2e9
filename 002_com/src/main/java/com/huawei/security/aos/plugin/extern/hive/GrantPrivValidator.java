/*
 * Rejects a table or column grant that sets some grant_of_X privilege to true unless its base
 * privilege X is also present and true in the same map. A map that passes goes on to the next
 * validator. Other resource types skip the pairing check and go straight to the chain, and a null
 * map fails at once.
 */
package com.huawei.security.aos.plugin.extern.hive;

import com.huawei.bigdata.om.author.plugin.extern.common.Resource;

import java.util.Map;

public class GrantPrivValidator extends PrivValidator {
    @Override
    public boolean doValidate(Map<String, Boolean> privileges, Resource resource) {
        if (null == privileges) {
            return false;
        }
        boolean valid = true;
        // check for grant
        if (HiveAOSConst.RESOURCE_TYPE_TBL.equals(resource.getResourceType())
                || HiveAOSConst.RESOURCE_TYPE_COL.equals(resource.getResourceType())) {
            int size = HiveAOSConst.PRIVILEGES_GRANT.size();
            String priv;
            String privName;
            for (int i = 0; i < size; i++) {
                priv = HiveAOSConst.PRIVILEGES_GRANT.get(i);
                if (privileges.containsKey(priv) && privileges.get(priv)) {
                    // The lists are paired by index. For example, index 1 of PRIVILEGES_GRANT is
                    // grant_of_delete, so PRIVILEGES.get(1) gives delete. A map
                    // {grant_of_delete=true} that lacks delete=true therefore fails, and the loop
                    // stops at the first such pair.
                    privName = HiveAOSConst.PRIVILEGES.get(i);
                    if (!privileges.containsKey(privName) || !privileges.get(privName)) {
                        String log = new StringBuilder("Failed to grant privilege ")
                                .append(priv).append(", must grant privilege ").append(privName).append(" firstly.").toString();
                        LOG.error(log);
                        valid = false;
                        break;
                    }
                }
            }
        }
        // pass on to the next validator in the chain
        if (valid && null != getNextValidator()) {
            valid = getNextValidator().doValidate(privileges, resource);
        }
        return valid;

    }

}
