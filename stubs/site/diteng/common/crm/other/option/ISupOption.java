// Stand-in for the platform's supplier option marker: the options every supplier carries.
package site.diteng.common.crm.other.option;

public interface ISupOption extends IObjOption {
}
