/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): the kind of identity a
 * permission belongs to.
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

public enum IdentityType {
    USER,
    GROUP
}
