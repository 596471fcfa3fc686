/*
 * Builds the JSON command string for a print request. buildText strips backslashes from the
 * standard waybill content and nests a task holding one document inside a print command. It then
 * serializes everything with Gson and turns the quoted content strings back into raw JSON. Each
 * content goes in as an opaque string. After serialization it is found by its own Gson-quoted form
 * and swapped for its unquoted text, so the returned string carries the contents as nested
 * objects. main feeds sample values through the same path and prints the result.
 */
package com.sytenix.api.cainiao.link.print;

import cn.cerc.db.core.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sytenix.api.cainiao.link.print.obj.Document;
import com.sytenix.api.cainiao.link.print.obj.PrintTask;
import com.sytenix.api.cainiao.link.print.obj.PrintWaybill;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CainiaoLogisticsPrint {
    private static final Logger log = LoggerFactory.getLogger(CainiaoLogisticsPrint.class);

    public static String buildText(String taskId, String printer, String fastMail, String standard, String custom) {
        log.debug("standard 反转前 {}", standard);
        // Drops every backslash-quote pair, so quotes escaped inside values vanish. The final JSON
        // below embeds the result as it stands.
        standard = standard.replaceAll("\\\\\\\"", "");
        log.debug("standard 反转后1 {}", standard);
        // Removes every remaining single backslash, so the result holds none. This must run after
        // the pair removal. If it ran first, each backslash-quote would become a bare quote that
        // the earlier pattern no longer finds. For example, a\"b would end as a"b instead of ab.
        standard = standard.replaceAll("\\\\", "");
        log.debug("standard 反转后2 {}", standard);

        // 构建最外层的打印机json
        PrintWaybill print = new PrintWaybill();
        print.setCmd("print");
        print.setVersion("1.0");
        // Takes a new value from Utils.getStrRandom with argument 8 on each call. The other
        // command fields are either fixed here or taken from the arguments.
        print.setRequestID(Utils.getStrRandom(8));

        // 打印主体json
        PrintTask task = new PrintTask();
        print.setTask(task);
        task.setTaskID(taskId);  // 任务编码
        task.setPreview(false);
        task.setPrinter(printer); // 打印机名称

        Document document = new Document();
        task.addDocument(document);

        document.setDocumentID(fastMail);  // 快递单号
        // The standard content is always the first entry. Custom, when given, follows it as the
        // second.
        document.addContent(standard);  // 快递单内容
        // A null or empty custom adds nothing, and the matching guard near the end then skips its
        // swap.
        if (!Utils.isEmpty(custom)) {
            document.addContent(custom);  // 快递单附件
        }

        // Gson stores each content as a quoted string with its inner quotes escaped, and the steps
        // below undo that. Example: content {"a":1} serializes as "{\"a\":1}", which is then
        // replaced by {"a":1} again.
        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
        String json = gson.toJson(print);
        log.debug("反转前 {}", json);
        // String.replace matches the quoted form literally, not as a regex, and replaces every
        // occurrence of it.
        json = json.replace(gson.toJson(standard), standard);
        log.debug("反转后1 {}", json);
        // Each content is swapped back only where its own quoted form appears, so other values
        // keep their escapes.
        if (!Utils.isEmpty(custom)) {
            json = json.replace(gson.toJson(custom), custom);
        }
        log.debug("反转后2 {}", json);
        log.debug("反转后3 {}", json);
        log.debug("打印机 {}", json);
        return json;
    }

    public static void main(String[] args) {
        String area5 = "示例街道样例路1号101室转\\\"SAMPLE VESSEL\\\"示例轮   王五船长.";
        log.info("原始地址 {}", area5);
        // At run time the literal holds backslash-quote pairs around SAMPLE VESSEL. Each pair is
        // replaced by a space. trim only touches the ends, so the inner spaces stay.
        if (area5.contains("\\\"")) {
            area5 = area5.replaceAll("\\\\\\\"", " ");
            area5 = area5.trim();
        }
        log.info("切割地址 {}", area5);

        // Repeats the replace and trim. After the guarded block no pair is left, so these steps
        // leave the text as it was.
        area5 = area5.replaceAll("\\\\\\\"", " ");
        log.info("切割地址 {}", area5);

        area5 = area5.trim();
        log.info("切割地址 {}", area5);

        String taskId = "BE210501004";
        String printer = "HPRT N31 (副本 1)";
        String fastMail = "YT5432692308478";
        String printData = "{\"data\":{\"_dataFrom\":\"waybill\",\"adsInfo\":{\"adId\":\"1732\",\"advertisementType\":\"COMMERCIAL\",\"bannerUrl\":\"http://ad-cdn.cainiao.com/1179/1619833399390.PNG\",\"miniBannerUrl\":\"http://ad-cdn.cainiao.com/1179/1619833388073.PNG\",\"trackUrl\":\"https://ad.cainiao.com/8ek6DbA\"},\"cpCode\":\"YTO\",\"needEncrypt\":false,\"packageInfo\":{\"items\":[{\"count\":6,\"name\":\"进口100米渔线\"},{\"count\":6,\"name\":\"样例轮VM2000\"},{\"count\":1,\"name\":\"样例鱼钩丸世10.0号\"}]},\"parent\":false,\"recipient\":{\"address\":{\"city\":\"杭州市\",\"detail\":\"示例镇 示例路1号样例小区1幢101\",\"district\":\"江干区\",\"province\":\"浙江省\",\"town\":\"笕桥街道\"},\"mobile\":\"13000000000\",\"name\":\"张三\"},\"routingInfo\":{\"blockCode\":\"样例小区\",\"consolidation\":{\"code\":\"571930\"},\"endCode\":\"ADX\",\"endCodeId\":\"424428\",\"endCodeType\":\"1\",\"origin\":{\"code\":\"755060\",\"name\":\"广东省深圳市宝安区石岩\"},\"receiveBranch\":{\"code\":\"571019\",\"name\":\"浙江省杭州市彭埠\"},\"routeCode\":\"350-123-00 024\",\"sortation\":{\"name\":\"350石桥\"},\"startCenter\":{},\"terminalCenter\":{}},\"sender\":{\"address\":{\"city\":\"东莞市\",\"detail\":\"示例工业区示例路2号样例贸易有限公司\",\"province\":\"广东省\"},\"mobile\":\"13000000001\",\"name\":\"东莞市样例贸易有限公司\"},\"shippingOption\":{\"code\":\"STANDARD_EXPRESS\",\"title\":\"标准快递\"},\"waybillCode\":\"YT5432692308478\"},\"signature\":\"MD:p1FvzMhqk9imSemMK3MeNg==\",\"templateURL\":\"http://cloudprint.cainiao.com/template/standard/290659/35\"}";
        log.info("printData 反转前 {}", printData);
        String custom = "{\"templateURL\":\"http://cloudprint.cainiao.com/template/customArea/17150626/1\",\"data\":{\"remark\":\"发圆通，送鱼线，白色钓箱，红色浮漂，白色帽子，黑色渔轮\",\"items\":[{\"code\":\"911001\",\"desc\":\"老鬼 鲳鱼花生\",\"spec\":\"五香\",\"location\":\"3号-2架-1箱\",\"num\":\"5\",\"property\":\"赠品\"},{\"code\":\"{09}\",\"desc\":\"小鬼 鲇鱼虾米\",\"spec\":\"超香\",\"location\":\"8号-2架-1箱\",\"num\":\"1\",\"property\":\"赠品\"}]}}";
        // The sample strings use Java escapes only, so at run time they hold plain quotes and no
        // backslashes. The stripping in buildText therefore leaves them unchanged.
        String value = buildText(taskId, printer, fastMail, printData, custom);
        System.out.println(value);
    }
}
