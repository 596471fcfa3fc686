package com.sytenix.api.cainiao.config;

import cn.cerc.db.core.ServerConfig;

import com.taobao.pac.sdk.cp.PacClient;

/**
 * Cainiao LINK client; appKey, secret and gateway URL come from the settings cainiao.link.appKey,
 * cainiao.link.appSecret and cainiao.link.url.
 */
public class CainiaoLinkConfig {

    public static PacClient getClient() {
        return new PacClient(ServerConfig.getProperty("cainiao.link.appKey", ""),
                ServerConfig.getProperty("cainiao.link.appSecret", ""),
                ServerConfig.getProperty("cainiao.link.url", ""));
    }
}
