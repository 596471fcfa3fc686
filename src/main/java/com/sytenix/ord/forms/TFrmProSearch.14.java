package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.MutiGrid;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.phone.Block401;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.other.AdminTools;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.Block_Img_div;
import site.diteng.common.my.forms.ui.page.UIPageSearch;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {

    private static Map<String, String> processItems;

    @Autowired
    private ImageConfig imageConfig;

    private void showNewProduct_collect(UIPageSearch jspPage, String supCode, DataSet dataOut, UIComponent component)
            throws UnsupportedEncodingException, DataValidateException, SupNotFindException {
        this.showNewProduct_collect(jspPage, supCode, dataOut, component, false);
    }

    private void showNewProduct_collect(UIPageSearch jspPage, String supCode, DataSet dataOut, UIComponent component,
            Boolean showDelete) throws UnsupportedEncodingException, DataValidateException, SupNotFindException {
        MutiGrid<DataRow> items = new MutiGrid<>(dataOut);
        if (items.map(this.getRequest(), DataRow.class, (target, source) -> {
            DataRow dest = (DataRow) target;
            dest.copyValues(source);
        }, true) == 0) {
            jspPage.setMessage(Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));
        }

        jspPage.addScriptFunction(html -> html.println("var pageSize=%d;", items.getPages().getPageSize()));
        String supCorpNo = this.getSupCorpNo(supCode);
        String bookImg = AdminTools.getBookImage(this, supCorpNo, imageConfig.BLOCK301_LEFT());

        // 图片
        MyOss myOss = new MyOss(this);
        UIGroupBox box = new UIGroupBox(component);
        box.setId("Board1");
        box.setCssClass("supPartList");
        for (DataRow item : items.getList()) {
            item.setValue("ImgUrl_", bookImg);

            // 图片UR,先用商品图片，若无则用OSS图片
            String partCode = item.getString("PartCode_");
            if (!Utils.isEmpty(item.getString("Marque_"))) {
                partCode = item.getString("Marque_");
            }
            getImgUrl(myOss, supCorpNo, item, partCode);

            Block401 bk102 = new Block401(box);

            // 新品、热销、特价标签
            UISpan img = null;
            int sales = item.getInt("SalesStatus_");
            if (sales > 0) {
                img = new UISpan();
                img.setRole("sales");
                if (sales == 1) {
                    img.setText("<i class='sales1'>%s</i>", Lang.as("新品"));
                } else if (sales == 2) {
                    img.setText("<i class='sales2'>%s</i>", Lang.as("热销"));
                } else if (sales == 3) {
                    img.setText("<i class='sales3'>%s</i>", Lang.as("特价"));
                } else if (sales == 4) {
                    img.setText("<i class='sales4'>%s</i>", Lang.as("经典"));
                }
            }
            //下架标签
            UISpan lowerShelf = null;
            if (item.getBoolean("LowerShelf_")) {
                lowerShelf = new UISpan();
                lowerShelf.setRole("sales");
                lowerShelf.setText("<i class='sales6'>%s</i>", Lang.as("下架"));
            }
            UISpan classify = null;
            if ((item.getInt("Classify_") == 1)) {
                classify = new UISpan();
                classify.setRole("sales-model");
                classify.setText("<i class='sales7'>%s</i>", Lang.as("型号"));
            }
            // 图片
            if (item.hasValue("ImgUrl_")) {
                bk102.getProduct().setSrc(item.getString("ImgUrl_"));
            }
            // 跳转地址
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmProSearch.productDetail");
            url.putParam("partCode", item.getString("PartCode_"));
            url.putParam("supCode", supCode);
            bk102.setUrl(url.getUrl());
            // 标签
            UIGroupBox removeBox = new UIGroupBox(null);
            removeBox.setCssClass("removeBox");
            if (showDelete) {
                UIImage imageRemove = new UIImage(removeBox);
                imageRemove.setSrc(imageConfig.Shopping_Delete());
                imageRemove.setOnclick(String.format("deleteCollect(this,\"%s\")", jsText(item.getString("PartCode_"))));
                imageRemove.setRole("delete");
            }
            String title = "";
            if (img != null) {
                title = title + img.toString();
            }
            if (lowerShelf != null) {
                title = title + lowerShelf.toString();
            }
            if (classify != null) {
                title = title + classify.toString();
            }
            title = title + htmlText(item.getString("Desc_"));
            if (!Utils.isEmpty(item.getString("Spec_"))) {
                title = title + String.format(",%s", htmlText(item.getString("Spec_")));
            }
            bk102.setTitle("%s %s", title, removeBox != null ? removeBox.toString() : "");
            if (item.getInt("sales_") > 0) {
                bk102.addImage("jui/phone/block401_003.png");
            }
            // 库存量
            if ("".equals(getLinkCard(supCode))) {
                bk102.getDescribe()
                        .setText(String.format("%s <i>%s %s</i>", Lang.as("库存量:"), Lang.as("未开放"), item.getString("Unit_")));
            } else {
                String stockText;
                if (!"".equals(item.getString("Stock_"))) {
                    stockText = String.format("%s <i>%s %s</i>", Lang.as("库存量:"), item.getString("Stock_"),
                            item.getString("Unit_"));
                } else {
                    stockText = String.format("%s <i>0 %s</i>", Lang.as("库存量:"), item.getString("Unit_"));
                }
                if ((item.getInt("Classify_") == 1)) {
                    stockText = String.format("%s <i>%s</i>", Lang.as("单位:"), item.getString("Unit_"));
                }
                bk102.getDescribe().setText(stockText);
            }
            // 价格
            if ((item.getInt("Classify_") == 1)) {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    bk102.getRemark().setText(String.format("%s<i>%s</i>&nbsp;&nbsp;%s<i style='color:#058FCA'>%s</i>",
                            Lang.as("进价"), item.getString("OriUP_"), Lang.as("售价"), item.getString("ListUP_")));
                } else {
                    bk102.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getString("ListUP_")));
                }
            } else {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    bk102.getRemark()
                            .setText(String.format("%s<i>%s</i>&nbsp;&nbsp;%s<i style='color:#058FCA'>%s</i>",
                                    Lang.as("进价"), item.getDouble("OriUP_", -2), Lang.as("售价"),
                                    item.getDouble("ListUP_", -2)));
                } else {
                    bk102.getRemark()
                            .setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getDouble("ListUP_", -2)));
                }
            }
            // 加入购物车按钮
            if ((item.getInt("Classify_") == 1)) {
                if (!"0.0-0.0".equals(item.getString("OriUP_"))) {
                    bk102.getButton().setText(" ");
                } else {
                    bk102.getButton().setRole("hiddenButton");
                }
                bk102.getButton().setOnclick(String.format("newAppendAllPartList('%s', '%s', '%s')",
                        Utils.encode(item.getString("PartCode_"), StandardCharsets.UTF_8.name()), supCode, TBType.DE));
            } else {
                if (!(item.getDouble("OriUP_") == 0)) {
                    bk102.getButton().setText(" ");
                } else {
                    bk102.getButton().setRole("hiddenButton");
                }
                bk102.getButton().setOnclick(String.format("newAppendPartCode('%s', '%s')",
                        Utils.encode(item.getString("PartCode_"), StandardCharsets.UTF_8.name()), TBType.DE));
            }
        }
    }

    public IPage addCollect() throws IOException {
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String newSupCode = this.getRequest().getParameter("code");
        Map<String, Object> map = new HashMap<>();
        try {
            // 传入了供应商代码时，保存为默认供应商
            if (Utils.isNotEmpty(newSupCode)) {
                ts.saveEasyDefaultBook(newSupCode);
            }
            String supCode = MallConfig.getSupCode(this);

            if (Utils.isEmpty(supCode)) {
                supCode = ts.getEasyDefaultBook();
                ts.getVineCorp(supCode);
            }

            String supCorpNo = getSupCorpNo(supCode);
            String partCode = this.getRequest().getParameter("partCode");
            ServiceSign svr = CrmServices.TAppCusShareBrand.addCollect.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "PartCode_", partCode));
            if (svr.isFail()) {
                map.put("msg", svr.message());
                map.put("result", false);
            } else {
                map.put("msg", Lang.as("收藏成功"));
                map.put("result", true);
            }
        } catch (DataValidateException | SupNotFindException e) {
            map.put("msg", e.getMessage());
            map.put("result", false);
        }
        this.getResponse().getWriter().print(JsonTool.toJson(map));
        return null;
    }

    public IPage cancelCollect() throws IOException {
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String newSupCode = this.getRequest().getParameter("code");
        Map<String, Object> map = new HashMap<>();
        try {
            // 传入了供应商代码时，保存为默认供应商
            if (newSupCode != null && !"".equals(newSupCode)) {
                ts.saveEasyDefaultBook(newSupCode);
            }
            String supCode = MallConfig.getSupCode(this);

            if (supCode == null || "".equals(supCode)) {
                supCode = ts.getEasyDefaultBook();
                ts.getVineCorp(supCode);
            }
            String supCorpNo = getSupCorpNo(supCode);
            String partCode = this.getRequest().getParameter("partCode");

            ServiceSign svr = CrmServices.TAppCusShareBrand.cancelCollect.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "PartCode_", partCode));
            if (svr.isFail()) {
                map.put("msg", svr.message());
                map.put("result", false);
            } else {
                map.put("msg", Lang.as("取消收藏成功"));
                map.put("result", true);
            }
        } catch (DataValidateException | SupNotFindException e) {
            map.put("msg", e.getMessage());
            map.put("result", false);
        }
        this.getResponse().getWriter().print(JsonTool.toJson(map));
        return null;
    }

    public IPage order() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addCssFile("css/TFrmProSearch_order.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        this.setName(Lang.as("我的订单"));
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }

        // 商城页头信息
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("我的订单"));

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        updateShop(jspPage, shop, supCode);

        // 查询 订单进度
        String status = this.getRequest().getParameter("status");
        if ("".equals(status) || status == null) {
            status = "-1";
        }
        // ************状态选择导航条**************************

        UIGroupBox statusBox = new UIGroupBox(jspPage.getContent());
        statusBox.setCssClass("order_nav");
        new UIUrl(statusBox).setHref("TFrmProSearch.order?status=-1").setText(Lang.as("全部"))
                .setCssClass("-1".equals(status) ? "active" : "");
        new UIUrl(statusBox).setHref("TFrmProSearch.order?status=0").setText(Lang.as("待接收"))
                .setCssClass("0".equals(status) ? "active" : "");
        new UIUrl(statusBox).setHref("TFrmProSearch.order?status=1").setText(Lang.as("待出货"))
                .setCssClass("1".equals(status) ? "active" : "");
        new UIUrl(statusBox).setHref("TFrmProSearch.order?status=2").setText(Lang.as("已出货"))
                .setCssClass("2".equals(status) ? "active" : "");

        // 调用已上传订单
        String supCorpNo = getSupCorpNo(supCode);
        RemoteToken config = new RemoteToken(this, supCorpNo);
        DataRow headIn = DataRow.of("CusCorpNo_", getCorpNo(), "Status_", "-2", "Process", status);
        ServiceSign svr = TradeServices.TAppTranDE.searchPhone.callRemote(config, headIn);
        if (svr.isFail(msg -> jspPage.setMessage(msg))) {
            return jspPage;
        }
        // ********有上传订单**********************
        UIGroupBox orderList = new UIGroupBox(jspPage.getContent());
        orderList.setCssClass("order_list");
        DataSet ds = svr.dataOut();
        ds.first();
        if (ds.eof()) {
            UIGroupBox noContent = new UIGroupBox(orderList);
            noContent.setCssClass("no-content");
            new UIImage(noContent).setSrc(imageConfig.shopping_Empty());
            new UISpan(noContent).setText(Lang.as("暂无数据"));
            return jspPage;
        }
        MyOss myOss = new MyOss(this);
        int recNo = 0;
        while (ds.fetch()) {
            UIGroupBox orderItem = new UIGroupBox(orderList);
            orderItem.setCssClass("order_item_hide");
            // 订单标题
            UIGroupBox orderTb = new UIGroupBox(orderItem);
            orderTb.setCssClass("order_tbno");
            String text = String.format(Lang.as("订单单号：%s"), ds.getString("TBNo_"));
            if ("0".equals(status)) {
                if (ds.getInt("Status_") == 0) {
                    text = text + Lang.as("(草稿)");
                } else if (ds.getInt("Status_") == 1) {
                    text = text + Lang.as("(生效)");
                }
            }
            UISpan orderNb = new UISpan(orderTb);
            new UISpan(orderTb).setText(processItems.get(ds.getString("Process_")));
            ServiceSign svr2 = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", ds.getString("TBNo_")));
            if (svr2.isFail() && jspPage != null) {
                jspPage.setMessage(svr2.message());
            }
            DataSet dataOut = svr2.dataOut();
            dataOut.setSort("GoodUP_ DESC");
            // 最多显示两条商品
            UIGroupBox boxShop = new UIGroupBox(orderItem);
            boxShop.setCssClass("order_shop");
            int count = 0;
            boolean isResult = false;
            for (DataRow record2 : dataOut) {
                if (!isResult) {
                    // 商品图片
                    record2.setValue("ImgUrl_", imageConfig.BLOCK301_LEFT());
                    // 图片UR,先用商品图片，若无则用OSS图片
                    String partCode = record2.getString("PartCode_");
                    if (record2.hasValue("Marque_")) {
                        partCode = record2.getString("Marque_");
                    }
                    getImgUrl(myOss, supCorpNo, record2, partCode);
                    // 商品详情
                    Block_Img_div imgDiv = new Block_Img_div(boxShop);
                    imgDiv.getImage().setSrc(record2.getString("ImgUrl_"));
                    imgDiv.addBlock(String.format("%s,%s", htmlText(record2.getString("Desc_")),
                            htmlText(record2.getString("Spec_"))));
                    imgDiv.addBlock(String.format("<span class='price'>%s%s&nbsp;　%s<span id='goodUP'>%s</span></span>",
                            Lang.as("售价："), record2.getDouble("ListUP_", -2), Lang.as("进价："),
                            record2.getDouble("OriUP_", -2)));
                    imgDiv.addBlock(
                            String.format(Lang.as("数量：%s"), Utils.formatFloat("#.####", record2.getDouble("Num_"))));
                }
                if (count > 0) {
                    isResult = true;
                    break;
                }
                count++;
            }
            
            if (count > 0) {
                recNo++;
                orderItem.setCssClass("order_item");
                // 订单总计
                UIGroupBox boxItemInfo = new UIGroupBox(orderItem);
                boxItemInfo.setCssClass("order_amount");
                new UISpan(boxItemInfo).setText(Lang.as("共%s种商品"), dataOut.size());
                new UISpan(boxItemInfo).setText(Lang.as("总金额: %s"), Utils.formatFloat("#.##", ds.getDouble("TOriAmount_")));
                // 订单详单
                UIGroupBox box2_2 = new UIGroupBox(orderItem);
                box2_2.setCssClass("order_time");
                new UISpan(box2_2).setText(Lang.as("下单日期：%s"), ds.getFastDate("TBDate_").getDate());
                new UIUrl(box2_2).setText(Lang.as("查看订单"))
                        .setHref(String.format("TFrmProSearch.orderDetail?tbNo=%s", ds.getString("TBNo_")));
            }
            orderNb.setText("%s、%s", recNo, text);
        }
        return jspPage;
    }

    private static String htmlText(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String jsText(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c < 0x20 || "\"'\\<>&".indexOf(c) >= 0) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
