// Stand-in for the framework's pager: which rows of a data set the current page (request's pageno) shows.
package cn.cerc.ui.grid;

import jakarta.servlet.http.HttpServletRequest;

import cn.cerc.db.core.HtmlWriter;

public class MutiPage {
    private int pageSize = 100;
    private int current = 1;
    private int recordCount;

    public int getPageSize() {
        return pageSize;
    }

    public MutiPage setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /** Takes the record count and the page asked for (pageno), kept within the pages there are. */
    public void init(HttpServletRequest request, int recordCount) {
        this.recordCount = recordCount;
        String pageno = request == null ? null : request.getParameter("pageno");
        try {
            current = pageno == null ? 1 : Integer.parseInt(pageno.trim());
        } catch (NumberFormatException e) {
            current = 1;
        }
        current = Math.max(1, Math.min(current, getCount()));
    }

    public int getCount() {
        return pageSize <= 0 ? 1 : Math.max(1, (recordCount + pageSize - 1) / pageSize);
    }

    /** Whether the row with this 1-based number lies on the current page. */
    public boolean contains(int recNo) {
        return pageSize <= 0 || (recNo > (current - 1) * pageSize && recNo <= current * pageSize);
    }

    public void output(HtmlWriter html) {
        if (getCount() < 2)
            return;
        html.print("<div class=\"pages\">");
        for (int i = 1; i <= getCount(); i++)
            html.print(i == current ? " <b>" + i + "</b>" : " <a href=\"?pageno=" + i + "\">" + i + "</a>");
        html.println("</div>");
    }
}
