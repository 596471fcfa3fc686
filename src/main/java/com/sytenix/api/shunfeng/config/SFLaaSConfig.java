/*
 * Holds fixed settings for the SF open platform: locale and currency labels, production and
 * sandbox client codes and check words, and option names. It also holds the two gateway URLs, read
 * once from the server settings at class load with an empty default. A static block fills a table
 * mapping gateway result codes to Chinese messages.
 */
package com.sytenix.api.shunfeng.config;

import cn.cerc.db.core.ServerConfig;

import java.util.HashMap;
import java.util.Map;

public class SFLaaSConfig {

    public static final String ZH_CN = "zh-CN";
    public static final String CNY = "CNY";

    /* 生产客户代码 */
    public static final String CLIENT_CODE="YOUR_CLIENT_CODE"; //生产客户代码
    /* 生产校验码 */
    public static final String CHECK_WORD="YOUR_CHECK_WORD"; //生产校验码
    /* 生产月结卡号 */
    public static final String CHANNEL_CODE="YOUR_MONTHLY_CARD_NO"; //生产月结卡号
    /* 沙箱丰桥平台分配客户编码 */
    public static final String CLIENT_CODE_2="YOUR_SANDBOX_CLIENT_CODE"; //沙箱丰桥平台分配客户编码
    /* 沙箱环境校验码 */
    public static final String CHECK_WORD_2="YOUR_SANDBOX_CHECK_WORD"; //沙箱环境校验码

    /* 顺丰调用地址 沙箱环境 (setting sf.api.url.box) */
    public static final String API_URL_BOX=ServerConfig.getProperty("sf.api.url.box", "");
    /* 顺丰调用地址 正式环境 (setting sf.api.url.prod) */
    public static final String API_URL_PROD=ServerConfig.getProperty("sf.api.url.prod", "");

    /**
     * SFLaaSHttpClient uses this table to turn an apiResultCode into its message. Only A1000
     * counts as success there; any other code, e.g. A1006, fails with its text, 数字签名无效.
     */
    public static final Map<String, String> codes = new HashMap<>();

    public static final String COD = "COD";
    public static final String INSURE = "INSURE";
    public static final String PKFEE = "PKFEE";
    public static final String IN67 = "IN67";
    public static final String URGENT = "URGENT";
    public static final String IN91 = "IN91";
    public static final String IN21 = "IN21";
    public static final String IN23 = "IN23";
    public static final String IN59 = "IN59";
    public static final String IN41 = "IN41";
    
    static {
        codes.put("A1000", "统一接入平台校验成功，调用后端服务成功");
        codes.put("A1001", "必传参数不可为空");
        codes.put("A1002", "请求时效已过期");
        codes.put("A1003", "IP无效");
        codes.put("A1004", "无对应服务权限");
        codes.put("A1005", "流量受控");
        codes.put("A1006", "数字签名无效");
        codes.put("A1007", "重复请求");
        codes.put("A1008", "数据解密失败");
        codes.put("A1009", "目标服务异常或不可达");
        codes.put("A1010", "状态为沙箱测试");
        codes.put("A1099", "系统异常");
    }

}
