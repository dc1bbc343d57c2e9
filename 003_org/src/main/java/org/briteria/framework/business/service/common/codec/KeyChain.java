package org.briteria.framework.business.service.common.codec;

import java.util.HashMap;
import java.util.Map;

/**
 * The keys the crypt handlers may use, by key id.
 */
public class KeyChain {

    private final Map<String, String> keys;

    public KeyChain(Map<String, String> keys) {
        this.keys = new HashMap<String, String>(keys);
    }

    /**
     * Returns the key of the id, or null when the id is unknown.
     */
    public String get(String keyId) {
        return keys.get(keyId);
    }
}
