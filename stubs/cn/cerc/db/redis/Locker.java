// Stand-in for the framework's Redis lock: a key per group and name held by this locker until close().
package cn.cerc.db.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    // a lock left by a stopped process lapses after this many seconds
    private static final int EXPIRE = 600;
    private final String group;
    private final String part;
    private final String token = UUID.randomUUID().toString();
    private final List<String> keys = new ArrayList<>();

    public Locker(String group, String part) {
        this.group = group;
        this.part = part;
    }

    /** Takes the lock on name, waiting up to timeout milliseconds; false when another holds it that long. */
    public boolean requestLock(String name, int timeout) {
        String key = "lock:" + group + ":" + part + ":" + name;
        long end = System.currentTimeMillis() + timeout;
        try (Jedis jedis = JedisFactory.getJedis()) {
            do {
                if ("OK".equals(jedis.set(key, token, SetParams.setParams().nx().ex(EXPIRE)))) {
                    keys.add(key);
                    return true;
                }
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    @Override
    public void close() {
        if (keys.isEmpty())
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            for (String key : keys)
                if (token.equals(jedis.get(key)))
                    jedis.del(key);
        }
    }
}
