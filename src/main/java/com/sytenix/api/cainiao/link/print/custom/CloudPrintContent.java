/*
 * Wraps a custom template URL and a CloudCustomData payload into one object and serializes it with
 * JsonTool. The result has the templateURL/data shape of the custom string passed to buildText in
 * its demo. buildData is the entry point. main builds the same shape by hand and prints the
 * payload alone and then wrapped.
 */
package com.sytenix.api.cainiao.link.print.custom;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;

import site.diteng.common.admin.other.exception.WorkingException;

public class CloudPrintContent {
    private String templateURL;
    /**
     * The wildcard lets any item type be carried as the payload.
     */
    private CloudCustomData<?> data;

    /**
     * Only the URL is checked. A null or empty URL throws WorkingException before any object is
     * built. data is passed on as given, including null.
     */
    public static String buildData(String customTemplateUrl, CloudCustomData<?> data) throws WorkingException {
        if (Utils.isEmpty(customTemplateUrl))
            throw new WorkingException(Lang.as("商家自定义模板不允许为空"));
        CloudPrintContent content = new CloudPrintContent();
        content.setData(data);
        content.setTemplateURL(customTemplateUrl);
        return JsonTool.toJson(content);
    }

    public static void main(String[] args) {
        CloudPrintContent content = new CloudPrintContent();

        CloudCustomData<CloudPrintProduct> data = new CloudCustomData<>();
        content.setData(data);
        content.setTemplateURL("http://cloudprint.cainiao.com/template/customArea/17150626/1");
        data.setRemark("发圆通，送鱼线，白色钓箱，红色浮漂，白色帽子，黑色渔轮");
        CloudPrintProduct item1 = CloudPrintProduct.builder()
                .code("911001")
                .desc("老鬼 鲳鱼花生")
                .location("3号-2架-1箱")
                .num("5")
                .property("赠品")
                .build();
        data.add(item1);
        // A code containing braces is a plain string field of the item, so it is written as a
        // string value inside the data JSON.
        String partCode = "{09}";
        CloudPrintProduct item2 = CloudPrintProduct.builder()
                .code(partCode)
                .desc("小鬼 鲇鱼虾米")
                .location("8号-2架-1箱")
                .num("1")
                .property("赠品")
                .build();
        data.add(item2);

        System.out.println(JsonTool.toJson(data));
        System.out.println(JsonTool.toJson(content));
    }

    public String getTemplateURL() {
        return templateURL;
    }

    public void setTemplateURL(String templateURL) {
        this.templateURL = templateURL;
    }

    public CloudCustomData<?> getData() {
        return data;
    }

    public void setData(CloudCustomData<?> data) {
        this.data = data;
    }
}
