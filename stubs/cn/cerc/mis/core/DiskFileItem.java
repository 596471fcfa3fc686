// Stand-in for the framework's uploaded part: a field or file of a multipart request, with the upload slot it came in.
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import cn.cerc.mis.core.MultipartFiles.MultipartFileEnum;

public class DiskFileItem {
    private final org.apache.commons.fileupload2.core.DiskFileItem item;

    DiskFileItem(org.apache.commons.fileupload2.core.DiskFileItem item) {
        this.item = item;
    }

    public boolean isFormField() {
        return item.isFormField();
    }

    public String getFieldName() {
        return item.getFieldName();
    }

    /** The part's bytes read as ISO-8859-1 (callers re-decode text fields as UTF-8). */
    public String getString() {
        try {
            return new String(item.get(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long getSize() {
        return item.getSize();
    }

    public String getName() {
        return item.getName();
    }

    /** The upload slot (file1..file4) the part was posted under, null for other fields. */
    public MultipartFileEnum getFileId() {
        for (MultipartFileEnum value : MultipartFileEnum.values()) {
            if (value.name().equals(item.getFieldName()))
                return value;
        }
        return null;
    }

    public InputStream getInputStream() throws IOException {
        return item.getInputStream();
    }
}
