/*
 * Receives cloud-print waybill pushes from the SF open platform and stores the printed file. All
 * request parameters are first flattened to JSON and written to a timestamped file under the
 * user's home directory, before any checks run. The request then passes two checks: the service
 * code must match, and the digest computed with SFLaaSConfig.CHECK_WORD must match the sent one.
 * When msgData carries content, the decoded file is uploaded to MongoOSS and its path is recorded
 * on the matching database row. The file and the parameters are also saved locally. Each handled
 * outcome writes a small JSON body straight to the response and returns null instead of a page.
 */
package com.sytenix.api.shunfeng;

import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sytenix.api.shunfeng.config.SFLaaSConfig;
import com.sf.csim.express.service.CallExpressServiceTools;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

@Component
@Scope("prototype")
@Permission("guest")
public class FrmSFLaaSCloudPrint extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(FrmSFLaaSCloudPrint.class);

    @Override
    public IPage execute() throws Exception {
        Map<String, String[]> params = getRequest().getParameterMap();
        Map<String, String> items = new HashMap<>();
        for (String key : params.keySet()) {
            String[] values = params.get(key);
            String value = "";
            // Repeated parameter values are joined with commas: ["a","b"] becomes "a,b", a single
            // value is kept as is, and an empty array gives "".
            for (int i = 0; i < values.length; i++) {
                if (i == values.length - 1) {
                    value += values[i];
                } else {
                    value += values[i] + ",";
                }
            }
            items.put(key, value);
        }
        String json = JsonTool.toJson(items);
        if (json != null) {
            // The file name is the current epoch milliseconds, so every push is kept on disk,
            // including ones rejected below.
            Path itemsPath = Paths.get(System.getProperty("user.home"), "sf-cloud-print", System.currentTimeMillis() + ".json");
            if(!Files.exists(itemsPath)) {
                Files.createDirectories(itemsPath.getParent());
            }
            Files.writeString(itemsPath, json);
        }

        String serviceCode = getRequest().getParameter("serviceCode");
        // Only COM_PUSH_CLOUD_PRINT_WAYBILLS is accepted; any other value, or a missing one, gets
        // a failure body.
        if (!"COM_PUSH_CLOUD_PRINT_WAYBILLS".equals(serviceCode)) {
            String result = "{\"success\":\"false\",\"msg\":\"推送的服务类型错误\"}";
            getResponse().getWriter().write(result);
            return null;
        }

        String timestamp = getRequest().getParameter("timestamp");
        String msgDigest = getRequest().getParameter("msgDigest");
        String msgData = getRequest().getParameter("msgData");

        // 签名校验
        String localDigest = CallExpressServiceTools.getMsgDigest(msgData, timestamp, SFLaaSConfig.CHECK_WORD);
        log.info("msgDigest {}，localDigest {}", msgDigest, localDigest);

        // The local digest is compared against the sent one. A missing msgDigest is null, and
        // String.equals(null) is false, so it is rejected as a mismatch.
        if (!localDigest.equals(msgDigest)) {
            log.warn("丰桥验签失败");
            String result = "{\"success\":\"false\",\"msg\":\"丰桥验签失败\"}";
            getResponse().getWriter().write(result);
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode data = mapper.readTree(msgData);
        // Without a content field nothing is uploaded or updated, yet the response below still
        // reports success.
        if (data.has("content")) {
            String content = data.get("content").asText();
            String fileName = data.get("fileName").asText();
            String waybillNo = data.get("waybillNo").asText();
            // The content is decoded with the standard Base64 alphabet, and the same bytes feed
            // both the OSS upload and the local file.
            byte[] bytes = Base64.getDecoder().decode(content);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);

            // Example: waybill SF123 with file a.pdf gives sf-cloud-print/SF123/a.pdf.
            String ossFilePath = String.format("sf-cloud-print/%s/%s", waybillNo, fileName);
            // The upload happens before the row lookup, so the file is stored in OSS even when no
            // matching row exists.
            MongoOSS.upload(ossFilePath, inputStream, null);
            log.info("pdf文件地址 {}", ossFilePath);

            var ds = new MysqlQuery(this);
            // Rows are matched on FastMail_ holding the waybill number.
            ds.add("select * from %s", "t_o2o_electronictemplage");
            ds.add("where FastMail_='%s'", waybillNo);
            ds.open();
            // With no row, the push is answered with a failure and no local copies are written.
            if (ds.eof()) {
                log.warn("{} 顺丰面单号数据库没有请求数据", waybillNo);
                String result = "{\"success\":\"false\",\"msg\":\"请求方系统的数据库没有请求数据记录\"}";
                getResponse().getWriter().write(result);
                return null;
            }
            // 修改
            ds.edit();
            // Only the current row, the first one matched, gets OssUrl_ set to the OSS path;
            // post() persists the change.
            ds.setValue("OssUrl_", ossFilePath);
            ds.post();

            // 保存到本地文件
            Path path = Paths.get(System.getProperty("user.home"), "sf-cloud-print", waybillNo, fileName);
            // The local copy mirrors the OSS layout under
            // user.home/sf-cloud-print/<waybillNo>/<fileName>.
            if(!Files.exists(path)) {
                Files.createDirectories(path.getParent());
            }
            Files.write(path, bytes);

            if (json != null) {
                // The same parameter JSON is saved again next to the file as <waybillNo>.json, in
                // UTF-8.
                Path itemsPath = Paths.get(System.getProperty("user.home"), "sf-cloud-print", waybillNo, waybillNo + ".json");
                if(!Files.exists(itemsPath)) {
                    Files.createDirectories(itemsPath.getParent());
                }
                Files.write(itemsPath, json.getBytes(StandardCharsets.UTF_8));
            }
        }

        String result = "{\"success\":\"true\",\"msg\":\"云打印数据接收成功\"}";
        getResponse().getWriter().write(result);
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Other function ids are delegated unchanged to the base form's default dispatch.
        return super.callDefault(funcId);
    }

}
