package com.sytenix.api.cainiao.link.print.custom;

import java.util.ArrayList;
import java.util.List;

/**
 * Data of the merchant's custom print area: a remark and the item rows, written as {"remark":…,"items":[…]}.
 */
public class CloudCustomData<T> {
    private String remark;
    private List<T> items = new ArrayList<>();

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void add(T item) {
        items.add(item);
    }
}
