// Stand-in for the framework's translation helper: this build shows the Chinese text as written.
package cn.cerc.db.core;

public class Lang {
    public static String as(String text) {
        return text;
    }

    /** The text of an enum constant (by class and ordinal) in the current language: the given text. */
    public static String get(Class<?> clazz, int ordinal, String text) {
        return text;
    }

    /** The text of a key in a language group: the given default. */
    public static String get(String group, String key, String def) {
        return def;
    }
}
