// Stand-in for the platform's dialog names: the page-script functions that pick a value into a field.
package site.diteng.common.my.forms.ui.config;

public class DialogConfig {

    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }

    public static String showUserDialog() {
        return "showUserDialog";
    }

    public static String showSupDialog() {
        return "showSupDialog";
    }

    public static String showProductDialog() {
        return "showProductDialog";
    }

    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    public static String showDateDialog() {
        return "showDateDialog";
    }

    public static String showYMDialog() {
        return "showYMDialog";
    }
}
