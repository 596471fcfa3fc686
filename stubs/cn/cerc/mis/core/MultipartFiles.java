// Stand-in for the framework's upload reader: parses a multipart request once (commons-fileupload) into its parts.
package cn.cerc.mis.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import jakarta.servlet.http.HttpServletRequest;

public class MultipartFiles {
    private static final String ATTRIBUTE = MultipartFiles.class.getName();

    /** The upload slots: the field names that file inputs post under. */
    public enum MultipartFileEnum {
        file1, file2, file3, file4
    }

    public static List<DiskFileItem> get(IHandle handle) {
        return handle instanceof AbstractForm form ? get(form.getRequest()) : get(handle.getSession());
    }

    public static List<DiskFileItem> get(ISession session) {
        return session instanceof AppSession app ? get(app.getRequest()) : new ArrayList<>();
    }

    /** The parts of the request; empty when it is not multipart. */
    @SuppressWarnings("unchecked")
    public static List<DiskFileItem> get(HttpServletRequest request) {
        if (request == null || !JakartaServletFileUpload.isMultipartContent(request))
            return new ArrayList<>();
        Object parsed = request.getAttribute(ATTRIBUTE);
        if (parsed != null)
            return (List<DiskFileItem>) parsed;
        List<DiskFileItem> items = new ArrayList<>();
        try {
            var upload = new JakartaServletFileUpload<org.apache.commons.fileupload2.core.DiskFileItem, DiskFileItemFactory>(
                    DiskFileItemFactory.builder().get());
            upload.setHeaderCharset(java.nio.charset.StandardCharsets.UTF_8);
            for (var item : upload.parseRequest(request))
                items.add(new DiskFileItem(item));
        } catch (FileUploadException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        request.setAttribute(ATTRIBUTE, items);
        return items;
    }
}
