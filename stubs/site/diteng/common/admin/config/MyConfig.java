// Stand-in for the platform's server config: maps an industry setting to the server's origin.
package site.diteng.common.admin.config;

import site.diteng.common.admin.other.Original;

public class MyConfig {

    public static Original getOriginal(String industry) {
        for (Original item : Original.values()) {
            if (item.name().equalsIgnoreCase(industry))
                return item;
        }
        return Original.ERP;
    }
}
