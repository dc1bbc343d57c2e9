package org.apache.hbase.thirdparty.com.google.common.util.concurrent;

/**
 * Marker annotation for code exempt from JRE API requirement checks.
 */
@interface IgnoreJRERequirement {}
