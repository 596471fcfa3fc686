package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.MutiGrid;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.AdminTools;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UILazyLoadBlock401;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.ScmServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {
    @Autowired
    private ImageConfig imageConfig;

    private void showProduct(UICustomPage jspPage, String supCode, DataSet dataOut, UIComponent target,
            boolean linkCard, String pageName, String backHref) throws DataValidateException, SupNotFindException {
        // 显示商品列表（dataOut:将要显示的内容, target:属于哪个组件）
        MutiGrid<DataRow> items = new MutiGrid<>(dataOut);
        items.getPages().setPageSize(25);
        if (items.map(this.getRequest(), DataRow.class, (dataIn1, dataOut1) -> dataIn1.copyValues(dataOut1),
                true) == 0)
            jspPage.setMessage(Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));

        // 设置每页显示数量
        jspPage.addScriptFunction(html -> html.println("var pageSize=%d;", items.getPages().getPageSize()));
        // 在保持图片的正常比例的情况下设置图片、区块的高度
        jspPage.addScriptCode(element -> {
            element.print("var width = $('.salesStatusList .block401 img[role=\"product\"]').width();");
            element.print("$('.salesStatusList .block401 img[role=\"product\"]').css({'height':width,'max-height':width});");
            element.print("$('.salesStatusList .block401 .up_con,.salesStatusList .block401').css({'height':width + 100});");
        });
        String supCorpNo = this.getSupCorpNo(supCode);
        String bookImg = AdminTools.getBookImage(this, supCorpNo, imageConfig.BLOCK301_LEFT());

        MyOss myOss = new MyOss(this);
        UIGroupBox groupBox = new UIGroupBox(target);
        groupBox.setId("Board1");
        // 循环输出数据记录
        groupBox.setCssClass("supPartList");
        for (DataRow item : items.getList()) {
            item.setValue("ImgUrl_", bookImg);
            getImgUrl(myOss, supCorpNo, item, item.getString("PartCode_"));
            UILazyLoadBlock401 block = new UILazyLoadBlock401(groupBox);

            int sales = item.getInt("SalesStatus_");
            UISpan borderL = null;
            if (sales > 0) {
                borderL = new UISpan();
                borderL.setRole("sales");
                if (sales == 1) {
                    borderL.setText("<i class='sales1'>%s</i>", Lang.as("新品"));
                } else if (sales == 2) {
                    borderL.setText("<i class='sales2'>%s</i>", Lang.as("热销"));
                } else if (sales == 3) {
                    borderL.setText("<i class='sales3'>%s</i>", Lang.as("特价"));
                } else if (sales == 4) {
                    borderL.setText("<i class='sales4'>%s</i>", Lang.as("经典"));
                }
            }
            UISpan stat = null;
            if (item.getBoolean("LowerShelf_")) {
                stat = new UISpan();
                stat.setRole("sales");
                stat.setText("<i class='sales6'>%s</i>", Lang.as("下架"));
            }

            UISpan classify = null;
            if (item.getInt("Classify_") == 1) {
                classify = new UISpan();
                classify.setRole("sales-model");
                classify.setText("<img class='modelIcon' src='%s'/>", imageConfig.shopping_Model());
            }
            if (item.hasValue("ImgUrl_"))
                block.getProduct().setSrc(item.getString("ImgUrl_"));
            UrlRecord link = new UrlRecord();
            link.setSite("TFrmProSearch.productDetail");
            link.putParam("partCode", item.getString("PartCode_"));
            link.putParam("supCode", supCode);
            link.putParam("backHref", backHref);
            block.getProduct().setOnclick(
                    String.format("saveHistory_new(\"content\", \"%s\", \"%s\")", pageName, link.getUrl()));
            var entrustName = "";
            if (item.hasValue("EntrustName_"))
                entrustName = String.format("<em style='color:#888'>[%s]</em> ", item.getString("EntrustName_"));

            var goodSpec = Utils.isEmpty(item.getString("Spec_")) ? "" : "," + item.getString("Spec_");
            block.setTitle("%s%s %s%s%s%s", entrustName, borderL != null ? borderL.toString() : "",
                    stat != null ? stat.toString() : "", classify != null ? classify.toString() : "",
                    item.getString("Desc_"), goodSpec);
            if (item.getInt("sales_") > 0) {
                block.addImage("jui/phone/block401_003.png");
            }
            // 藏价所显示的内容
            if (linkCard) {
                block.getDescribe().setText(String.format("%s <i>%s %s</i>", Lang.as("库存量:"), Lang.as("未开放"),
                        item.getString("Unit_")));
            } else {
                String stock = "";
                if (!"".equals(item.getString("Stock_")))
                    stock = String.format("%s <i>%s %s</i>", Lang.as("库存量:"), item.getString("Stock_"),
                            item.getString("Unit_"));
                else
                    stock = String.format("%s <i>0 %s</i>", Lang.as("库存量:"), item.getString("Unit_"));
                // 如果是型号，则不显示库存量
                if (item.getInt("Classify_") == 1) {
                    stock = String.format("%s <i>%s</i>", Lang.as("单位:"), item.getString("Unit_"));
                }
                block.getDescribe().setText(stock);
            }

            if (item.getInt("Classify_") == 1) {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {

                    block.getRemark().setText(String.format(
                            "<span class='price'>%s<i style='color:#058FCA'>%s</i></span><span class='price'>%s<i>%s</i></span>",
                            Lang.as("售价"), item.getString("ListUP_"), Lang.as("进价"), item.getString("OriUP_")));
                } else {
                    block.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getString("ListUP_")));
                }
            } else {

                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    block.getRemark().setText(
                            String.format("<span class='price'>%s<i style='color:#058FCA'>%s</i></span><span class='price'>%s<i>%s</i></span>",
                                    Lang.as("售价"), item.getDouble("ListUP_", -2), Lang.as("进价"),
                                    item.getDouble("OriUP_", -2)));
                } else {
                    block.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getDouble("ListUP_", -2)));
                }

            }
            String partCode = item.getString("PartCode_");
            // 没有获得商品单价或型号用隐藏的
            if (item.getInt("Classify_") == 1) {
                block.getButton().setText(" ");
                block.getButton().setRole("hiddenButton");
            } else {
                if (item.getDouble("OriUP_") != 0) {
                    block.getButton().setText(" ");
                } else {
                    block.getButton().setRole("hiddenButton");
                }
                // 该帐套有库存才能购买
                if ("141004".equals(supCorpNo)) {
                    if (!item.getBoolean("HasStock")) {
                        block.getButton().setRole("hiddenButton");
                    }
                }
                block.getButton().setOnclick(
                        String.format("addPartCode('%s', '%s')", Utils.encode(partCode, StandardCharsets.UTF_8.name()),
                                TBType.DE.name()));
            }
        }
    }

    public IPage getPartList() throws DataValidateException, SupNotFindException {
        JsonPage result = null;
        String partCode = getRequest().getParameter("partCode");
        String supCode = getRequest().getParameter("supCode");

        // 查询该供应商所有型号产品
        var supCorpNo = getSupCorpNo(supCode);
        var svr = new LocalService(this, CrmServices.TAppSupPartInfo.getSupPartList.id());
        var headIn = svr.dataIn().head();
        headIn.setValue("SupCode_", supCode);
        headIn.setValue("Marque_", partCode);
        headIn.setValue("Classify_", 2);
        svr.exec();
        var dataOut = svr.dataOut();
        result = new JsonPage(this);

        List<String> items = new ArrayList<String>();
        while (dataOut.fetch()) {
            if ((!dataOut.getBoolean("HasStock")) && "141004".equals(supCorpNo)) {
                continue;
            }
            items.add(dataOut.getString("PartCode_"));
        }
        result.put("partCodes", items);
        return result;
    }

    private void showProduct_pc(UICustomPage jspPage, String supCode, DataSet dataOut, UIComponent target,
            boolean linkCard) throws UnsupportedEncodingException, DataValidateException, SupNotFindException,
            MalformedURLException {
        // 显示商品列表（dataOut:将要显示的内容, target:属于哪个组件）
        MutiGrid<DataRow> items = new MutiGrid<>(dataOut);
        items.getPages().setPageSize(25);
        if (items.map(this.getRequest(), DataRow.class, (dataIn1, dataOut1) -> dataIn1.copyValues(dataOut1),
                true) == 0)
            jspPage.setMessage(Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));

        // 设置每页显示数量
        jspPage.addScriptFunction(html -> html.println("var pageSize=%d;", items.getPages().getPageSize()));

        String supCorpNo = this.getSupCorpNo(supCode);
        String bookImg = AdminTools.getBookImage(this, supCorpNo, imageConfig.BLOCK301_LEFT());

        UIGroupBox groupBox = new UIGroupBox(target);
        groupBox.setId("Board1");
        groupBox.setCssClass("supPartList");
        // 循环输出数据记录
        MyOss myOss = new MyOss(this);
        for (DataRow item : items.getList()) {
            item.setValue("ImgUrl_", bookImg);
            getImgUrl(myOss, supCorpNo, item, item.getString("PartCode_"));
            UILazyLoadBlock401 block = new UILazyLoadBlock401(groupBox);

            int sales = item.getInt("SalesStatus_");
            UISpan borderL = null;
            if (sales > 0) {
                borderL = new UISpan();
                borderL.setRole("sales");
                if (sales == 1) {
                    borderL.setText("<i class='sales1'>%s</i>", Lang.as("新品"));
                } else if (sales == 2) {
                    borderL.setText("<i class='sales2'>%s</i>", Lang.as("热销"));
                } else if (sales == 3) {
                    borderL.setText("<i class='sales3'>%s</i>", Lang.as("特价"));
                } else if (sales == 4) {
                    borderL.setText("<i class='sales4'>%s</i>", Lang.as("经典"));
                }
            }
            UISpan stat = null;
            if (item.getBoolean("LowerShelf_")) {
                stat = new UISpan();
                stat.setRole("sales");
                stat.setText("<i class='sales6'>%s</i>", Lang.as("下架"));
            }

            UISpan classify = null;
            if (item.getInt("Classify_") == 1) {
                classify = new UISpan();
                classify.setRole("sales-model");
                classify.setText("<i class='sales7'>%s</i>", Lang.as("型号"));
            }
            if (item.hasValue("ImgUrl_"))
                block.getProduct().setSrc(item.getString("ImgUrl_"));
            UrlRecord link = new UrlRecord();
            link.setSite("TFrmProSearch.productDetail");
            link.putParam("partCode", item.getString("PartCode_"));
            link.putParam("supCode", supCode);
            block.setUrl(link.getUrl());
            var entrustName = "";
            if (item.hasValue("EntrustName_"))
                entrustName = String.format("<em style='color:#888'>[%s]</em> ", item.getString("EntrustName_"));
            var goodSpec = Utils.isEmpty(item.getString("Spec_")) ? "" : "," + item.getString("Spec_");
            block.setTitle("%s%s %s%s%s%s", entrustName, borderL != null ? borderL.toString() : "",
                    stat != null ? stat.toString() : "", classify != null ? classify.toString() : "",
                    item.getString("Desc_"), goodSpec);
            if (item.getInt("sales_") > 0) {
                block.addImage("jui/phone/block401_003.png");
            }
            // 藏价所显示的内容
            if (linkCard) {
                block.getDescribe().setText(String.format("%s <i>%s %s</i>", Lang.as("库存量:"), Lang.as("未开放"),
                        item.getString("Unit_")));
            } else {
                String stock = "";
                if (!"".equals(item.getString("Stock_")))
                    stock = String.format("%s <i>%s %s</i>", Lang.as("库存量:"), item.getString("Stock_"),
                            item.getString("Unit_"));
                else
                    stock = String.format("%s <i>0 %s</i>", Lang.as("库存量:"), item.getString("Unit_"));
                // 如果是型号，则不显示库存量
                if (item.getInt("Classify_") == 1) {
                    stock = String.format("%s <i>%s</i>", Lang.as("单位:"), item.getString("Unit_"));
                }
                block.getDescribe().setText(stock);
            }

            if (item.getInt("Classify_") == 1) {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {

                    block.getRemark().setText(String.format(
                            "%s<i>%s</i>&nbsp;&nbsp;%s<i style='color:#058FCA'>%s</i>", Lang.as("进价"),
                            item.getString("OriUP_"), Lang.as("售价"), item.getString("ListUP_")));
                } else {
                    block.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getString("ListUP_")));
                }
            } else {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    block.getRemark().setText(String.format(
                            "%s<i>%s</i>&nbsp;&nbsp;%s<i style='color:#058FCA'>%s</i>", Lang.as("进价"),
                            item.getDouble("OriUP_", -2), Lang.as("售价"), item.getDouble("ListUP_", -2)));
                } else {
                    block.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getDouble("ListUP_", -2)));
                }

            }
            String partCode = item.getString("PartCode_");
            // 没有获得商品单价或型号用隐藏的
            if (item.getInt("Classify_") == 1) {
                block.getButton().setText(" ");
                block.getButton().setRole("hiddenButton");
            } else {
                if (item.getDouble("OriUP_") != 0) {
                    block.getButton().setText(" ");
                } else {
                    block.getButton().setRole("hiddenButton");
                }
                // 该帐套有库存才能购买
                if ("141004".equals(supCorpNo)) {
                    if (!item.getBoolean("HasStock")) {
                        block.getButton().setRole("hiddenButton");
                    }
                }
                block.getButton().setOnclick(
                        String.format("addPartCode('%s', '%s')", Utils.encode(partCode, StandardCharsets.UTF_8.name()),
                                TBType.DE.name()));
            }
        }
    }

    // 校验所选供应商，清空购物车后跳转
    public IPage selectSup() {
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
            String sourcePage = getRequest().getParameter("sourcePage");
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            if ("".equals(supCorpNo)) {
                buff.setValue("msg", Lang.as("供应商帐套不允许为空！"));
                return new RedirectPage(this, "TFrmProSearch");
            }

            ServiceSign callLocal = ScmServices.TAppSupInfo.validateSup.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo));
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmProSearch");
            }
            String supCode = callLocal.dataOut().head().getString("SupCode_");

            // 清空原有店铺购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.delete(TBType.DE);

            if (Utils.isNotEmpty(sourcePage) && isLocalPage(sourcePage)) {
                return new RedirectPage(this, sourcePage);
            } else {
                return new RedirectPage(this, String.format("TFrmProSearch.mallIndex?code=%s", supCode));
            }
        }
    }

    private boolean isLocalPage(String page) {
        try {
            URI uri = new URI(page);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    // 跳转至显示更多供应商页面
    public IPage showMoreSup() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch", Lang.as("选择供应商"));
        header.setPageTitle(Lang.as("设置关注供应商"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("返回"), "TFrmProSearch");

        jspPage.addScriptFile("js/pur/TFrmProSearch_showMoreSup.js");
        jspPage.addScriptCode(element -> element.println("page_main();"));
        DataSet dataFollow = getSupFollow();
        DataSet dataMail = getSupMail();
        // 邮件关注的供应商列表
        UIGroupBox groupBox = new UIGroupBox(jspPage.getContent());
        dataMail.first();
        while (dataMail.fetch()) {
            // 遍历邮件关注的供应商，并附上checkBox，对于已关注的供应商则选中checkbox
            Block114 block = new Block114(groupBox);
            block.getLabel().setText(dataMail.getString("ShortName_"));
            block.getCheckBox().setValue(dataMail.getString("VineCorp_"));

            if (dataFollow.locate("VineCorp_", dataMail.getString("VineCorp_"))) {
                block.getCheckBox().setChecked(true);
            }
            String checkBoxID = "corpNo" + dataMail.recNo();
            block.getCheckBox().setId(checkBoxID);
            block.getLabelBox().setForid(checkBoxID);
            block.getLabelBox().setText(Lang.as("关注"));
        }

        return jspPage;
    }

}
