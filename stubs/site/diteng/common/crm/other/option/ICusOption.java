// Stand-in for the platform's customer option marker: the options every customer carries.
package site.diteng.common.crm.other.option;

public interface ICusOption extends IObjOption {
}
