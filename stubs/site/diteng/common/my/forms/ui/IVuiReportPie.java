// Stand-in for the platform's pie chart card: marks a report service whose rows draw as a pie chart.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

public interface IVuiReportPie extends IVuiReport {
}
