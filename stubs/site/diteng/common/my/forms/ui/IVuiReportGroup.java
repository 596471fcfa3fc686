// Stand-in for the platform's summary card report: marks a report service whose rows draw as a group of key figures.
package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

public interface IVuiReportGroup extends IVuiReport {
}
