/*
 * Checks that every privilege name in the map is allowed for the resource's type, using the
 * database set, the table set (also used for views) or the column set from HiveAOSConst. It logs
 * and stops at the first bad name, and a map that passes goes on to the next validator. A null map
 * fails, but an empty map passes this check for any resource type because the loop never runs.
 */
package com.huawei.security.aos.plugin.extern.hive;

import com.huawei.bigdata.om.author.plugin.extern.common.Resource;

import java.util.Locale;
import java.util.Map;

public class PrivNameValidator extends PrivValidator {
    @Override
    public boolean doValidate(Map<String, Boolean> privileges, Resource resource) {

        if (null == privileges) {
            return false;
        }

        boolean valid = true;
        // Only the keys are checked here; the flag values are ignored.
        for (Map.Entry<String, Boolean> entry : privileges.entrySet()) {
            // Names are lowercased before lookup, so "SELECT" matches "select"; the root locale
            // is used for the lowering.
            String priv = entry.getKey().toLowerCase(Locale.ROOT);
            // database
            if (HiveAOSConst.RESOURCE_TYPE_DB.equals(resource.getResourceType())) {
                if (!HiveAOSConst.SUPPORT_DB_PRIVS_SET.contains(priv)) {
                    valid = false;
                }
            // table or view
            } else if (HiveAOSConst.RESOURCE_TYPE_TBL.equals(resource.getResourceType())
                    || HiveAOSConst.RESOURCE_TYPE_VIEW.equals(resource.getResourceType())) {
                if (!HiveAOSConst.SUPPORT_TBL_PRIVS_SET.contains(priv)) {
                    valid = false;
                }
            // column
            } else if (HiveAOSConst.RESOURCE_TYPE_COL.equals(resource.getResourceType())) {
                if (!HiveAOSConst.SUPPORT_COL_PRIVS_SET.contains(priv)) {
                    valid = false;
                }
            } else {
                // An unknown resource type fails on the first entry. For example, type "service"
                // with {select=true} is rejected.
                valid = false;
            }

            if (!valid) {
                LOG.error("Privilege name " + priv + " is illegal for resource: " + resource.getResourceFullName());
                break;
            }
        }

        if (valid && null != getNextValidator()) {
            valid = getNextValidator().doValidate(privileges, resource);
        }
        return valid;
    }
}
