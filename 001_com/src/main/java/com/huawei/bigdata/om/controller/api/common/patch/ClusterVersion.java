package com.huawei.bigdata.om.controller.api.common.patch;

import com.huawei.bigdata.om.common.utils.ValidateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClusterVersion extends Version {
    private static final Pattern VERSION_PATTERN =
            Pattern
                    .compile("(.*[ _]([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3}))(\\.([0-9]{1,4})){0,1}$");
    private static final int VERSION_MAX_LEN = 128;

    public ClusterVersion(String version) {
        super(version);
    }

    public ClusterVersion() {
    }

    @Override
    public Pattern getVersionPattern() {
        return VERSION_PATTERN;
    }

    /**
     * checkNull rejects null, and strings over 128 characters fail before the regex runs. find()
     * is used, but the pattern ends with $, so the version must close the string.
     */
    public static boolean checkFormat(String version) {
        ValidateUtil.checkNull(version);

        if (version.length() > VERSION_MAX_LEN) {
            return false;
        }

        Matcher matcher = VERSION_PATTERN.matcher(version);
        return matcher.find();
    }
}
