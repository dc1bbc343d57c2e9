/*
 * Orders SSP configuration items by name; null items and null names sort first.
 */
package com.huawei.bigdata.om.controller.api.model.tenant.ssp.comparator;

import com.huawei.bigdata.om.controller.api.model.tenant.ssp.entity.SspConfiguration;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Being Serializable lets a sorted collection that holds this comparator, such as a TreeSet, be
 * serialized with it.
 */
public class SspConfigurationComparator implements Comparator<SspConfiguration>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SspConfiguration o1, SspConfiguration o2) {
        // Nulls sort first at both levels: (null, x) gives -1, a nameless item against one named
        // "a" gives -1, and two nulls give 0; otherwise case-sensitive String.compareTo decides.
        if (o1 == null) {
            return o2 == null ? 0 : -1;
        }
        if (o2 == null) {
            return 1;
        }
        if (o1.getName() == null) {
            return o2.getName() == null ? 0 : -1;
        }
        if (o2.getName() == null) {
            return 1;
        }
        return o1.getName().compareTo(o2.getName());
    }
}
