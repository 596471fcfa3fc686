// Stand-in for the platform's customer credit-limit option: its class name is the option code.
package site.diteng.common.admin.services.options.corp;

public class CusCreditLiit {
}
