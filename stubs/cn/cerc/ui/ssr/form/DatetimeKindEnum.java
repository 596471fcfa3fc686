// Stand-in for the framework's date input kinds: a year-month input.
package cn.cerc.ui.ssr.form;

public enum DatetimeKindEnum {
    YearMonth
}
