// Stand-in for the framework's file storage in MongoDB: files kept in GridFS under their path.
package cn.cerc.db.mongo;

import java.io.InputStream;
import java.util.Map;

import org.bson.Document;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;

public class MongoOSS {

    public static GridFSBucket bucket() {
        return GridFSBuckets.create(MongoConfig.database());
    }

    /** Stores the stream under the path (with optional metadata) and answers the new file's id. */
    public static String upload(String path, InputStream in, Map<String, Object> metadata) {
        GridFSUploadOptions options = new GridFSUploadOptions();
        if (metadata != null)
            options.metadata(new Document(metadata));
        return bucket().uploadFromStream(path, in, options).toHexString();
    }
}
