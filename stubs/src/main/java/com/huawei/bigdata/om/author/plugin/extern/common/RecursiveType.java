/*
 * Stand-in for the manager's authorisation plug-in API (no registry serves it): how far a permission reaches
 * below its resource.
 */
package com.huawei.bigdata.om.author.plugin.extern.common;

public enum RecursiveType {
    ONLY_TOP_RESOURCE
}
