/*
 * Base of a chain of validators. Each subclass here runs its own check and, only when that check
 * passes, forwards the same map and resource to the validator set through setNextValidator. A null
 * next validator ends the chain.
 */
package com.huawei.security.aos.plugin.extern.hive;

import com.huawei.bigdata.om.author.plugin.extern.common.Resource;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PrivValidator implements IPrivValidator{
    private PrivValidator nextValidator;

    protected static final Log LOG = LogFactory.getLog(PrivValidator.class);

    public PrivValidator() {
    }

    public PrivValidator getNextValidator() {
        return this.nextValidator;
    }

    public void setNextValidator(PrivValidator nextValidator) {
        this.nextValidator = nextValidator;
    }

    public abstract boolean doValidate(Map<String, Boolean> privileges, Resource resource);
}
