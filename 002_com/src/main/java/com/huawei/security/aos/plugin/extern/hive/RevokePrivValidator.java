/*
 * Rejects a table or column revoke that sets some base privilege X to false while its grant_of_X
 * is absent or still true in the same map. A map that passes goes on to the next validator. A null
 * map fails, and other resource types skip straight to the chain.
 */
package com.huawei.security.aos.plugin.extern.hive;

import com.huawei.bigdata.om.author.plugin.extern.common.Resource;

import java.util.Map;

public class RevokePrivValidator  extends PrivValidator {
    @Override
    public boolean doValidate(Map<String, Boolean> privileges, Resource resource) {
        if (null == privileges) {
            return false;
        }
        boolean valid = true;
        // check for revoke
        if (HiveAOSConst.RESOURCE_TYPE_TBL.equals(resource.getResourceType())
                || HiveAOSConst.RESOURCE_TYPE_COL.equals(resource.getResourceType())) {
            int size = HiveAOSConst.PRIVILEGES.size();
            String priv;
            String privName;
            for (int i = 0; i < size; i++) {
                priv = HiveAOSConst.PRIVILEGES.get(i);
                if (privileges.containsKey(priv) && !privileges.get(priv)) {
                    privName = HiveAOSConst.PRIVILEGES_GRANT.get(i);
                    // Index 3 pairs insert with grant_of_insert. So {insert=false,
                    // grant_of_insert=false} passes, while {insert=false} alone fails because
                    // grant_of_insert must be present and false.
                    if (!privileges.containsKey(privName) || privileges.get(privName)) {
                        String log = new StringBuilder("Failed to revoke privilege ")
                                .append(priv).append(", must revoke privilege ").append(privName).append(" firstly.").toString();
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
