package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.phone.Block117;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.cus.services.SupPartInfoAgent;
import com.sytenix.ord.forms.ui.BlockSelector;
import com.sytenix.ord.forms.ui.UIProSearchTitle;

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
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;

/*
 * 采购商-处理供应商页面-商品类别搜索-商品列表
 */
@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {

    /**
     * Prototype scope gives each bean lookup its own form instance.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmProSearch.class);
    @Autowired
    private ImageConfig imageConfig;// 图片服务配置
    @Autowired
    private SupPartInfoAgent supPartInfoAgent;

    /*
     * 商品列表
     * 从供应商那获取商品列表
     */
    public IPage commoditySearch() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/commodityClassification-4.js");
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货"));
        // 修改店铺
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        // A code parameter saves the new default supplier before getSupCode runs, so the switch
        // takes effect on this same request.
        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !"".equals(newSupCode)) {
            ts.saveEasyDefaultBook(newSupCode);
        }
        String supCode = MallConfig.getSupCode(this);
        // If no supplier code is configured, fall back to the default book.
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),
                 "TFrmProSearch"})) { // 前端记录查询条件
            // The supplier code is posted to the per-user TFrmProSearch buffer.
            buff.setValue("supCode", supCode);
            buff.post();

            jspPage.addScriptCode((html) -> {
                html.print("pageInit_new();");
                html.println("setTimeout(function(){");
                html.println("  $('#rightSide').hide();");
                html.println("    $('.titel_top img').css('margin-left','6em');");
                html.println("    $('.logo_box').css('width','23.2em');");
                html.println("},200);");
            });
            String searchText = jspPage.getValue(buff, "searchBox");
            String brand = jspPage.getValue(buff, "brand"); // 品牌
            String class1 = jspPage.getValue(buff, "class1");// 大类
            String class2 = jspPage.getValue(buff, "class2");// 中类

            String supCorpNo = getSupCorpNo(supCode);

            header.addRightMenu("TFrmProSearch.mallIndex",
                    String.format("<img src='%s' />%s", imageConfig.icon_shopIndex(), Lang.as("商城首页")));
            header.addRightMenu("TFrmProSearch",
                    String.format("<img src='%s' />%s", imageConfig.icon_switch_gray(), Lang.as("切换供应商")));

            // 加载搜索框
            UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
            searchTitle.setAction("TFrmProSearch.commoditySearch");
            searchTitle.setFormId("dropLoadForm");

            searchTitle.addHiddenInput("brand", brand);
            searchTitle.addHiddenInput("class1", class1);
            searchTitle.addHiddenInput("class2", class2);

            // 获取供应商共享的品牌
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // The RemoteToken targets the supplier's corp, and our corp number goes in as
            // CusCorpNo_, so only brands shared with this customer come back. A failure here stops
            // the page with the service message.
            ServiceSign svrBrand = ScmServices.TAppSCMBrand.getShareBrand.callRemote(config,
                    DataRow.of("CusCorpNo_", getCorpNo()));
            if (svrBrand.isFail()) {
                jspPage.setMessage(svrBrand.message());
                return jspPage;
            }
            DataSet brandList = svrBrand.dataOut();

            ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);
            DataSet ds = svr.dataOut();

            DataSet partClass = new DataSet();
            partClass.appendDataSet(ds);
            partClass.first();
            // 查询大类下的子类
            while (partClass.fetch()) {
                // Only the first five major classes returned by the supplier become hot tags in
                // the search box.
                if(partClass.recNo() <= 5) {
                    searchTitle.addHot(partClass.getString("Class1_"));
                }
                String c1 = partClass.getString("Class1_");
                DataSet dsClass2 = getClass2List(supCorpNo, c1, brandList);
                DataSet classList2 = new DataSet();
                while (dsClass2.fetch()) {
                    String c2 = dsClass2.getString("Class2_");
                    // “(空)”时跳过
                    if (!("(空)".equals(c2)) && !("".equals(c2))) {
                        // Children is rewritten on the current major-class row after each accepted
                        // sub-class, so it holds the full de-duplicated list once the loop ends. A
                        // major class whose sub-classes are all "(空)" or empty never gets
                        // Children, and no 中类 line is shown for it.
                        if (!classList2.locate("Class2_", c2)) {
                            // 将所有的子类进行分组，保存到子类类别中
                            classList2.append().setValue("Class2_", c2);// 子类
                        }
                        // 将子类保存到大类的“Children”属性中
                        partClass.setValue("Children", classList2.json());
                    }
                }
            }

            UIGroupBox content = new UIGroupBox(jspPage.getContent());
            content.setId("content");

            // 已选的相关条件
            BlockSelector blockSelector = new BlockSelector(content);
            BlockSelector.SelectorLine selectorCondition = blockSelector.getSelectorCondition();
            if (!Utils.isEmpty(brand)) {
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                url.putParam("brand", "");
                selectorCondition.addItemUrl(Lang.as("品牌：") + brand, url.getUrl());
            }

            if (!Utils.isEmpty(class1)) {
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                // Removing the major class also removes the sub-class, because a sub-class only
                // has meaning under its major class.
                url.putParam("class1", "");
                url.putParam("class2", "");
                selectorCondition.addItemUrl(Lang.as("大类：") + class1, url.getUrl());
            }

            if (!Utils.isEmpty(class2)) {
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                url.putParam("class2", "");
                selectorCondition.addItemUrl(Lang.as("中类：") + class2, url.getUrl());
            }

            if (selectorCondition.getItems().size() > 0) {
                // "清除条件" drops brand and both classes but keeps the search text. It is added only
                // when at least one condition was shown above.
                UrlRecord url = getUrlRecord("", "", "", searchText);
                selectorCondition.addItemUrl(Lang.as("清除条件"), url.getUrl(), "clear");
            }

            // 品牌
            BlockSelector.SelectorLine brandSelect = blockSelector.addSelectorLine(Lang.as("品牌"));
            brandList.first();
            while (brandList.fetch()) {
                String brand_ = brandList.getString("Brand_");
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                url.putParam("brand", brand_);
                UISpan span = brandSelect.addItemUrl(brand_, url.getUrl());
                if (!Utils.isEmpty(brand) && brand.equals(brand_))
                    span.setCssClass("select");
            }

            // 加载大类列表信息
            String class2List_ = "";
            BlockSelector.SelectorLine class1Select = blockSelector.addSelectorLine(Lang.as("大类"));
            partClass.first();
            while (partClass.fetch()) {
                String class1_ = partClass.getString("Class1_");
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                url.putParam("class1", class1_);
                // Picking a different major class resets the sub-class, so the old sub-class
                // cannot survive under a new parent.
                url.putParam("class2", "");
                UISpan span = class1Select.addItemUrl(class1_, url.getUrl());
                if (!Utils.isEmpty(class1) && class1.equals(class1_)) {
                    // 选中类型
                    span.setCssClass("select");
                    class2List_ = partClass.getString("Children");
                }
            }
            // 加载中类列表信息
            DataSet dataClass2_ = new DataSet();
            // class2List_ is set only for the selected major class. When nothing is selected, or
            // the class has no Children, the DataSet stays empty and the 中类 line is skipped.
            if (!Utils.isEmpty(class2List_))
                dataClass2_.setJson(class2List_);
            if (!dataClass2_.eof()) {
                BlockSelector.SelectorLine class2Select = blockSelector.addSelectorLine(Lang.as("中类"));
                dataClass2_.first();
                while (dataClass2_.fetch()) {
                    String class2_ = dataClass2_.getString("Class2_");
                    UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                    url.putParam("class2", class2_);
                    UISpan span = class2Select.addItemUrl(class2_, url.getUrl());
                    if (!Utils.isEmpty(class2) && class2.equals(class2_))
                        span.setCssClass("select");
                }
            }

            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            // updateShop must run before shop.read, because the DE order read next is the one
            // whose customer type prices the list.
            updateShop(jspPage, shop, supCode);

            ShoppingRecord item = shop.read(TBType.DE);
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, new String[]{
                    getUserCode(), "TFrmTranDE.modify"})) {
                buff1.setValue("tbNo", item.getTbNo());
            }

            // 从服务端查询单据，获取客户类型
            String tbNo = item.getTbNo();
            ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo));

            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            // CusType_ comes from the head of the current DE order on the supplier side and is
            // passed to getSupPartList.
            int cusType = svr1.dataOut().head().getInt("CusType_");
            // 获取所有产品
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("CusType_", cusType); // 传入的客户类型
            headIn.setValue("Classify_", 1);
            // 搜索内容为空时按全部查询
            if("".equals(searchText)) {
                searchText = "*";
            }
            String submit = getRequest().getParameter("submit");
            // Filters are sent only when the request carries submit. Without it the list is
            // unfiltered, even though brand and class values still fill the hidden inputs. Every
            // selector link built by getUrlRecord carries submit=search, so clicking one applies
            // the filters.
            if(submit != null) {
                // 商品名称，品牌，大类，中类
                headIn.setValue("SearchText_", searchText);
                if(!"".equals(brand)) {
                    headIn.setValue("Brand_", brand);
                }
                if(!"".equals(class1)) {
                    headIn.setValue("Class1_", class1);
                }
                if(!"".equals(class2)) {
                    headIn.setValue("Class2_", class2);
                }
            }
            
            ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();
            DataRow record1 = dataOut.head();
            jspPage.setMessage(record1.getString("message"));
            
            // linkCard is true when getLinkCard returns an empty string. In that case every row's
            // GoodUP_ price is overwritten with the 未授权 text before rendering, and the same flag
            // is passed to showProduct_pc.
            boolean linkCard = "".equals(getLinkCard(supCorpNo));
            if (linkCard) { 
                // 未关联供应商，无法查看价格信息
                dataOut.first();
                while (dataOut.fetch()) {
                    dataOut.setValue("GoodUP_", Lang.as("未授权"));
                }
            }

            UIGroupBox groupBox = new UIGroupBox(content);
            groupBox.setCssClass("scrollArea");
            // 将数据集 展示到网页上
            showProduct_pc(jspPage, supCode, dataOut, groupBox, linkCard);
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    /**
     * Every link repeats all four conditions plus submit=search. Callers then override the one
     * parameter they change, so the other selections carry over.
     */
    private static UrlRecord getUrlRecord(String brand, String class1, String class2, String searchText) {
        // 准备跳转的URL
        UrlRecord url = new UrlRecord();
        url.putParam("brand", brand);
        url.putParam("class1", class1);
        url.putParam("class2", class2);
        url.putParam("searchBox", searchText);
        url.putParam("submit", "search");
        return url;
    }

    /*
     * 更多商品 用于展示首页的更多数据
     */
    public IPage moreGoods() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/commodityClassification-4.js");
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货"));
        // 修改店铺
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !"".equals(newSupCode)) {
            ts.saveEasyDefaultBook(newSupCode);
        }
        String supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),
                 "TFrmProSearch"})) { // 前端记录查询条件
            buff.setValue("supCode", supCode);
            buff.post();

            jspPage.addScriptCode((html) -> {
                html.print("pageInit();");
            });
            String salesStatus = getRequest().getParameter("salesStatus");
            String searchText = jspPage.getValue(buff, "searchBox");
            String supCorpNo = getSupCorpNo(supCode);
            String submit = getRequest().getParameter("submit");
            // A search submitted from this page puts the text under searchBox in the TFrmProSearch
            // buffer. It then redirects to commoditySearch with submit=true, so the keyword search
            // runs there instead of here.
            if (submit != null && !"".equals(submit)) {
                buff.setValue("searchBox", searchText);
                return new RedirectPage(this, String.format("TFrmProSearch.commoditySearch?code=%s&submit=true", supCode));
            }
            header.addRightMenu("TFrmProSearch.mallIndex",
                    String.format("<img src='%s' />%s", imageConfig.icon_shopIndex(), Lang.as("商城首页")));
            header.addRightMenu("TFrmProSearch",
                    String.format("<img src='%s' />%s", imageConfig.icon_switch_gray(), Lang.as("切换供应商")));

            // 加载搜索框
            UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
            searchTitle.setAction("TFrmProSearch.moreGoods");
            searchTitle.addHiddenInput("salesStatus", salesStatus);
            searchTitle.setFormId("dropLoadForm");
            searchTitle.setSearchValue(searchText);

            // 状态图标
            UIGroupBox uiStatus = new UIGroupBox(jspPage.getContent());
            uiStatus.setCssClass("salesStatus");
            Block117 block117 = new Block117(uiStatus);
            for (String item : supPartInfoAgent.items().keySet()) {
                // Status "-2" never gets an icon.
                if ("-2".equals(item)) {
                    continue;
                }
                // The icon matching the current salesStatus is marked active. Each icon reloads
                // this page with its own status.
                if (item.equals(salesStatus)) {
                    block117.addUrl(supPartInfoAgent.items().get(item), String.format("window.location.href = \"TFrmProSearch.moreGoods?salesStatus=%s\"", item)).setCssClass("active");
                } else {
                    block117.addUrl(supPartInfoAgent.items().get(item), String.format("window.location.href = \"TFrmProSearch.moreGoods?salesStatus=%s\"", item));
                }
            }
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);

            updateShop(jspPage, shop, supCode);
            ShoppingRecord item = shop.read(TBType.DE);
            // 从服务端查询单据，获取客户类型
            RemoteToken config = new RemoteToken(this, supCorpNo);

            String tbNo = item.getTbNo();
            ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo));

            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            int cusType = svr1.dataOut().head().getInt("CusType_");
            // 获取所有产品
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("CusType_", cusType); // 传入的客户类型
            headIn.setValue("Classify_", 1);

            // 不同的状态不同处理
            if ("99".equals(salesStatus)) {
                headIn.setValue("sales_", 1);
            } else if ("98".equals(salesStatus)) {
                // 推荐商品
                headIn.setValue("PartViewTop_", true);
            } else {
                headIn.setValue("SalesStatus_", salesStatus);
            }
            ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();
            DataRow record1 = dataOut.head();
            jspPage.setMessage(record1.getString("message"));
            
            boolean linkCard = "".equals(getLinkCard(supCorpNo));
            if (linkCard) { 
                // 未关联供应商，无法查看价格信息
                dataOut.first();
                while (dataOut.fetch()) {
                    dataOut.setValue("GoodUP_", Lang.as("未授权"));
                }
            }

            UIGroupBox uiSroll = new UIGroupBox(jspPage.getContent());
            uiSroll.setCssClass("scrollArea");
            // 将数据集 展示到网页上
            showProduct_pc(jspPage, supCode, dataOut, uiSroll, linkCard);
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }
}
