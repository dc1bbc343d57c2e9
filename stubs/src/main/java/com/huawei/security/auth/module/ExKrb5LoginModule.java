/*
 * Stand-in for the Kerberos login module com.huawei.security.auth.module.ExKrb5LoginModule, which no registry
 * serves and which ExConfiguration names. It hands on to the JDK's Krb5LoginModule: every option goes over as a
 * string ("true"/"false" for the flags), and krb5ConfFileName becomes the java.security.krb5.conf property,
 * read again at login (refreshKrb5Config).
 */
package com.huawei.security.auth.module;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import com.sun.security.auth.module.Krb5LoginModule;

public class ExKrb5LoginModule implements LoginModule {

    private final Krb5LoginModule krb5 = new Krb5LoginModule();

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
        Map<String, ?> options) {
        Map<String, String> krb5Options = new HashMap<String, String>();
        for (Map.Entry<String, ?> option : options.entrySet()) {
            if (option.getValue() != null) {
                krb5Options.put(option.getKey(), String.valueOf(option.getValue()));
            }
        }
        String krb5Conf = krb5Options.get("krb5ConfFileName");
        if (krb5Conf != null) {
            System.setProperty("java.security.krb5.conf", krb5Conf);
            krb5Options.put("refreshKrb5Config", "true");
        }
        krb5.initialize(subject, callbackHandler, sharedState, krb5Options);
    }

    @Override
    public boolean login() throws LoginException {
        return krb5.login();
    }

    @Override
    public boolean commit() throws LoginException {
        return krb5.commit();
    }

    @Override
    public boolean abort() throws LoginException {
        return krb5.abort();
    }

    @Override
    public boolean logout() throws LoginException {
        return krb5.logout();
    }
}
