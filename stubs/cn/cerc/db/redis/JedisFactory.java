// Stand-in for the framework's Redis access: pooled Jedis connections to redis.host/redis.port.
package cn.cerc.db.redis;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import cn.cerc.db.core.ServerConfig;

public class JedisFactory {
    private static JedisPool pool;

    /** A connection of the pool; close() hands it back. */
    public static synchronized Jedis getJedis() {
        if (pool == null)
            pool = new JedisPool(ServerConfig.getProperty("redis.host", "127.0.0.1"),
                    Integer.parseInt(ServerConfig.getProperty("redis.port", "6379")));
        return pool.getResource();
    }
}
