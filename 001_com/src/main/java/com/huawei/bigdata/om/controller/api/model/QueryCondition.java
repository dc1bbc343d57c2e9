/*
 * Describes paging, sorting and filtering options for a node query and binds them to the XML
 * element node-query-condition. Access is by field, so every field, including the package-private
 * ones, becomes an XML child named after it. Fields a caller never sets keep the defaults declared
 * below.
 */
package com.huawei.bigdata.om.controller.api.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "node-query-condition")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryCondition {

    String lan;
    /**
     * limit and offset start at 0, order at NA, orderBy at null and filter at NO_FILTER, and these
     * values are written out as they are when a caller sets nothing.
     */
    int limit = 0;
    int offset = 0;
    QueryOrder order = QueryOrder.NA;
    String orderBy = null;
    QueryFilter filter = QueryFilter.NO_FILTER;

    public void setLan(String lan) {
        this.lan = lan;
    }
    public static enum QueryFilter {
        NO_FILTER,
        STEP_FAILURE,
        STEP_SUCCESS,
        STEP_PENDING,
        ISOLATED;
    }

    public String getLan() {
        return lan;
    }

    public static enum QueryOrder {
        DESC, ASC, NA;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return this.limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return this.offset;
    }

    public QueryOrder getOrder() {
        return order;
    }

    public void setOrder(QueryOrder order) {
        this.order = order;
    }

    public void setOrderBy(String orderby) {
        this.orderBy = orderby;
    }

    public String getOrderBy() {
        return this.orderBy;
    }

    public void setFilter(QueryFilter filter) {
        this.filter = filter;
    }

    public QueryFilter getFilter() {
        return this.filter;
    }
}
