// Stand-in for the platform's dialog names: the page-script function that picks a customer.
package site.diteng.common.my.forms.ui.config;

public class DialogConfig {
    public static String showCusDialog() {
        return "showCusDialog";
    }
}
