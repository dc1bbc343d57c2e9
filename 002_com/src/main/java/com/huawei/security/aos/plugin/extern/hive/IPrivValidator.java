/*
 * Contract for a check over a privilege-to-flag map and a resource, returning pass or fail.
 */
package com.huawei.security.aos.plugin.extern.hive;

import com.huawei.bigdata.om.author.plugin.extern.common.Resource;

import java.util.Map;

public interface IPrivValidator {
    boolean doValidate(Map<String, Boolean> privileges, Resource resource);
}
