/*
 * Maps the onlineAuthMode parameter, matched case-insensitively, to the ParamProcessor that
 * validates and builds request parameters; ACCOUNT is the only mode and shares one processor
 * instance.
 */
package com.huawei.security.cpki.hapsigner.plugin;

public enum OnlineAuthMode {

    ACCOUNT("account", new AccountAuthModeParamProcessor()),

    ;

    private final String name;

    private final ParamProcessor paramProcessor;

    OnlineAuthMode(String name, ParamProcessor paramProcessor) {
        this.name = name;
        this.paramProcessor = paramProcessor;
    }

    public String getName() {
        return this.name;
    }

    public ParamProcessor getParamProcessor() {
        return paramProcessor;
    }

    public static OnlineAuthMode getAuthModeByName(String name) {
        for (OnlineAuthMode authMode : OnlineAuthMode.values()) {
            if (authMode.getName().equalsIgnoreCase(name)) {
                return authMode;
            }
        }
        // Null means no match; RemoteSigner.init reports it as unsupported.
        return null;
    }
}
