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
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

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
import site.diteng.common.my.forms.ui.BlockHorn;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.OaServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {
    private static final Logger log = LoggerFactory.getLogger(TFrmProSearch.class);

    @Autowired
    private ImageConfig imageConfig;

    public IPage mallIndex_phone() throws Exception {
        getResponse().setHeader("Cache-Control", "no-cache");
        UICustomPage jspPage = new UICustomPage(this);
        setName(Lang.as("在线商城"));

        // 设置页面上的自定义文件
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addCssFile("js/swiper/swiper2.css");
        jspPage.addCssFile("css/Product_phone.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/swiper/swiper2.min.js");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货"));

        var corpNo = this.getCorpNo();

        TFrmSupFirst ts = Application.getBean(this, TFrmSupFirst.class);

        String newSupCode = getRequest().getParameter("code");
        String supCode = MallConfig.getSupCode(this);
        
        if (supCode != null && !Utils.isEmpty(EasyDefault.value(this))
                && !supCode.equals(EasyDefault.value(this))) {
            supCode = EasyDefault.value(this);
            MallConfig.setSupCode(this, supCode);
            jspPage.addScriptCode(html -> {
                // 切換商城，應該清空歷史記錄
                html.println("clearAllHistory(\"mallIndex_%s,Classification%s\");",
                        getCorpNo(), getCorpNo());
            });
        }

        if (newSupCode != null && !("".equals(newSupCode))) {
            ts.saveEasyDefaultBook(newSupCode);
            supCode = newSupCode;
        }

        if (supCode == null || ("".equals(supCode))) {
            DataSet dataLink = this.getSupInfo();
            // 如果有超过1家的供货商权限就强制其直接选择供货商后才能进入到商城页面
            if (dataLink.size() > 1) {
                return new RedirectPage(this, "TFrmProSearch");
            }
            supCode = ts.getAndSetDefaultBook();
        }

        // 恢复历史记录中的页面
        jspPage.addScriptCode(html -> {
            html.println("recoverHistory_new('content', 'mallIndex_%s');", getCorpNo());
            html.println("addFooterClick('main', 'mallIndex_%s');", getCorpNo());
            html.print("pageInit();");
            html.print("showScrollButtons();");
            html.println("hidePhoneToolBar();");
            html.println("showIndexMenus();");
        });

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        this.updateShop(jspPage, shop, supCode);

        // 读取当前用户购物车
        var record = shop.read(TBType.DE);

        //加载当前用户当前购物车的TbNo
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranDE.modify")) {
            buff.setValue("tbNo", record.getTbNo());
        }

        UIGroupBox hideMenu = new UIGroupBox(jspPage.getAddress());
        hideMenu.setCssClass("hideMenu");

        UIGroupBox menuBox = new UIGroupBox(hideMenu);
        // 购物车
        UIUrl shopCarMenu = new UIUrl(menuBox);
        shopCarMenu.setHref("TFrmProSearch.shopCar");
        new UIImage(shopCarMenu).setSrc(imageConfig.icon_ShopCarWhite());
        new UISpan(shopCarMenu).setText(Lang.as("购物车"));

        String supCorpNo = getSupCorpNo(supCode);
        RemoteToken config = new RemoteToken(this, supCorpNo);
        String tbNo = record.getTbNo();
        ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config,
                DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        int cusType = svr1.dataOut().head().getInt("CusType_");

        // 搜索框
        UIGroupBox searchTitle = new UIGroupBox(jspPage.getContent());
        searchTitle.setCssClass("searchTitle");

        DataSet dataLink = this.getSupLink();
        if (dataLink.eof()) {
            Block901 block = new Block901(jspPage.getContent());
            block.addLine(
                    Lang.as("未有任何供应商与您建立互联关系，请您与您的供应商业务员联络，以取得授权。"));
        }

        String factoryCode = supCode;
        SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, factoryCode)
                .orElseThrow(() -> new SupNotFindException(factoryCode));
        jspPage.addScriptCode(html -> {
            html.print("window.customAppHeader = '%s", entity.getShortName_());
            html.print("<span style=\"color: #058FCA; font-size: 12px;\">%s</span>';", Lang.as("(切换)"));
        });

        UIGroupBox inputBox = new UIGroupBox(searchTitle);
        {
            inputBox.setCssProperty("onclick", String.format("showLoading(document.querySelector(\"body\"));clearHistory(\"Classification%s\");location.href=\"TFrmProSearch.commodityClassification\"", corpNo));
            new UIImage(inputBox).setSrc(imageConfig.icon_search());
            new UISpan(inputBox).setText(Lang.as("请输入商品关键字"));
            new UISpan(inputBox).setText(Lang.as("搜索")).setCssClass("searchBtn");
        }

        // 新闻
        ServiceSign newsSvr = OaServices.TAppJournalism.searchAllNews.callRemote(config);
        if (newsSvr.isFail()) {
            jspPage.setMessage(newsSvr.message());
            return jspPage;
        }
        DataSet newDataOut = newsSvr.dataOut();
        if (newDataOut.size() > 0) {
            UIGroupBox newsBorder = new UIGroupBox(jspPage.getContent());
            newsBorder.setCssClass("newsBorder");
            {
                UIGroupBox newsBox = new UIGroupBox(newsBorder);
                newsBox.setCssClass("newsBox");
                UIUrl uiNewsLink = new UIUrl(newsBox);
                uiNewsLink.setHref("TFrmProSearch.newsMore");
                new UISpan(uiNewsLink).setText(Lang.as("新闻"));

                // 创造一个url路径用来跳转新闻的详情
                UrlRecord newsUrl = new UrlRecord();
                newsUrl.setSite("TFrmProSearch.newsDetails");

                newDataOut.first();
                BlockHorn block605 = new BlockHorn(uiNewsLink);

                if (newDataOut.eof()) {
                    block605.addLine(Lang.as("欢迎使用在线订货。"));
                } else {
                    newDataOut.first();
                    while (newDataOut.fetch()) {
                        // 如果有连接就开启单页面跳转,如果没有就在新闻详情页面刷新
                        if (!Utils.isEmpty(newDataOut.getString("LinkUrl_"))) {
                            newsUrl.putParam("title", newDataOut.getString("Title_"));
                            block605.addLine(String.format(
                                    "<a href='javascript:openWindow(\"%s\")'>%s</a>",
                                    escapeJsString(newDataOut.getString("LinkUrl_")),
                                    escapeHtml(newDataOut.getString("Title_"))));
                        } else {
                            newsUrl.putParam("title", newDataOut.getString("Title_"));
                            block605.addLine(String.format("<a href='%s'>%s</a>",
                                    escapeHtml(newsUrl.getUrl()), escapeHtml(newDataOut.getString("Title_"))));
                        }
                    }
                }
            }
            jspPage.addScriptCode(html -> {
                html.println("var mySwiper = new Swiper('.swiper-container', {");
                html.println("mode: 'vertical',");
                html.println("autoplayDisableOnInteraction: false,");
                html.println("slidesPerView: 1,");
                html.println("spaceBetween: 0,");
                html.println("followFinger: false,");
                html.println("speed: 1000,");
                html.println("mousewheel: true,");
                html.println("loop: $('.swiper-slide').length > 2,");
                html.println("autoplay: 3000,");
                html.println("});");
            });
        }

        // 导航区
        UIGroupBox uiBox = new UIGroupBox(jspPage.getContent());
        uiBox.setCssClass("mallIndexNav");
        {
            UrlRecord buildurl = new UrlRecord();
            buildurl.setSite("TFrmProSearch.commodityClassification")
                    .putParam("salesStatus", "")
                    .putParam("brand", "")
                    .putParam("class1", "")
                    .putParam("class2", "")
                    .putParam("searchBox", "")
                    .putParam("submit", "search");

            // 新品
            buildurl.putParam("salesStatus", "1");
            new UIUrl(uiBox)
                    .setText(String.format("<img src='%s'/><span>%s</span>",
                            imageConfig.shopping_product(),
                            Lang.as("新品")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));

            // 热销
            buildurl.putParam("salesStatus", "2");
            new UIUrl(uiBox)
                    .setText(
                            String.format("<img src='%s'/><span>%s</span>",
                                    imageConfig.shopping_hotSale(),
                                    Lang.as("热销")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));

            // 特价
            buildurl.putParam("salesStatus", "3");
            new UIUrl(uiBox)
                    .setText(String.format("<img src='%s'/><span>%s</span>",
                            imageConfig.shopping_specialOffer(),
                            Lang.as("特价")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));

            // 经典
            buildurl.putParam("salesStatus", "4");
            new UIUrl(uiBox)
                    .setText(String.format("<img src='%s'/><span>%s</span>",
                            imageConfig.shopping_classic(),
                            Lang.as("经典")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));

            // 促销
            buildurl.putParam("salesStatus", "99");
            new UIUrl(uiBox)
                    .setText(String.format("<img src='%s'/><span>%s</span>",
                            imageConfig.shopping_promotion(),
                            Lang.as("促销")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));
        }
        // 商品列表
        ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                DataRow.of("SupCode_", supCode,
                        "CusType_", cusType,
                        "PartViewTop_", true,
                        "Classify_", 1));
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.message());
            return jspPage;
        }
        DataSet dataOut = svr2.dataOut();
        DataRow dataRow = dataOut.head();
        jspPage.setMessage(dataRow.getString("message"));

        // 未取得关联卡时，商品单价显示为未授权
        boolean linkCard = "".equals(this.getLinkCard(supCorpNo));
        if (linkCard) {
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("GoodUP_", Lang.as("未授权"));
            }
        }
        // 渲染商品内容
        UIGroupBox uiProductBox = new UIGroupBox(jspPage.getContent());
        uiProductBox.setCssClass("salesStatusList");
        this.showProduct(jspPage, supCode, dataOut, uiProductBox, linkCard,
                "mallIndex_" + this.getCorpNo(), "mallIndex");
        return jspPage;
    }

    public IPage salesStatusList_phone() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页面上的自定义文件
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货"));
        jspPage.addScriptCode(html -> {
            html.println("hidePhoneToolBar();");
        });
        TFrmSupFirst ts = Application.getBean(this, TFrmSupFirst.class);

        // 如果有新的 code 参数就重新设置默认书
        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !("".equals(newSupCode))) {
            ts.saveEasyDefaultBook(newSupCode);
        }
        String supCode = MallConfig.getSupCode(this);

        if (supCode == null || ("".equals(supCode))) {
            supCode = ts.getAndSetDefaultBook();
        }
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        this.updateShop(jspPage, shop, supCode);

        // 读取当前用户购物车
        var item = shop.read(TBType.DE);
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmProSearch")) {
                buff.setValue("supCode", supCode);
                buff.post();

                // js引用区
                jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
                jspPage.addScriptFile("js/jquery.tabs.js");

                // 样式文件
                jspPage.addCssFile("css/TFrmProSearch-phone-1.css");
                jspPage.addCssFile("css/TFrmPartCatalog.css");

                // 恢复历史记录中的页面
                jspPage.addScriptCode(html -> {
                    html.print("recoverHistory_new('content', 'salesStatusList_%s');",
                            getCorpNo());
                    html.print("pageInit();");
                    html.print("showScrollButtons();");
                });
                // 搜索框作用
                String searchText = jspPage.getValue(buff, "searchBox");
                String salesStatus = jspPage.getValue(buff, "salesStatus");

                UIGroupBox box1 = new UIGroupBox(jspPage.getContent());

                UIForm form1 = new UIForm(box1);
                form1.setAction("TFrmProSearch.salesStatusList");
                form1.setId("dropLoadForm");
                form1.addHidden("salesStatus", salesStatus);

                String supCorpNo = getSupCorpNo(supCode);

                Block104 block104_3 = new Block104(form1);

                // textbox
                block104_3.getInput().setName("searchBox");
                block104_3.getInput().setValue(searchText);
                block104_3.getInput().setAutofocus(true);
                block104_3.getInput().setPlaceholder(Lang.as("请输入品名或规格进行搜索"));
                // submit
                block104_3.getSubmit().setName("submit");
                block104_3.getSubmit().setValue("search");

                RemoteToken config = new RemoteToken(this, supCorpNo);
                String tbNo = item.getTbNo();
                ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config,
                        DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet dataOut2 = svr1.dataOut();
                int cusType = dataOut2.head().getInt("CusType_");

                DataRow headIn = new DataRow();
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("CusType_", cusType);
                if ("".equals(searchText)) {
                    searchText = "*";
                }
                headIn.setValue("SearchText_", searchText);

                String barcode = getRequest().getParameter("barcode");
                headIn.setValue("Barcode_", barcode);
                if (barcode == null) {
                    headIn.setValue("Classify_", 1);
                }

                if ("99".equals(salesStatus) && barcode == null) {
                    headIn.setValue("sales_", 1);
                } else if (barcode == null) {
                    headIn.setValue("SalesStatus_", salesStatus);
                }
                ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                        headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                DataSet dataOut = svr2.dataOut();
                DataRow record = dataOut.head();
                jspPage.setMessage(record.getString("message"));

                // 未取得关联卡时，商品单价显示为未授权
                boolean linkCard = "".equals(this.getLinkCard(supCorpNo));
                if (linkCard) {
                    dataOut.first();
                    while (dataOut.fetch()) {
                        dataOut.setValue("GoodUP_", Lang.as("未授权"));
                    }
                }

                // 渲染商品内容
                UIGroupBox uiProductBox = new UIGroupBox(jspPage.getContent());
                uiProductBox.setCssClass("salesStatusList");
                this.showProduct(jspPage, supCode, dataOut, uiProductBox, linkCard,
                        "salesStatusList" + this.getCorpNo(), "salesStatusList");

                // 消息框
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String escapeJsString(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || "/:.?=_-#~+,;@!*()".indexOf(ch) >= 0)
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

}
