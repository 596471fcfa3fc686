// Stand-in for the framework's translation helper: this build shows the Chinese text as written.
package cn.cerc.db.core;

public class Lang {
    public static String as(String text) {
        return text;
    }
}
