/*
 * Lists SF express product types, each with its numeric product code. getItems builds a fresh
 * insertion-ordered map from code text to constant name in declaration order. getName does a
 * lookup on that map, so it rebuilds the map on every call. main only logs the map and one sample
 * lookup.
 */
package com.sytenix.api.shunfeng.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SFExpressTypeType {
    顺丰特快(1),
    顺丰标快(2),
    顺丰次晨(5),
    顺丰即日(6),
    顺丰空配(112),
    重货包裹(154),
    标准零担(155),
    特快包裹(199),
    顺丰微小件(202),
    特惠专配(208),
    高铁专送(209),
    陆运包裹(231),
    顺丰干配(111),
    ;

    private static final Logger log = LoggerFactory.getLogger(SFExpressTypeType.class);

    private Integer code;

    SFExpressTypeType(Integer code) {
        this.code = code;
    }

    public static Map<String, String> getItems() {
        Map<String, String> items = new LinkedHashMap<>();
        for (SFExpressTypeType item : SFExpressTypeType.values()) {
            // Keys are decimal strings, e.g. 顺丰特快 gives "1". 顺丰干配 (111) appears last because it is
            // declared last.
            items.put(String.valueOf(item.getCode()), item.name());
        }
        return items;
    }

    /**
     * An unknown code such as "3" returns null.
     */
    public static String getName(String code) {
        return getItems().get(code);
    }

    public Integer getCode() {
        return code;
    }

    public static void main(String[] args) {
        getItems().forEach((k, v) -> log.info("{}-{}", k, v));
        log.info(getName("1"));
    }

}
