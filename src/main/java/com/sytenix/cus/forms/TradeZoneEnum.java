/*
 * Lists trade-zone choices (unset, specified city, specified province) as names, or as an
 * ordinal-to-name map in declaration order.
 */
package com.sytenix.cus.forms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum TradeZoneEnum {
  未设置,
  指定市,
  指定省;

  public static List<String> names() {
    List<String> list = new ArrayList<>();
    for (TradeZoneEnum item : TradeZoneEnum.values()) {
      list.add(item.name());
    }
    return list;
  }

  /**
   * Keys are ordinals as strings, "0", "1" and "2", in insertion order, as the LinkedHashMap keeps
   * it.
   */
  public static Map<String, String> ordinals() {
    Map<String, String> items = new LinkedHashMap<>();
    for (TradeZoneEnum item : TradeZoneEnum.values()) {
      items.put(String.valueOf(item.ordinal()), item.name());
    }
    return items;
  }

}
