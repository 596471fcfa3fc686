// Stand-in for the framework's single-run task: run() goes ahead once per period of seconds across servers (a Redis key).
package cn.cerc.db.queue;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

import cn.cerc.db.redis.JedisFactory;

public abstract class CustomSingleTask implements Runnable {

    public void execute(int seconds) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            String key = "task:" + getClass().getName();
            if (!"OK".equals(jedis.set(key, String.valueOf(System.currentTimeMillis()),
                    SetParams.setParams().nx().ex(seconds))))
                return;
        }
        run();
    }
}
