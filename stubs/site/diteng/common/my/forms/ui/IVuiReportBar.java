// Stand-in for the platform's bar chart card: marks a report service whose rows draw as a bar chart.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

public interface IVuiReportBar extends IVuiReport {
}
