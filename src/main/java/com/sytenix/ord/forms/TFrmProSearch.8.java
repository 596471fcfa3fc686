package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISection;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import com.sytenix.ord.forms.ui.UIProSearchTitle;
import com.sytenix.ord.forms.ui.UIShopZoom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFieldset;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {

    @Autowired
    private ImageConfig imageConfig;
    @Autowired
    private OurInfoList ourInfoList;
    private static List<String> accessList;

    public IPage productDetail() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("js/swiper/swiper2.css");
        jspPage.addCssFile("jui/phone/swiper.min.css");
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");
        jspPage.addCssFile("css/productDetail.css");
        jspPage.addScriptFile("js/jui.vine/productDetail.js");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/swiper/swiper2.min.js");
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptFile("js/jquery.imagezoom.js");
        jspPage.addScriptCode(html -> {
            html.println("initAccessories(false);");
            html.print("initPage(false);");
        });
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线订货"));
        header.setPageTitle(Lang.as("商品详情"));

        String supCode;
        try {
            supCode = this.getSupCode(jspPage);
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            return jspPage;
        }
        // 声明1个缓存对像
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
            String searchText = getRequest().getParameter("searchBox");
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                buff.setValue("searchBox", searchText);
                return new RedirectPage(this, String.format("TFrmProSearch.commoditySearch?code=%s&submit=true", supCode));
            }
            String supVineCorp = this.getSupCorpNo(supCode);
            //查询系统设置里的商城定义
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            ShoppingRecord shopRecord = shop.read(TBType.DE);
            header.addRightMenu("TFrmProSearch.mallIndex",
                    String.format("<img src='%s' />%s", imageConfig.icon_shopIndex(),
                            Lang.as("商城首页")));
            header.addRightMenu("TFrmProSearch",
                    String.format("<img src='%s' />%s", imageConfig.icon_switch_gray(),
                            Lang.as("切换供应商")));
            String partCode = getRequest().getParameter("partCode");
            ServiceSign svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                    DataRow.of("SupCode_", supCode, "SupPart_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // --------服务接口返回部分数据1
            DataSet ds2 = svr.dataOut();
            if (ds2.eof()) {
                jspPage.setMessage(Lang.as("未查询到上游商品，请确认上游是否授权"));
                return jspPage;
            }
            ds2.setValue("Code_", partCode);
            ds2.setValue("BoxNum_", ds2.getString("Rate1_"));
            ds2.setValue("BoxUnit_", ds2.getString("Unit1_"));
            if ("0".equals(ds2.getString("PushMonth_")) || "".equals(ds2.getString("PushMonth_"))) {
                ds2.setValue("PushMonth_", Lang.as("（未知）"));
            }
            boolean hasStock = ds2.getBoolean("HasStock");
            jspPage.put("record", ds2.current());

            DataSet option = new DataSet();
            DataGrid grid = new DataGrid(null);

            if (ds2.getInt("Classify_") == 1) {
                option.setJson(ds2.getString("Option_"));
                LocalService svr2 = new LocalService(this, CrmServices.TAppSupPartInfo.getSupPartList.id());
                DataRow head = svr2.dataIn().head();
                head.setValue("SupCode_", supCode);
                head.setValue("Marque_", ds2.getString("PartCode_"));
                head.setValue("Classify_", 2);
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                for (DataRow record : svr2.dataOut()) {
                    record.setValue("Num_", 0);
                }
                grid = this.getGrid(jspPage, svr2.dataOut(), supCode);
            }

            /**
             * 显示商品主图，商品实物图
             */
            List<String> mainImages = new ArrayList<>();
            List<String> otherImages = new ArrayList<>();
            getImgUrlList(this, supVineCorp, partCode, mainImages, otherImages);

            // 创建向发货商的rt连接
            String supCorpNo = this.getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // 调用GetSupSPPart服务 用于判断此商品 是否存在 打折 或 优惠包
            ServiceSign svr1 = PdmServices.TAppTranSP.GetSupSPPart.callRemote(config,
                    DataRow.of("CusCorpNo_", this.getCorpNo(), "PartCode_", partCode));
            if (svr1.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dsSP = svr1.dataOut();
            Map<String, DataSet> items = new LinkedHashMap<>();
            while (dsSP.fetch()) {
                String tbNo = dsSP.getString("TBNo_");
                // 取 上游商家 优惠方案 明细
                ServiceSign svr2 = PdmServices.TAppTranSP.GetSupSPDetail.callRemote(config,
                        DataRow.of("CusCorpNo_", this.getCorpNo(), "TBNo_", tbNo));
                if (svr2.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                DataSet dataOut = svr2.dataOut();
                String subject = dataOut.head().getString("Subject_");
                String remark = dataOut.head().getString("Remark_");
                dataOut.head().setValue("Subject_",
                        "".equals(remark) ? subject : remark);
                if (dataOut.head().getInt("SPType_") == 0) {
                    while (dataOut.fetch()) {
                        if (!partCode.equals(dataOut.getString("PartCode_"))) {
                            dataOut.delete();
                        }
                    }
                }
                items.put(tbNo, dataOut);
            }

            Boolean shoppingCart = false;
            if (ds2.getInt("Classify_") != 1 && shopRecord != null && ds2.getDouble("OriUP_") != 0.0
                    && !("141004".equals(supCorpNo) && !hasStock)) {
                shoppingCart = true;
            }

            if (option.eof()) {
                UIInput chkPartCode = new UIInput(jspPage.getContent());
                chkPartCode.setName("chkPartCode").setValue(ds2.getString("Code_"))
                        .setInputType("checkbox");
                chkPartCode.setChecked(true);
            }

            // 商品头
            UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
            searchTitle.setAction("TFrmProSearch.commoditySearch");

            // 搜索栏搜索热词
            DataSet partData = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config).elseThrow();
            DataSet partClass = new DataSet();
            partClass.appendDataSet(partData);
            partClass.first();

            while (partClass.fetch()) {
                if (partClass.recNo() <= 5)
                    searchTitle.addHot(partClass.getString("Class1_"));
            }

            UIGroupBox content = new UIGroupBox(jspPage.getContent());
            content.setId("content");
            UIDiv partDetail = new UIDiv(content);
            partDetail.setCssClass("partDetail");
            UIDiv part = new UIDiv(partDetail);
            part.setCssClass("partBox");
            if (mainImages != null && mainImages.size() > 0) //商品图片
            {
                UIDiv shopImageBox = new UIDiv(part);
                shopImageBox.setCssClass("shopImageBox");
                UIShopZoom shopZoom = new UIShopZoom(shopImageBox);
                for (Object image : mainImages) {
                    shopZoom.addImage((String) image);
                }
            } else {
                new UIDiv(part).setText(Lang.as("暂无商品主图")).setCssClass("noImage")
                        .toString();
            }
            UIDiv partInfo = new UIDiv(part);
            partInfo.setCssClass("partInfos");
            UIDiv partInfoTitle = new UIDiv(partInfo);
            partInfoTitle.setCssClass("partInfoTitle");
            String salesStatu = Lang.as("普通");
            int sales = ds2.getInt("SalesStatus_");
            if (sales == 1) {
                salesStatu = Lang.as("新品");
            } else if (sales == 2) {
                salesStatu = Lang.as("热销");
            } else if (sales == 3) {
                salesStatu = Lang.as("特价");
            } else if (sales == 4) {
                salesStatu = Lang.as("经典");
            }
            new UISpan(partInfoTitle).setText("[%s]", salesStatu);
            new UISpan(partInfoTitle).setText(ds2.getString("Desc_"));
            if (!Utils.isEmpty(ds2.getString("Spec_"))) {
                new UISpan(partInfoTitle).setText(",%s", ds2.getString("Spec_"));
            }
            UIDiv infoList = new UIDiv(partInfo);
            infoList.setCssClass("infos");
            if (ds2.getInt("Classify_") == 1) {
                new UISpan(infoList)
                        .setText(Lang.as("进货价：") + Lang.as("<i class='money'>￥")
                                + ds2.getString("OriUP_") + "</i>");
            } else {
                new UISpan(infoList)
                        .setText(Lang.as("进货价：") + "<i class='money'>￥"
                                + Utils.roundTo(ds2.getDouble("OriUP_"), -2) + "</i>");
            }
            new UISpan(infoList).setText(Lang.as("商品品牌：") + "<i>" + ds2.getString("Brand_") + "</i>");
            new UISpan(infoList).setText(
                    Lang.as("商品系列：") + "<i>" + ds2.getString("Class1_") + "," + ds2.getString("Class2_") + "," + ds2.getString("Class3_") + "</i>");
            if (ds2.getInt("Classify_") == 1) {
                new UISpan(infoList).setText(Lang.as("零售价：") + "<i class='saleMoney'>￥" + ds2.getString("ListUP_") + "</i>");
            } else {
                new UISpan(infoList).setText(Lang.as("零售价：") + "<i class='saleMoney'>￥"
                        + Utils.roundTo(ds2.getDouble("ListUP_"), -2) + "</i>");
            }
            if (ds2.current().hasValue("EntrustName_"))
                new UISpan(infoList).setText(Lang.as("所属企业：") + "<i>" + ds2.getString("EntrustName_") + "</i>");
            ServiceSign svrCollect = CrmServices.TAppCusShareBrand.collectDownload.callLocal(this,
                    DataRow.of("SupCorpNo_", supVineCorp, "PartCode_", partCode));

            if (ds2.getInt("Classify_") == 1) {
                UIFieldset fieldset = new UIFieldset(partInfo);
                fieldset.setCssClass("marque").setId("marque");

                UIDiv tabs = new UIDiv(null);
                tabs.setCssClass("tabs");
                // 商品列表
                new UISpan(tabs).setText(Lang.as("商品列表")).setOnclick("select(\".children\", false)")
                        .setCssClass("children tabs-select");
                // 配件
                new UISpan(tabs).setText(Lang.as("配件")).setOnclick("select(\".parts\", true)").setCssClass("parts");

                fieldset.addLine(tabs);
                UIDiv marqueBox = new UIDiv(null);
                fieldset.addLine(marqueBox);
                marqueBox.setCssClass("marque-box");

                Boolean showAccess = false;
                if (!option.eof()) {
                    option.first();
                    while (option.fetch()) {
                        Boolean isAccess = false;
                        UIDiv options = new UIDiv(null);
                        if (accessList.contains(option.getString("Name_"))) {
                            showAccess = true;
                            isAccess = true;
                        }
                        options.setCssClass("option").setId(String.format("option%s", option.size()));
                        if (isAccess)
                            options.setCssClass("option hideOption");
                        new UILabel(options)
                                .setFor(String.format("property_%s", option.getString("Name_")))
                                .setText(option.getString("Name_") + "：");
                        for (String str : option.getString("Option_").split(",")) {
                            new UIButton(options).setText(str).setValue(option.getString("Name_"));
                        }
                        if (option.recNo() > 5) {
                            UIDiv marqueMore = new UIDiv(marqueBox);
                            marqueMore.setCssClass("marque-more");
                            options.setOwner(marqueMore);
                        } else {
                            options.setOwner(marqueBox);
                            if (option.recNo() == 5) {
                                new UISpan(marqueBox).setText(Lang.as("展开↓")).setCssClass("marque-more-tips");
                            }
                        }
                    }
                }
                if (!showAccess) {
                    tabs.setCssClass("tabs parts_hide");
                }
                fieldset.addLine(grid);
                UIGroupBox operateBox = new UIGroupBox(null);
                operateBox.setCssClass("operateBox");
                UIUrl collectBtn = new UIUrl(operateBox);
                UIImage collectImage = new UIImage(collectBtn);
                UISpan collectSpan = new UISpan(collectBtn);
                if (svrCollect.isOk()) {
                    collectImage.setSrc(imageConfig.shopping_collected());
                    collectSpan.setText(Lang.as("已收藏"));
                    collectBtn.setOnclick(String.format("cancelCollect(this,\"%s\")", jsStringContent(partCode)));
                } else {
                    collectImage.setSrc(imageConfig.shopping_collect());
                    collectSpan.setText(Lang.as("收藏"));
                    collectBtn.setOnclick(String.format("addCollect(this,\"%s\")", jsStringContent(partCode)));
                }
                UIInput addShopCard = new UIInput(operateBox);
                addShopCard.setValue(Lang.as("加入购物车")).setInputType("button");
                addShopCard.setCssClass("addShopButton").setCssProperty("onclick", String.format("postPartSubList(\"%s\")", TBType.DE.name()));
                fieldset.addLine(operateBox);
                jspPage.addScriptCode((html) -> {
                    html.println(
                            "$('#grid').removeClass('scrollArea');");
                });
            }

            if (items.size() > 0) {
                String industryCode = ourInfoList.getIndustryCode(this.getCorpNo());
                items.forEach((key, dataOut) -> {
                    UIDiv div9 = new UIDiv(partDetail);
                    UISection section = new UISection(div9);
                    {
                        UIDiv partTitle = new UIDiv(section);
                        partTitle.setCssClass("discountTitle");
                        if ("0".equals(dataOut.head().getString("SPType_"))) {
                            new UISpan(partTitle).setText(Lang.as("促销包：单项打折"));
                            dataOut.first();
                            // 行业编码
                            if ("YJ003".equals(industryCode)) {
                                Map<String, String> params = new HashMap<>();
                                params.put("fromTB", TBType.SP.name());
                                params.put("toTB", TBType.DE.name());
                                params.put("tbNo", key);
                                params.put("partCode", ds2.current().getString("Code_"));
                                String json = JsonTool.toJson(params);
                                new UIUrl(partTitle).setSite(String.format("javascript:shop_addTBNo(%s)", json)).setText(Lang.as("加入单据"));
                            } else {
                                Map<String, String> params = new HashMap<>();
                                params.put("fromTB", TBType.SP.name());
                                params.put("toTB", TBType.DE.name());
                                params.put("tbNo", key);
                                params.put("its", dataOut.getString("It_"));
                                String json = JsonTool.toJson(params);
                                new UIUrl(partTitle).setSite(String.format("javascript:shop_addTBNo(%s)", json)).setText(Lang.as("加入单据"));
                            }

                            UIDiv contents = new UIDiv(section);
                            contents.setCssClass("contents");
                            new UISpan(contents)
                                    .setText(Lang.as("促销说明：%s"),
                                            dataOut.head().getString("Subject_"));
                            String discount = Lang.as("当前商品折扣: ") + dataOut.getString("Discount_");
                            if ("YJ003".equals(industryCode)) {
                                discount += String.format("(<a href='TFrmTranSP.spDetail?tbNo=%s&tb=%s'>%s</a>)",
                                        key, TBType.DE.name(), Lang.as("所有打折商品"));
                            }
                            new UISpan(contents)
                                    .setText(discount);
                        } else {
                            Map<String, String> params = new HashMap<>();
                            params.put("fromTB", TBType.SP.name());
                            params.put("toTB", TBType.DE.name());
                            params.put("tbNo", key);
                            String json = JsonTool.toJson(params);
                            new UISpan(partTitle).setText(
                                    Lang.as("促销包：组合优惠 %s"),
                                    String.format("<a href='javascript:shop_addTBNo(%s)'>%s</a>", json,
                                            Lang.as("加入促销包")));
                            UIDiv contents = new UIDiv(section);
                            contents.setCssClass("contents");
                            new UISpan(contents)
                                    .setText(Lang.as("促销说明：%s"),
                                            dataOut.head().getString("Subject_"));

                            dataOut.first();
                            while (dataOut.fetch()) {
                                UISpan span7 = new UISpan(contents);
                                {
                                    String spanText = String.format(
                                            Lang.as("品名规格： %s，%s 单位： %s，单价：%s"),
                                            dataOut.getString("Desc_"),
                                            dataOut.getString("Spec_"),
                                            dataOut.getString("Unit_"),
                                            dataOut.getString("OriUP_"));
                                    if (dataOut.getBoolean("IsSpare_")) {
                                        spanText += String.format("<font color='red'>%s</font>", Lang.as("（送）"));
                                    }
                                    span7.setText(spanText);
                                }
                            }
                        }
                    }
                });
            }
            UIDiv div21 = new UIDiv(null);
            if (ds2.getInt("Classify_") < 1) {
                UIUrl collectBtn = new UIUrl(div21);
                collectBtn.setCssClass("collectBtn");
                UIImage collectImage = new UIImage(collectBtn);
                UISpan collectSpan = new UISpan(collectBtn);
                if (svrCollect.isOk()) {
                    collectImage.setSrc(imageConfig.shopping_collected());
                    collectSpan.setText(Lang.as("已收藏"));
                    collectBtn.setOnclick(String.format("cancelCollect(this,\"%s\")", jsStringContent(partCode)));
                } else {
                    collectImage.setSrc(imageConfig.shopping_collect());
                    collectSpan.setText(Lang.as("收藏"));
                    collectBtn.setOnclick(String.format("addCollect(this,\"%s\")", jsStringContent(partCode)));
                }
            }

            // 购买数量
            if (shoppingCart) {
                UIDiv shoppingCartOperation = new UIDiv(partInfo);
                shoppingCartOperation.setCssClass("shoppingCartOperation shopOperate");
                UIDiv div11 = new UIDiv(shoppingCartOperation);
                new UISpan(div11).setText(Lang.as("数量")).setCssClass("number");
                UISpan gobuy = new UISpan(div11);
                gobuy.setCssClass("gobuy");
                new UIImage(gobuy).setSrc("jui/phone/block402_diff.png").setOnclick("diffClick(this)").setRole("diff");
                UIInput num = new UIInput(gobuy);
                num.setValue("1.0").setName("num").setId("num").setCssProperty("autocomplete", "off");
                new UIImage(gobuy).setSrc("jui/phone/block402_add.png").setOnclick("addClick(this)").setRole("add");
                div21.setOwner(shoppingCartOperation);
                new UIUrl(div21).setText(Lang.as("加入购物车")).setSite(
                                String.format("javascript:postPartCode(%s, %s, \"%s\")", false, false, TBType.DE.name()))
                        .setCssClass("shoppingCartBtn");
            }

            UIComponent clear = new UIDiv(partDetail).setCssClass("clear shopImages");
            UIGroupBox collectBox = new UIGroupBox(clear);
            collectBox.setCssClass("collectBox");
            new UIDiv(collectBox).setText(Lang.as("我的收藏")).setCssClass("tipTitle");

            ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                    DataRow.of("SupCode_", supCode, "Type_", "detail", "Classify_", 1, "IsCollect_", true));

            if ("".equals(searchText)) {
                searchText = "*";
            }
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.size() > 0) {
                showNewProduct_collect(jspPage, supCode, dataOut, collectBox);
            } else {
                new UIDiv(collectBox).setText(Lang.as("暂无收藏商品")).setCssClass("noCollect");
            }
            UIGroupBox imageBox = new UIGroupBox(clear);
            imageBox.setCssClass("imageBox");

            new UIDiv(imageBox).setText(Lang.as("实物图片")).setCssClass("tipTitle");
            UIDiv imageList = new UIDiv(imageBox);
            imageList.setCssClass("imageList");
            if (otherImages != null && otherImages.size() > 0) {
                for (Object imgUrl : otherImages) {
                    new UIImage(imageList).setSrc(String.valueOf(imgUrl));
                }
            } else {
                new UIDiv(imageList).setText(Lang.as("暂无商品实物图片")).setCssClass("noData");
            }

        }

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.productDetail")) {
            // 定义消息
            String msg = jspPage.getValue(buff1, "msg");
            String searchText = jspPage.getValue(buff1, "searchBox");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff1.setValue("msg", "");
            }
            String submit = getRequest().getParameter("submit");
            if (submit == null)
                return jspPage;
            else {
                buff1.setValue("searchBox", searchText);
                return new RedirectPage(this, "TFrmProSearch.commoditySearch");
            }
        }
    }

    private static String jsStringContent(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                    || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }


}
