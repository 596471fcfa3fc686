package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.EasyDefault;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {
    private static final Logger log = LoggerFactory.getLogger(TFrmProSearch.class);

    @Autowired
    private ImageConfig imageConfig;

    /**
     * This builds the mobile catalog for the current supplier: a brand, class1 and class2 filter
     * menu, a keyword and price search form, and the product list tied to the customer's cart.
     */
    public IPage commodityClassification() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addCssFile("css/Product_phone.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线商城"));
        header.setPageTitle(Lang.as("在线订货"));

        TFrmSupFirst ts = Application.getBean(this, TFrmSupFirst.class);

        String newSupCode = getRequest().getParameter("code");
        // A "code" parameter switches the default supplier before the current code is read.
        if (newSupCode != null && !"".equals(newSupCode)) {
            ts.saveEasyDefaultBook(newSupCode);
        }

        //供应商Code
        String supCode = MallConfig.getSupCode(this);

        // 判断与默认设置中的供应商是否一致
        if (supCode != null && !Utils.isEmpty(EasyDefault.value(this))) {
            // The saved default supplier wins over MallConfig. When they differ, the client
            // history under mallIndex and Classification (keyed by corp number) is cleared, so
            // pages cached for the previous supplier are not restored.
            if (!supCode.equals(EasyDefault.value(this))) {
                supCode = EasyDefault.value(this);
                MallConfig.setSupCode(this, supCode);
                jspPage.addScriptCode(html -> html.println("clearAllHistory(\"mallIndex_%s,Classification%s\");", getCorpNo(), getCorpNo()));
            }
        }

        // With no supplier chosen yet, more than one row from getSupInfo sends the user to this
        // form's default entry to pick one. Only a single candidate is made the default
        // automatically.
        if (supCode == null || "".equals(supCode)) {
            DataSet dataLink = getSupInfo();
            if (dataLink.size() > 1) {
                return new RedirectPage(this, "TFrmProSearch");
            }
            supCode = ts.getAndSetDefaultBook();
        }

        DataSet dataLink = getSupLink();
        // No linked suppliers only adds a notice. Rendering continues with the current supCode.
        if (dataLink.eof()) {
            Block901 block = new Block901(jspPage.getContent());
            block.addLine(Lang.as("未有任何供应商与您建立互联关系，请您与您的供应商业务员联络，以取得授权。"));
        }

        String factoryCode = supCode;
        // The supplier code must exist in SupInfoEntity, otherwise SupNotFindException is thrown
        // before any page content depends on it.
        SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, factoryCode)
                .orElseThrow(() -> new SupNotFindException(factoryCode));
        // The short name and icons are emitted inside a single-quoted JavaScript string, so the
        // markup below uses only double quotes.
        jspPage.addScriptCode(html -> {
            html.print("window.customAppHeader = '%s", entity.getShortName_());
            html.print("<i style=\"display: inline-block;height: 38px; line-height: 38px;vertical-align: top;");
            html.print("font-style: normal; font-size: 0.75rem; padding-left: 1rem;");
            html.print("color: #84adff;\">");

            // 图标
            html.print("<img src=\"%s\" ", imageConfig.rotate_left());
            html.print("style=\"vertical-align: middle;\"/>");
            // 文本
            html.print("<span style=\"padding-top: 2px;\">切换</span>");
            // 图标
            html.print("<img src=\"%s\" ", imageConfig.rotate_right());
            html.print("style=\"vertical-align: middle;\"/>");
            html.print("</i>';");
        });

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // The cart record is created on first use and then read again. The later tbNo lookups rely
        // on this second read.
        if (shop.read(TBType.DE) == null)
            updateShop(jspPage, shop, supCode);
        ShoppingRecord record = shop.read(TBType.DE);

        // This passes the current cart number to TFrmTranDE.modify so that page edits the same
        // document.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
            buff1.setValue("tbNo", record.getTbNo());
        }


        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
            // 最后选取的供应商
            String bSupCode = jspPage.getValue(buff, "supCode");
            // If the supplier changed since the last visit, the buffer is cleared before supCode
            // is stored again. Brand, class, price and search values kept for the previous
            // supplier are then not read back below.
            if (!bSupCode.equals(supCode))
                buff.clear();
            buff.setValue("supCode", supCode);
            buff.post();

            jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
            jspPage.addScriptFile("js/commodityClassification-4.js");
            jspPage.addCssFile("css/TFrmProSearch-phone-1.css");
            jspPage.addCssFile("css/TFrmPartCatalog.css");

            String corpNo = getCorpNo();
            jspPage.addScriptCode(html -> {
                // The history key "Classification" + corpNo must match the key used by
                // clearHistoryTo, the form's onsubmit and showProduct, or restored state and
                // cleared state drift apart.
                html.println("recoverHistory_new('content', 'Classification%s');", corpNo);
                html.println("addFooterClick('main', 'Classification%s');", corpNo);
                html.println("pageInit_new();");
                html.println("showScrollButtons();");
                html.println("scanQrCode('.searchMain>img');");
                html.println("initInputClear();");
            });

            // 参数集合
            String searchText = jspPage.getValue(buff, "searchBox"); // 搜索框参数
            String brand = jspPage.getValue(buff, "brand");
            String class1 = jspPage.getValue(buff, "class1");
            String class2 = jspPage.getValue(buff, "class2");
            String priceFrom = jspPage.getValue(buff, "priceFrom");
            String priceTo = jspPage.getValue(buff, "priceTo");
            String salesStatus = getRequest().getParameter("salesStatus");
            String pattern = getRequest().getParameter("pattern");
            String barcode = getRequest().getParameter("barcode");

            // 层级 div 集合
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());

            // 表单
            UIForm form1 = new UIForm(box1);
            form1.setCssClass("searchForm");
            form1.setAction("TFrmProSearch.commodityClassification");
            form1.setId("dropLoadForm");
            // Submitting a new search clears the stored history first, so the earlier scroll and
            // list state is not restored over the new results.
            form1.setCssProperty("onsubmit", String.format("clearHistoryToSearch(\"Classification%s\")", corpNo));
            // 隐藏域参数
            form1.addHidden("brand", brand);
            form1.addHidden("class1", class1);
            form1.addHidden("class2", class2);
            form1.addHidden("pattern", pattern);
            form1.addHidden("salesStatus", salesStatus);

            // 所有相关品牌查询条件
            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svrBrand = ScmServices.TAppSCMBrand.getShareBrand.callRemote(config, DataRow.of("CusCorpNo_", getCorpNo()));
            // A failed brand call ends the page early with its message. The class call below has
            // no such check.
            if (svrBrand.isFail()) {
                jspPage.setMessage(svrBrand.message());
                return jspPage;
            }
            DataSet brandList = svrBrand.dataOut();

            // 分类查询
            ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);
            DataSet partClass = svr.dataOut();
            partClass.first();
            // This makes one remote getClass2List call per first-level class. Children is written
            // only when at least one class2 other than "(空)" or empty is found, so a class without
            // any keeps no Children value and gets no third row later.
            while (partClass.fetch()) {
                String c1 = partClass.getString("Class1_");
                DataSet dsClass2 = getClass2List(supCorpNo, c1, brandList);
                DataSet classList2 = new DataSet();
                while (dsClass2.fetch()) {
                    String c2 = dsClass2.getString("Class2_");
                    if (!"(空)".equals(c2) && !"".equals(c2)) {
                        if (!classList2.locate("Class2_", c2)) {
                            classList2.append().setValue("Class2_", c2);
                        }
                        partClass.setValue("Children", classList2.json());
                    }
                }
            }

            // 分类查询 box（悬浮块 + 品牌 + 类别 + 搜索样式）
            UIGroupBox uiBox = new UIGroupBox(box1);
            uiBox.setCssClass("classifyBox");

            UIGroupBox uiGroupBox1 = new UIGroupBox(uiBox);
            uiGroupBox1.setCssClass("classifyNav");

            // 品牌位置
            UISpan brandSpan = new UISpan(uiGroupBox1);
            brandSpan.setText(Lang.as("全部品牌"));
            UrlRecord urlBrand = getUrlRecord("", "", "", "");
            brandSpan.setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, urlBrand.getUrl()));

            // The "全部品牌" entry is marked active only when no brand filter is set.
            if ("".equals(brand))
                brandSpan.setCssClass("active");

            // 品牌更多
            UISpan brandMore = new UISpan();
            brandMore.setText(Lang.as("展开") + "<i></i>");
            brandMore.setOnclick("itemMore(this)");
            brandMore.setCssClass("itemMore");

            // 列出品牌位置
            brandList.first();
            while (brandList.fetch()) {
                String brand_ = brandList.getString("Brand_");
                UrlRecord url = getUrlRecord(brand, class1, "", searchText);
                url.putParam("brand", brand_);
                url.putParam("class1_", "");
                url.putParam("class2", "");

                // 品牌大于3个加更多
                if (brandList.recNo() > 3)
                    brandMore.setOwner(uiGroupBox1);

                UISpan spanBrand = new UISpan(uiGroupBox1).setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, url.getUrl())).setText(brand_);

                // 第一次进入 & 选中品牌位置
                if (!Utils.isEmpty(brand) && brand.equals(brand_)) {
                    spanBrand.setCssClass("active");
                    // A selected brand past the third is otherwise hidden, so the row is rendered
                    // expanded and the toggle reads "收起".
                    if (brandList.recNo() > 3) {
                        uiGroupBox1.setCssClass("classifyNav itemBoxMore");
                        brandMore.setText(Lang.as("收起") + "<i></i>").setCssClass("itemMore more");
                    }
                }
            }

            // 类别1位置
            UIGroupBox uiGroupBox2 = new UIGroupBox(uiBox);
            uiGroupBox2.setCssClass("classifyNav");
            UISpan span4 = new UISpan(uiGroupBox2);
            span4.setText(Lang.as("全部大类"));
            UrlRecord urlClass1 = getUrlRecord(brand, "", "", "");
            span4.setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, urlClass1.getUrl()));
            if ("".equals(class1))
                span4.setCssClass("active");

            // 类别1 更多
            UISpan class1More = new UISpan();
            class1More.setText(Lang.as("展开") + "<i></i>");
            class1More.setOnclick("itemMore(this)");
            class1More.setCssClass("itemMore");

            // 分类数据列表
            String class2List_ = "";

            // 列出类别1的位置
            partClass.first();
            while (partClass.fetch()) {
                String class1_ = partClass.getString("Class1_");
                UrlRecord url = getUrlRecord(brand, class1, "", searchText);
                url.putParam("class1", class1_);
                url.putParam("class2", "");

                // 类别大于3个加更多
                if (partClass.recNo() > 3)
                    class1More.setOwner(uiGroupBox2);

                UISpan spanClass1 = new UISpan(uiGroupBox2).setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, url.getUrl())).setText(class1_);

                // 第一次进入 & 选中类别1位置
                if (!Utils.isEmpty(class1) && class1.equals(class1_)) {
                    spanClass1.setCssClass("active");

                    // 类别2取值处理
                    class2List_ = partClass.getString("Children");
                    if (partClass.recNo() > 3) {
                        uiGroupBox2.setCssClass("classifyNav itemBoxMore");
                        class1More.setText(Lang.as("收起") + "<i></i>").setCssClass("itemMore more");
                    }
                }

            }

            // 类别2 更多
            UISpan class2More = new UISpan();
            class2More.setText(Lang.as("展开") + "<i></i>");
            class2More.setOnclick("itemMore(this)");
            class2More.setCssClass("itemMore");

            DataSet dataClass2_ = new DataSet();

            if (!Utils.isEmpty(class2List_))
                dataClass2_.setJson(class2List_);

            if (!dataClass2_.eof()) {
                UIGroupBox uiGroupBox3 = new UIGroupBox(uiBox);
                uiGroupBox3.setCssClass("classifyNav");
                UISpan span21 = new UISpan(uiGroupBox3);
                UrlRecord urlClass2 = getUrlRecord("", class1, "", "");
                span21.setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, urlClass2.getUrl()));
                span21.setText(Lang.as("全部中类"));
                if ("".equals(class2))
                    span21.setCssClass("active");

                // 列出类别2的位置
                dataClass2_.first();
                while (dataClass2_.fetch()) {
                    String class2_ = dataClass2_.getString("Class2_");
                    UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                    url.putParam("class2", class2_);

                    // 类别大于3个加更多
                    if (dataClass2_.recNo() > 3)
                        class2More.setOwner(uiGroupBox3);

                    UISpan spanClass2 = new UISpan(uiGroupBox3).setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, url.getUrl())).setText(class2_);

                    // 选中类别2位置
                    if (!Utils.isEmpty(class2) && class2.equals(class2_)) {
                        spanClass2.setCssClass("active");
                        if (dataClass2_.recNo() > 3) {
                            uiGroupBox3.setCssClass("classifyNav itemBoxMore");
                            class2More.setText(Lang.as("收起") + "<i></i>").setCssClass("itemMore more");
                        }
                    }
                }
            }

            // 搜索区
            UIGroupBox searchBlock = new UIGroupBox(form1);
            searchBlock.setCssClass("searchHead search_block");
            UIGroupBox searchTop = new UIGroupBox(searchBlock);
            // 搜索框
            UIGroupBox searchMain = new UIGroupBox(searchTop);
            searchMain.setCssClass("searchMain");
            UITextBox uiTextBox1 = new UITextBox(searchMain);
            uiTextBox1.setName("searchBox").setType("text").setPlaceholder(Lang.as("请输入品名或规格进行搜索")).setValue(searchText).setId("searchBox");
            UIButton uiButton = new UIButton(searchMain);
            uiButton.setName("submit").setValue("search").setText(Lang.as("搜索"));

            // 搜索价格
            UIGroupBox searchBottom = new UIGroupBox(searchBlock);
            searchBottom.setCssClass("searchPrice");
            UITextBox uiTextBoxFrom = new UITextBox(searchBottom);
            uiTextBoxFrom.setName("priceFrom").setType("text").setPlaceholder(Lang.as("最低价")).setValue(priceFrom).setId("priceFrom");
            new UISpan(searchBottom).setText("—");
            UITextBox uiTextBoxTo = new UITextBox(searchBottom);
            uiTextBoxTo.setName("priceTo").setType("text").setPlaceholder(Lang.as("最高价")).setValue(priceTo).setId("priceTo");

            String tbNo = record.getTbNo();
            // 读取购物车单据，取得客户类型
            ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut2 = svr1.dataOut();
            // The customer type comes from the cart head returned by the supplier's trade service,
            // and the product search uses it.
            int cusType = dataOut2.head().getInt("CusType_"); //获取客户的type值

            /* 搜索业务逻辑
        1、有搜索关键词
        2、根据分类搜索
         */
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("CusType_", cusType);
            headIn.setValue("Barcode_", barcode);
            // A barcode request is a scan lookup. It omits Classify_ and the sales-status flags,
            // and the brand and class filters below are never sent with it.
            if (barcode == null)
                headIn.setValue("Classify_", 1);

            // An empty keyword becomes "*". It only reaches the service when submit is present.
            if ("".equals(searchText))
                searchText = "*";

            // Sales status "99" is sent as the sales_ flag instead of as SalesStatus_.
            if ("99".equals(salesStatus) && barcode == null)
                headIn.setValue("sales_", 1);
            else if (barcode == null)
                headIn.setValue("SalesStatus_", salesStatus);

            String submit = getRequest().getParameter("submit");

            // Keyword, price, brand and class filters are applied only when the request carries
            // the "submit" button parameter. Otherwise the list is filtered by supplier, customer
            // type, barcode and sales status alone.
            if (submit != null) {
                // 搜索关键词
                headIn.setValue("SearchText_", searchText);
                // 搜索价格
                if (!"".equals(priceFrom)) headIn.setValue("PriceFrom_", priceFrom);
                if (!"".equals(priceTo)) headIn.setValue("PriceTo_", priceTo);
                // 品牌与分类条件
                if (!"".equals(brand))
                    if (barcode == null)
                        headIn.setValue("Brand_", brand);
                if (!"".equals(class1))
                    if (barcode == null)
                        headIn.setValue("Class1_", class1);
                if (!"".equals(class2))
                    if (barcode == null)
                        headIn.setValue("Class2_", class2);
            }
            /* 商品展示
            step1. 获取商品内容
            */
            ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();

            /*
            step2. 错误信息展示
            */
            DataRow dataRow = dataOut.head();
            jspPage.setMessage(dataRow.getString("message"));
            /*
            step3. 判定授权操作
             */
            // 未取得授权时，商品单价显示为未授权
            boolean linkCard = "".equals(getLinkCard(supCorpNo));
            if (linkCard) {
                dataOut.first();
                while (dataOut.fetch()) {
                    dataOut.setValue("GoodUP_", Lang.as("未授权"));
                }
            }

            // 商品展示box(有购物车)
            UIGroupBox uiProductBox = new UIGroupBox(jspPage.getContent());
            uiProductBox.setCssClass("salesStatusList");
            showProduct(jspPage, supCode, dataOut, uiProductBox, linkCard, "Classification" + getCorpNo(), "commodityClassification");

            // This is a one-shot message left in the buffer. It is shown once, then reset to
            // empty.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    // 获取类别2的list
    private DataSet getClass2List(String supCorpNo, String class1, DataSet brandList) {
        DataSet dataSet = new DataSet();
        RemoteToken config = new RemoteToken(this, supCorpNo);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Class1_", class1);
        dataIn.appendDataSet(brandList);
        ServiceSign svr = CrmServices.TAppCusShareBrand.getClass2List.callRemote(config, dataIn);
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            if ("".equals(dataOut.getString("Class2_")))
                continue;

            if (!dataSet.locate("Class2_", dataOut.getString("Class2_"))) {
                dataSet.append();
                dataSet.setValue("Class2_", dataOut.getString("Class2_"));
            }
        }
        return dataSet;
    }
}
