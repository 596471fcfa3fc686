// Stand-in for the framework's Excel import: reads uploaded .xls files (jxl) by template columns and writes the template back.
package cn.cerc.mis.excel.input;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.MultipartFiles;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ImportExcel {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final List<DiskFileItem> files = new ArrayList<>();
    private String templateId = "";
    private DataSet dataSet = new DataSet();

    public ImportExcel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    /** Head: the posted fields; one row per uploaded file (FileName_, Size_). */
    public void init(IHandle handle) {
        dataSet = new DataSet();
        List<DiskFileItem> items = MultipartFiles.get(request);
        if (items.isEmpty())
            request.getParameterMap().forEach((key, values) -> dataSet.head().setValue(key, values[0]));
        for (DiskFileItem item : items) {
            if (item.isFormField()) {
                dataSet.head().setValue(item.getFieldName(),
                        new String(item.getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else if (item.getSize() > 0) {
                dataSet.append().setValue("FileName_", item.getName()).setValue("Size_", item.getSize())
                        .setValue("FileIndex_", files.size());
                files.add(item);
            }
        }
        dataSet.first();
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The template columns (field = caption) from the setting excel.template.{id}: "Field_:caption,...". */
    private Map<String, String> columns() {
        Map<String, String> columns = new LinkedHashMap<>();
        for (String item : ServerConfig.getProperty("excel.template." + templateId, "").split(",")) {
            String[] pair = item.trim().split(":", 2);
            if (!pair[0].isEmpty())
                columns.put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
        }
        return columns;
    }

    /** Rows of the file's first sheet; row 0 holds the captions (or field names) of the columns. */
    @Deprecated
    public DataSet readFileData(DataRow file) throws IOException, ColumnValidateException {
        Map<String, String> columns = columns();
        DataSet result = new DataSet();
        try (InputStream in = files.get(file.getInt("FileIndex_")).getInputStream()) {
            Workbook workbook = Workbook.getWorkbook(in);
            Sheet sheet = workbook.getSheet(0);
            List<String> fields = new ArrayList<>();
            for (int col = 0; col < sheet.getColumns(); col++) {
                String title = sheet.getCell(col, 0).getContents().trim();
                String field = columns.isEmpty() || columns.containsKey(title) ? title : columns.entrySet().stream()
                        .filter(e -> e.getValue().equals(title)).map(Map.Entry::getKey).findFirst().orElse(null);
                if (field == null && !title.isEmpty())
                    throw new ColumnValidateException(0, col, "模板中没有此列：" + title);
                fields.add(field);
            }
            for (int row = 1; row < sheet.getRows(); row++) {
                Cell[] cells = sheet.getRow(row);
                boolean empty = true;
                for (Cell cell : cells)
                    empty &= cell.getContents().trim().isEmpty();
                if (empty)
                    continue;
                result.append();
                for (int col = 0; col < fields.size(); col++) {
                    if (fields.get(col) != null)
                        result.setValue(fields.get(col), col < cells.length ? cells[col].getContents() : "");
                }
            }
            workbook.close();
        } catch (BiffException e) {
            throw new IOException("不是有效的 xls 文件：" + e.getMessage(), e);
        }
        result.first();
        return result;
    }

    /** Answers an .xls with the template captions and the rows of the data set. */
    public void exportTemplate() throws IOException, WriteException {
        Map<String, String> columns = columns();
        if (columns.isEmpty()) {
            for (DataRow row : dataSet.records())
                row.items().keySet().forEach(field -> columns.putIfAbsent(field, field));
        }
        String fileName = URLEncoder.encode(templateId + ".xls", StandardCharsets.UTF_8).replace("+", "%20");
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
        WritableWorkbook workbook = Workbook.createWorkbook(response.getOutputStream());
        WritableSheet sheet = workbook.createSheet(templateId, 0);
        List<String> fields = new ArrayList<>(columns.keySet());
        for (int col = 0; col < fields.size(); col++)
            sheet.addCell(new Label(col, 0, columns.get(fields.get(col))));
        int row = 1;
        for (DataRow record : dataSet.records()) {
            for (int col = 0; col < fields.size(); col++)
                sheet.addCell(new Label(col, row, record.getString(fields.get(col))));
            row++;
        }
        workbook.write();
        workbook.close();
    }
}
