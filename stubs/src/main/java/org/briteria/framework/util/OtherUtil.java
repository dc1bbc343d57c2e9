/*
 * Stand-in for the application framework's helper org.briteria.framework.util.OtherUtil, which no registry
 * serves: only the member the project calls.
 */
package org.briteria.framework.util;

public final class OtherUtil {

    private OtherUtil() {
    }

    /**
     * Writes the message as one line to standard error.
     */
    public static void systemErr(String message) {
        System.err.println(message);
    }
}
