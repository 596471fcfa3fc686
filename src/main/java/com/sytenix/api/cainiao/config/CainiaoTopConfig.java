package com.sytenix.api.cainiao.config;

import cn.cerc.db.core.ServerConfig;

import com.taobao.api.TaobaoClient;

/**
 * TOP (taobao open platform) client for the Cainiao waybill calls; gateway URL, appKey and secret
 * come from the settings cainiao.top.url, cainiao.top.appKey and cainiao.top.appSecret.
 */
public class CainiaoTopConfig {

    public static TaobaoClient getClient() {
        return new TaobaoClient(ServerConfig.getProperty("cainiao.top.url", ""),
                ServerConfig.getProperty("cainiao.top.appKey", ""),
                ServerConfig.getProperty("cainiao.top.appSecret", ""));
    }
}
