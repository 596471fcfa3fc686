package com.sytenix.cus.services;

import java.util.concurrent.ThreadLocalRandom;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;

/**
 * 新会员卡号。
 */
public class VipCardCode {

    /**
     * A random 10-digit card number that no member card of any corp has yet, so none of the corp either.
     */
    public static String build() {
        IHandle handle = () -> AppSession.signIn();
        while (true) {
            String code = String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 10_000_000_000L));
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_ from %s", "vipcard");
            query.addWhere().eq("Code_", code).build();
            query.open();
            if (query.eof())
                return code;
        }
    }
}
