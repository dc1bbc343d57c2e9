/*
 * Version type for patch numbers. It hands only the four-part dotted pattern to Version, while
 * checkFormat also accepts the LCN and U patch-number formats.
 */
package com.huawei.bigdata.om.controller.api.common.patch;

import com.huawei.bigdata.om.common.utils.ValidateUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatchVersoin extends Version {

    /**
     * Four dot-separated numbers of up to 3, 3, 3 and 4 digits, such as "8.1.2.1002".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3}))(\\.([0-9]{1,4}))$");
    
    // LCN补丁 补丁号格式：V0R0C0LCN002[CP|HP]0102
    // CP：Cumulative Patch累积补丁
    // HP：Hot Patch热补丁
    private static final Pattern LCN_VERSION_PATTERN = Pattern.compile("^([V]([0-9]{1,3})[R]([0-9]{1,3})[C]([0-9]{1,3})LCN([0-9]{1,3}))([CH]P([0-9]{1,4}))$");

    // U补丁 补丁号格式：V0R0C00U0[CP|HP]0102
    // CP：Cumulative Patch 累积补丁
    // HP：Hot Patch 热补丁
    private static final Pattern U_VERSION_PATTERN = Pattern.compile("^([V]([0-9]{1,3})[R]([0-9]{1,3})[C]([0-9]{1,3})U([0-9]{1,3}))([CH]P([0-9]{1,4}))$");
    
    public PatchVersoin(String version) {
        super(version);
    }

    @Override
    protected Pattern getVersionPattern() {
        return VERSION_PATTERN;
    }

    /**
     * Tries the three patterns in turn and returns true at the first match; each pattern is
     * anchored at both ends, so find here must match the whole string.
     */
    public static boolean checkFormat(String version) {
        ValidateUtil.checkNull(version);
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (matcher.find()) {
            return true;
        }

        Matcher matcherL = LCN_VERSION_PATTERN.matcher(version);
        if (matcherL.find()) {
            return true;
        }

        Matcher matcherU = U_VERSION_PATTERN.matcher(version);
        if (matcherU.find()) {
            return true;
        }

        return false;
    }
}
