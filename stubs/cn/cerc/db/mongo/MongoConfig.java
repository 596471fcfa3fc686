// Stand-in for the framework's MongoDB settings: the database at mongodb.uri, or an in-process server when that is empty.
package cn.cerc.db.mongo;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import cn.cerc.db.core.ServerConfig;

public class MongoConfig {
    private static MongoDatabase database;

    public static synchronized MongoDatabase database() {
        if (database == null) {
            String uri = ServerConfig.getProperty("mongodb.uri", "");
            if (uri.isEmpty())
                uri = new MongoServer(new MemoryBackend()).bindAndGetConnectionString();
            database = MongoClients.create(uri).getDatabase(ServerConfig.getProperty("mongodb.database", "crm"));
        }
        return database;
    }
}
