// Stand-in for the platform's upload helper: stores the files of a multipart post (allowed types) in own storage.
package site.diteng.common.my.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.DiskFileItem;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.MultipartFiles.MultipartFileEnum;

public class FileUpload {
    private final IHandle handle;
    private String fieldName;
    private List<String> fileTypes = List.of();
    private final Map<MultipartFileEnum, List<FileInfo>> files = new EnumMap<>(MultipartFileEnum.class);

    /** A stored file: its id in the storage. */
    public static class FileInfo {
        private final String fileId;

        FileInfo(String fileId) {
            this.fileId = fileId;
        }

        public String getFileId() {
            return fileId;
        }
    }

    public FileUpload(IHandle handle) {
        this.handle = handle;
    }

    /** Own storage (MyOss) is the one storage here. */
    public void setUseMyOss(boolean useMyOss) {
    }

    /** The field of the post that tells the submit (its button). */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** The value of a plain field of the post, null when absent. */
    public String getValue(String field) {
        for (DiskFileItem item : MultipartFiles.get(handle))
            if (item.isFormField() && item.getFieldName().equals(field))
                return new String(item.getString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        return null;
    }

    public void setFileType(String... fileTypes) {
        this.fileTypes = Arrays.asList(fileTypes);
    }

    /** Stores every non-empty file part of a submitted post; a type outside the allowed ones stops the upload. */
    public void upload() throws IOException {
        if (fieldName != null && getValue(fieldName) == null)
            return;
        MyOss oss = new MyOss(handle);
        for (DiskFileItem item : MultipartFiles.get(handle)) {
            if (item.isFormField() || item.getSize() == 0 || item.getFileId() == null)
                continue;
            String name = item.getName();
            if (!fileTypes.isEmpty() && !fileTypes.contains(MyOss.suffix(name)))
                throw new FileUploadException(String.format(Lang.as("不支持上传此类型的文件：%s"), name));
            files.computeIfAbsent(item.getFileId(), key -> new ArrayList<>()).add(new FileInfo(oss.upload(item)));
        }
    }

    /** The files stored from this upload slot, null when none was sent. */
    public List<FileInfo> getFileList(MultipartFileEnum fileId) {
        return files.get(fileId);
    }
}
