// Stand-in for the platform's export queue: re-runs the search service of the export link with its saved dataIn and answers its rows as an .xls file (jxl).
package site.diteng.common.admin.other.excel;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;

public class ExportExcelQueue {
    private final AbstractForm form;
    private final Map<String, Object> headIn = new LinkedHashMap<>();

    public ExportExcelQueue(AbstractForm form) {
        this.form = form;
    }

    public ExportExcelQueue headIn(String field, Object value) {
        headIn.put(field, value);
        return this;
    }

    public IPage export(String formId, String exportAction) throws WorkingException {
        return export(formId, null, exportAction);
    }

    /** Runs the export now and writes the workbook, named after the source form, into the response. */
    public IPage export(String sourceUrl, String saveAction, String exportAction) throws WorkingException {
        String service = form.getRequest().getParameter("service");
        String exportKey = form.getRequest().getParameter("exportKey");
        if (Utils.isEmpty(service))
            throw new WorkingException(Lang.as("调用错误，导出服务不允许为空！"));
        DataSet dataIn = new DataSet();
        if (!Utils.isEmpty(exportKey)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.exportKey, form.getUserCode(), exportKey)) {
                if (!buff.getString("data").isEmpty())
                    dataIn.setJson(buff.getString("data"));
            }
        }
        headIn.forEach(dataIn.head()::setValue);
        ServiceSign svr = new ServiceSign(service).callLocal(form, dataIn);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        String name = sourceUrl.split("\\?")[0];
        HttpServletResponse response = form.getResponse();
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename=" + name + ".xls");
        try {
            write(response, name, svr.dataOut());
        } catch (IOException | WriteException e) {
            throw new WorkingException(e.getMessage());
        }
        return null;
    }

    private void write(HttpServletResponse response, String name, DataSet dataOut) throws IOException, WriteException {
        Set<String> fields = new LinkedHashSet<>();
        dataOut.first();
        while (dataOut.fetch())
            fields.addAll(dataOut.current().items().keySet());
        WritableWorkbook book = Workbook.createWorkbook(response.getOutputStream());
        WritableSheet sheet = book.createSheet(name, 0);
        int col = 0;
        for (String field : fields)
            sheet.addCell(new Label(col++, 0, field));
        int row = 0;
        dataOut.first();
        while (dataOut.fetch()) {
            row++;
            col = 0;
            DataRow current = dataOut.current();
            for (String field : fields) {
                if (current.getValue(field) instanceof Number number)
                    sheet.addCell(new jxl.write.Number(col++, row, number.doubleValue()));
                else
                    sheet.addCell(new Label(col++, row, current.getString(field)));
            }
        }
        book.write();
        book.close();
    }
}
