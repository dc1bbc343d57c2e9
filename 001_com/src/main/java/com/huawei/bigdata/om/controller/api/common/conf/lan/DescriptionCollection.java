/*
 * Builds an ordered list of resource-ID descriptions, each with optional format arguments, through
 * chainable append calls that return this same instance. LanguageRepository.getDescription later
 * renders the list for one language, in insertion order, as a single space-joined string.
 */
package com.huawei.bigdata.om.controller.api.common.conf.lan;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class DescriptionCollection implements Serializable {
    private static final long serialVersionUID = 851452841173312253L;

    private List<Description> descriptions;

    public List<Description> getDescriptions() {
        return descriptions;
    }

    public DescriptionCollection() {
        // The list is created here and never replaced, so append and clean always act on one list
        // and its order sets the order of the rendered text.
        this.descriptions = new LinkedList<>();
    }

    public DescriptionCollection append(Description description) {
        this.descriptions.add(description);
        return this;
    }

    public DescriptionCollection append(String resID, Object... args) {
        this.descriptions.add(new Description(resID, args));
        return this;
    }

    /**
     * With clean set to true the list is emptied first, so the collection ends up holding only
     * this one description.
     */
    public DescriptionCollection append(boolean clean, String resID, Object... args) {
        if (clean) {
            clean();
        }
        this.descriptions.add(new Description(resID, args));
        return this;
    }

    public void clean() {
        this.descriptions.clear();
    }

    public static DescriptionCollection createInstance() {
        return new DescriptionCollection();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DescriptionCollection [descriptions=");
        builder.append(descriptions);
        builder.append("]");
        return builder.toString();
    }
}
