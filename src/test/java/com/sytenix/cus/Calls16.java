package com.sytenix.cus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import redis.clients.jedis.Jedis;

import com.sytenix.TestApp;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.redis.JedisFactory;

/** Calls the tests of issue 16 make besides TestApp's: /services that must answer ok, head DataSets, dropping cached answers. */
final class Calls16 {

    static DataSet ok(String name, DataSet dataIn) throws Exception {
        DataSet ds = TestApp.service(name, dataIn.json());
        assertEquals(true, ds.isOk(), name + ": " + ds.message());
        return ds;
    }

    static DataSet head(Object... pairs) {
        DataSet ds = new DataSet();
        for (int i = 0; i < pairs.length; i += 2)
            ds.head().setValue((String) pairs[i], pairs[i + 1]);
        return ds;
    }

    static void dropKeys(String pattern) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            for (String key : jedis.keys(pattern))
                jedis.del(key);
        }
    }
}
