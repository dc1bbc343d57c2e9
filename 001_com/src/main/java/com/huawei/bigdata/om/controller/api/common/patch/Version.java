/*
 * A version parsed by the pattern of its subclass. Every pattern has the same groups: group 1 is the
 * baseline (for a cluster version the stack name with major.minor.patch, e.g. "Stack 1.0.0" of
 * "Stack 1.0.0.3"), groups 2 to 4 are major, minor and patch, and group 6 is the optional fourth
 * number, 0 when absent. Versions compare by these four numbers.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Version implements Comparable<Version> {
    private static final int[] NUMBER_GROUPS = {2, 3, 4, 6};

    private String baselineStack;

    private final long[] numbers = new long[NUMBER_GROUPS.length];

    public Version() {
    }

    public Version(String version) {
        Matcher matcher = version == null ? null : getVersionPattern().matcher(version);
        if (matcher == null || !matcher.find()) {
            throw new VersionFormatException("Invalid version: " + version);
        }
        baselineStack = matcher.group(1);
        for (int i = 0; i < NUMBER_GROUPS.length; i++) {
            String number = matcher.group(NUMBER_GROUPS[i]);
            numbers[i] = number == null ? 0 : Long.parseLong(number);
        }
    }

    protected abstract Pattern getVersionPattern();

    public String getBaselineStack() {
        return baselineStack;
    }

    /**
     * -1, 0 or 1 as this version is lower than, equal to or higher than the other.
     */
    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < numbers.length; i++) {
            int result = Long.compare(numbers[i], other.numbers[i]);
            if (result != 0) {
                return result < 0 ? -1 : 1;
            }
        }
        return 0;
    }
}
