// Stand-in for the platform's own file storage: files kept in GridFS, their links (code, keys) in the oss_link table.
package site.diteng.common.my.services;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.bson.Document;
import org.bson.types.ObjectId;

import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.DiskFileItem;

public class MyOss {
    private final IHandle handle;

    /** The keys of a link: the page (key1), the kind (key2) and a free value (data0). */
    public static class LinkItem {
        private String key1;
        private String key2;
        private String data0;

        public LinkItem key1(String key1) {
            this.key1 = key1;
            return this;
        }

        public LinkItem key2(String key2) {
            this.key2 = key2;
            return this;
        }

        public LinkItem data0(String data0) {
            this.data0 = data0;
            return this;
        }
    }

    public MyOss(IHandle handle) {
        this.handle = handle;
    }

    /** Stores the uploaded file and gives back its file id. */
    public String upload(DiskFileItem item) throws IOException {
        String name = item.getName();
        String suffix = suffix(name);
        String path = String.format("%s/myoss/%s%s", handle.getCorpNo(), Utils.getGuid(), suffix);
        Document meta = new Document("name", name).append("suffix", suffix).append("corpNo", handle.getCorpNo());
        try (InputStream in = item.getInputStream()) {
            return MongoOSS.bucket().uploadFromStream(path, in, new GridFSUploadOptions().metadata(meta)).toHexString();
        }
    }

    public Optional<GridFSFile> findById(String fileId) {
        if (!ObjectId.isValid(fileId))
            return Optional.empty();
        return Optional.ofNullable(MongoOSS.bucket().find(Filters.eq("_id", new ObjectId(fileId))).first());
    }

    /** The download URL of a stored file of the corp. */
    public Optional<String> getUrl(String corpNo, String fileId, String process) {
        return findById(fileId).map(file -> DitengOss.url(file.getFilename()));
    }

    /** Links the stored file to the code under the keys the item sets. */
    public void appendLink(String fileId, String code, Consumer<LinkItem> consumer) {
        GridFSFile file = findById(fileId).orElseThrow(() -> new IllegalArgumentException("file not found: " + fileId));
        LinkItem item = new LinkItem();
        consumer.accept(item);
        Document meta = file.getMetadata() == null ? new Document() : file.getMetadata();
        execute("insert into oss_link (corp_no_, file_id_, code_, key1_, key2_, data0_, name_, suffix_, size_, url_,"
                + " create_user_, create_time_) values (?,?,?,?,?,?,?,?,?,?,?,?)", handle.getCorpNo(), fileId, code,
                item.key1, item.key2, item.data0, meta.getString("name"), meta.getString("suffix"),
                (double) file.getLength(), DitengOss.url(file.getFilename()), handle.getUserCode(),
                Timestamp.valueOf(LocalDateTime.now()));
    }

    /** Removes the links of the file to the code, of the keys the item sets. */
    public void deleteLink(String fileId, String code, Consumer<LinkItem> consumer) {
        LinkItem item = new LinkItem();
        consumer.accept(item);
        StringBuilder sql = new StringBuilder("delete from oss_link where corp_no_=? and file_id_=? and code_=?");
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), fileId, code));
        String[][] keys = { { "key1_", item.key1 }, { "key2_", item.key2 }, { "data0_", item.data0 } };
        for (String[] key : keys) {
            if (key[1] != null) {
                sql.append(" and ").append(key[0]).append("=?");
                params.add(key[1]);
            }
        }
        execute(sql.toString(), params.toArray());
    }

    /** Counts a download of the file's links to the code; "*" matches any key. */
    public void updateDownloadTimes(String fileId, String code, String key1, String key2) {
        StringBuilder sql = new StringBuilder(
                "update oss_link set download_times_=download_times_+1 where corp_no_=? and file_id_=? and code_=?");
        List<Object> params = new ArrayList<>(List.of(handle.getCorpNo(), fileId, code));
        if (!"*".equals(key1)) {
            sql.append(" and key1_=?");
            params.add(key1);
        }
        if (!"*".equals(key2)) {
            sql.append(" and key2_=?");
            params.add(key2);
        }
        execute(sql.toString(), params.toArray());
    }

    public DataSet getFileLinkList(String code, boolean withUrl) {
        return getFileLinkList(null, null, code, null, null, withUrl, null, null, null, null);
    }

    public DataSet getFileLinkList(String corpNo, String code) {
        return getFileLinkList(corpNo, null, code, null, null, false, null, null, null, null);
    }

    public DataSet getFileLinkList(String corpNo, String code, String key1, String key2) {
        return getFileLinkList(corpNo, null, code, key1, key2, false, null, null, null, null);
    }

    public DataSet getFileLinkList(String corpNo, String code, String key1, String key2, boolean withUrl) {
        return getFileLinkList(corpNo, null, code, key1, key2, withUrl, null, null, null, null);
    }

    /**
     * The links of the corp (the handle's when null), oldest first; a null or empty filter matches all. Each row also
     * carries the file's name, type, url, size in kb and time under the names the file lists read (FileName_ ...).
     */
    public DataSet getFileLinkList(String corpNo, String fileId, String code, String key1, String key2,
            boolean withUrl, String data0, String name, String suffix, String createUser) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select file_id_,code_,key1_,key2_,data0_,name_,suffix_,size_,create_user_,create_time_,"
                + "download_times_" + (withUrl ? ",url_,url_ FileUrl_" : "") + ",name_ FileName_,suffix_ FileType_,"
                + "round(size_/1024,2) Size_,create_time_ FileTime_,create_time_ AppDate_ from oss_link");
        SqlWhere where = query.addWhere().eq("corp_no_", Utils.isEmpty(corpNo) ? handle.getCorpNo() : corpNo);
        String[][] filters = { { "file_id_", fileId }, { "code_", code }, { "key1_", key1 }, { "key2_", key2 },
                { "data0_", data0 }, { "name_", name }, { "suffix_", suffix }, { "create_user_", createUser } };
        for (String[] filter : filters)
            if (!Utils.isEmpty(filter[1]))
                where.eq(filter[0], filter[1]);
        where.build();
        query.add("order by UID_");
        return query.openReadonly();
    }

    /** The file name's extension with its dot, lower case ("" when it has none). */
    static String suffix(String name) {
        return name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : "";
    }

    private static void execute(String sql, Object... params) {
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + ": " + sql, e);
        }
    }
}
