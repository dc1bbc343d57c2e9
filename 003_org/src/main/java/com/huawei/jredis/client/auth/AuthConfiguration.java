package com.huawei.jredis.client.auth;

/**
 * the authentication settings of the client, kept in GlobalConfig.
 */
public class AuthConfiguration {
}
