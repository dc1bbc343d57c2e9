/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): a user or group name.
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

public class UserIdentity {
    private final String name;

    private final IdentityType type;

    public UserIdentity(String name, IdentityType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public IdentityType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ":" + name;
    }
}
