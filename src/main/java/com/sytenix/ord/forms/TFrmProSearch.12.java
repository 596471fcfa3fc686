package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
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
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Mall product pages for a chosen supplier: coupon parts on phone, and the user's collected items
 * on PC and phone.
 */
@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {
    private static final Logger log = LoggerFactory.getLogger(TFrmProSearch.class);

    @Autowired
    private ImageConfig imageConfig;

    // 使用优惠券
    public IPage useCoupon_phone() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addCssFile("css/selectCoupon.css");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("优惠券使用"));
        this.setName(Lang.as("优惠券使用"));

        var ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);

        // 1.获取供应商厂商代码(优先选择链接值)
        var newSupCode = this.getRequest().getParameter("code");
        // A supplier code from the link is saved as the default first. MallConfig.getSupCode below
        // then picks it up, so the link value wins.
        if (null != newSupCode && !"".equals(newSupCode))
            ts.saveEasyDefaultBook(newSupCode);

        // 2.获取浏览器查询条码
        var supCode = MallConfig.getSupCode(this);
        // Falls back to the stored default supplier when no code was found.
        if (supCode == null || "".equals(supCode))
            supCode = ts.getAndSetDefaultBook(); // 获取默认供应商设置

        try {
            // 3.获取查询的商品内容
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmProSearch.useCoupon")) {
                // Stores the resolved supplier code in this user's form buffer for the coupon
                // page.
                buff.setValue("supCode", supCode);
                var couponCode = jspPage.getValue(buff, "couponCode");
                var supCorpNo = getSupCorpNo(supCode);// 获取供应商企业编号

                // 表单部分
                UIGroupBox uiSearch = new UIGroupBox(jspPage.getContent());
                uiSearch.setCssClass("shopSearchBox");

                UIForm form1 = new UIForm(uiSearch);
                form1.setAction("TFrmProSearch.useCoupon");
                form1.setId("dropLoadForm");
                form1.addHidden("couponCode", couponCode);

                // 4.判断是否登陆到远程服务器
                var shop = Application.getBean(this, ShoppingImpl.class);
                // Must run before shop.read. The TB number sent to the remote download below comes
                // from this read.
                this.updateShop(jspPage, shop, supCode);
                var record = shop.read(TBType.DE);

                // 5.获取顾客类别
                var config = new RemoteToken(this, supCorpNo);
                ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", record.getTbNo()));
                // On failure, isFail hands the message to the page and the page is returned
                // without products.
                if (svr1.isFail(jspPage::setMessage))
                    return jspPage;
                // The customer type from the downloaded order head selects the price category in
                // the supplier part list.
                int cusType = svr1.dataOut().head().getInt("CusType_");

                // 6.获取优惠券信息
                ServiceSign svr2 = TradeServices.SvrCoupon.getMyCoupon.callRemote(config, DataRow.of("Code_", couponCode, "VineCorp_", getCorpNo()));
                DataSet dataCoupon = svr2.dataOut();
                // No coupon row for this code and corporation means the coupon cannot be used, and
                // nothing further is rendered.
                if (dataCoupon.eof()) {
                    jspPage.setMessage(Lang.as("您无法使用此优惠券！"));
                    return jspPage;
                }
                // Config_ holds JSON rows describing the coupon's parts, each with PartCode_ and
                // IsFree_.
                String configStr = dataCoupon.getString("Config_");
                DataSet data = new DataSet().setJson(configStr);

                DataSet freeData = new DataSet();
                // Only the config rows whose IsFree_ is false are kept. Their part codes become
                // the search text for the supplier part list.
                while (data.fetch()) {
                    if (!data.getBoolean("IsFree_")) {
                        freeData.append();
                        freeData.copyRecord(data.current());
                    }
                }
                // Builds a bracketed, comma-separated list of part codes, e.g. rows P01, P02 and
                // P03 give "[P01,P02,P03]" and a single row P01 gives "[P01]". With no rows the
                // text stays empty.
                StringBuilder searchText = new StringBuilder();
                while (freeData.fetch()) {
                    if (freeData.recNo() == 1)
                        searchText.append("[");
                    searchText.append(freeData.getString("PartCode_"));
                    if (freeData.recNo() == freeData.size())
                        searchText.append("]");
                    else
                        searchText.append(",");
                }
                // 7.获取供应商商品信息
                ServiceSign svr3 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                        DataRow.of("SupCode_", supCode, "CusType_", cusType, "SearchText_", searchText.toString()));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                var dataOut = svr3.dataOut();

                // 8.判断商品单价授权显示
                var linkCard = "".equals(getLinkCard(supCorpNo));
                if (linkCard) {
                    // Positions the cursor at the start so the loop below walks the whole result.
                    dataOut.first();
                    while (dataOut.fetch()) {
                        dataOut.setValue("GoodUP_", Lang.as("未授权"));
                    }
                }
                // 9.显示优惠券信息
                UIGroupBox uiScroll = new UIGroupBox(jspPage.getContent());
                uiScroll.setCssClass("salesStatusList");
                UIDiv conpon = new UIDiv(uiScroll);
                conpon.setCssClass("conponNotice");
                UISpan span = new UISpan(conpon);
                span.setText(Lang.as("限时优惠：") + dataCoupon.getString("Subject_"));
                // 10.显示商品信息
                this.showProduct(jspPage, supCode, dataOut, uiScroll, linkCard, "useCoupon" + this.getCorpNo(),
                        "useCoupon");
            }
        } catch (Exception e) {
            // Any failure is shown on the page and logged, and the partly built page is still
            // returned.
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    // 我的收藏
    public IPage myCollect() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线订货"));
        header.setPageTitle(Lang.as("我的收藏"));

        try {
            // 获取缓存
            try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProSearch")) {
                var ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
                var supCode = MallConfig.getSupCode(this);
                if (supCode == null || "".equals(supCode))
                    supCode = ts.getAndSetDefaultBook(); // 获取默认供应商设置
                String supCorpNo = getSupCorpNo(supCode);// 获取供应商企业编号
                RemoteToken config = new RemoteToken(this, supCorpNo);
                ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);

                var searchTitle = new UIProSearchTitle(jspPage.getContent());
                searchTitle.setAction("TFrmProSearch.mallIndex");
                searchTitle.setFormId("form2");

                var shop = Application.getBean(this, ShoppingImpl.class);
                this.updateShop(jspPage, shop, supCode);
                var tbNo = shop.read(TBType.DE).getTbNo();
                DataSet partClassList = svr.dataOut();
                while (partClassList.fetch()) {
                    // Only the first five classes returned become hot-search entries.
                    if (partClassList.recNo() <= 5)
                        searchTitle.addHot(partClassList.getString("Class1_"));
                }

                // A literal "null" text in the request is treated like a missing parameter. Either
                // way class1 ends up empty, which means all classes.
                String class1 = "null".equals(this.getRequest().getParameter("class1")) ? ""
                        : this.getRequest().getParameter("class1");
                if (class1 == null)
                    class1 = "";

                UIGroupBox shopContent = new UIGroupBox(jspPage.getContent());
                shopContent.setId("shopContent");
                {
                    // 大类导航
                    UIGroupBox uiGroupBox = new UIGroupBox(shopContent);
                    uiGroupBox.setCssClass("classification_block");
                    // 单个
                    {
                        UIGroupBox uiGroupBox2 = new UIGroupBox(uiGroupBox);
                        uiGroupBox2.setCssClass("classification_nav");

                        var span = new UISpan(uiGroupBox2);// 全部大类
                        span.setText(Lang.as("全部大类"));
                        span.setOnclick("class1Send(this)");
                        if ("".equals(class1))
                            span.setCssClass("active");
                    }
                    // 滚动
                    {
                        UIGroupBox uiGroup = new UIGroupBox(uiGroupBox);
                        uiGroup.setCssClass("classification_content");
                        // 内容
                        {
                            var uiSpanBox2 = new UIGroupBox(uiGroup);
                            // The hot-class loop above has already fetched to the end of this
                            // DataSet. Without rewinding, this loop would render no class spans.
                            partClassList.first();
                            while (partClassList.fetch()) {
                                UISpan span = new UISpan(uiSpanBox2);
                                span.setText(partClassList.getString("Class1_"));
                                span.setOnclick("class1Send(this)");
                                if (class1.equals(partClassList.getString("Class1_")))
                                    span.setCssClass("active");
                            }
                        }
                    }
                }

                // 3.获取顾客类别
                ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail(jspPage::setMessage)) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                int cusType = svr1.dataOut().head().getInt("CusType_");

                DataRow headIn = new DataRow();
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("CusType_", cusType);
                // Classify_ 1 searches by major class, and IsCollect_ limits the list to the
                // user's collected items.
                headIn.setValue("Classify_", 1);// 大类搜索
                headIn.setValue("IsCollect_", true);
                var submit = this.getRequest().getParameter("submit");
                // The class filter is sent only when the request carries a submit parameter.
                // Without it the favourites list is not narrowed by class1.
                if (submit != null)
                    headIn.setValue("Class1_", class1);
                ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }

                var dataOut = svr2.dataOut();
                // 判断商品单价授权显示
                if ("".equals(getLinkCard(supCode))) {
                    dataOut.first();
                    while (dataOut.fetch())
                        dataOut.setValue("GoodUP_", Lang.as("未授权"));
                }

                // An empty result shows the empty-shopping image and the "no data" text instead of
                // a product box.
                if (dataOut.size() > 0) {
                    UIGroupBox uiScroll = new UIGroupBox(jspPage.getContent());
                    uiScroll.setCssClass("commodityItemBox");
                    this.showNewProduct_collect(jspPage, supCode, dataOut, uiScroll, true);
                } else {
                    UIGroupBox nullBox = new UIGroupBox(jspPage.getContent());
                    nullBox.setCssClass("no-content");
                    new UIImage(nullBox).setSrc(imageConfig.shopping_Empty());
                    new UISpan(nullBox).setText(Lang.as("暂无数据"));
                }
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    // 我的收藏-式
    public IPage myCollect_phone() {
        final UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmProSearch-phone-1.css");
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addCssFile("css/TFrmProSearch_order.css");// 订货app相关样式
        jspPage.addScriptFile("js/commodityClassification-4.js");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        // These scripts run pageInit and hidePhoneBar when the phone page loads.
        jspPage.addScriptCode(html -> {
            html.print("pageInit();");
            html.println("hidePhoneBar();");
        });

        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("我的收藏"));
        this.setName(Lang.as("我的收藏"));

        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);

        // 1.获取供应商厂商代码(优先选择链接值)
        var newSupCode = this.getRequest().getParameter("code");
        try {
            // A rejected link code aborts the page with the validation message.
            if (Utils.isNotEmpty(newSupCode))
                ts.saveEasyDefaultBook(newSupCode);
        } catch (DataValidateException e) {
            return jspPage.setMessage(e.getMessage());
        }

        // 2.获取浏览器查询条码
        var supCode = MallConfig.getSupCode(this);
        try {
            // No code from the browser means the saved default book is used. getVineCorp is called
            // with it inside the same DataValidateException guard.
            if (Utils.isEmpty(supCode)) {
                supCode = ts.getEasyDefaultBook(); // 获取默认供应商设置
                ts.getVineCorp(supCode); // 获取供应商企业编号
            }
        } catch (DataValidateException e) {
            return jspPage.setMessage(e.getMessage());
        }

        try {

            try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.myCollect")) {
                // 获取缓存表单数据
                String class1 = jspPage.getValue(buff, "class1");
                // A cached value equal to the translated "all classes" label is treated as no
                // filter. The comparison therefore relies on the same Lang.as text used for the
                // label below.
                if (class1 == null || Lang.as("全部大类").equals(class1))
                    class1 = "";

                // 获取供应商企业编号
                String supCorpNo = getSupCorpNo(supCode);
                RemoteToken config = new RemoteToken(this, supCorpNo);
                // 获取商品大类
                ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);
                // 获取大类分类明细
                DataSet ds = svr.dataOut();
                DataSet partClass = new DataSet();
                // The classes are appended into their own DataSet. The first()/fetch passes below
                // then move the cursor on partClass, not on the service output.
                partClass.appendDataSet(ds);
                {
                    UIGroupBox uiBox = new UIGroupBox(jspPage.getContent());
                    uiBox.setCssClass("classifyBox");
                    {
                        // 主要大类分类
                        UIGroupBox uiGroupBox2 = new UIGroupBox(uiBox);
                        uiGroupBox2.setCssClass("classifyNav");
                        UISpan span = new UISpan(uiGroupBox2);// 全部大类
                        span.setText(Lang.as("全部大类"));
                        // Selecting all classes reloads with an empty class1 and submit=true.
                        span.setOnclick("javascript:location.href=\"TFrmProSearch.myCollect?class1=&submit=true\"");
                        if ("".equals(class1))
                            span.setCssClass("active");

                        partClass.first();
                        while (partClass.fetch()) {
                            UISpan span11 = new UISpan(uiGroupBox2);
                            span11.setText(partClass.getString("Class1_"));
                            span11.setOnclick(String.format(
                                    "javascript:location.href=\"TFrmProSearch.myCollect?class1=%s&submit=true\"",
                                    partClass.getString("Class1_")));
                            if (class1.equals(partClass.getString("Class1_")))
                                span11.setCssClass("active");
                        }
                        // 全部搜索
                        partClass.first();
                        // The expand toggle appears only with more than four classes. If the
                        // selected class is the fourth or a later row, the list starts expanded,
                        // e.g. with 6 classes and the 5th selected.
                        if (partClass.size() > 4) {
                            UISpan span3 = new UISpan(uiGroupBox2);
                            span3.setText(Lang.as("展开全部 ↓"));
                            span3.setOnclick("itemMore(this)");
                            span3.setCssClass("itemMore");
                            while (partClass.fetch()) {
                                if (class1.equals(partClass.getString("Class1_")) && partClass.recNo() > 3) {
                                    span3.setText(Lang.as("收起 ↑"));
                                    span3.setCssClass("itemMore more");
                                    uiGroupBox2.setCssClass("classifyNav itemBoxMore");
                                }
                            }
                        }
                    }
                }
                // 3.判断是否登陆到远程服务器
                var shop = Application.getBean(this, ShoppingImpl.class);
                updateShop(jspPage, shop, supCode);
                var record = shop.read(TBType.DE);

                // 4.获取顾客类别
                var tbNo = record.getTbNo();
                ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail(jspPage::setMessage))
                    return jspPage;
                int cusType = svr1.dataOut().head().getInt("CusType_");

                DataRow headIn = new DataRow();
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("CusType_", cusType);
                headIn.setValue("Classify_", 1);// 大类搜索
                headIn.setValue("IsCollect_", true);// 仅显示收藏品
                var submit = this.getRequest().getParameter("submit");
                // An empty class1 means all classes, so Class1_ is left unset even on submit. This
                // matches the "全部大类" link, which submits class1 empty.
                if (submit != null && !"".equals(class1))
                    headIn.setValue("Class1_", class1);
                ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }

                DataSet dataOut = svr2.dataOut();
                if ("".equals(getLinkCard(supCode))) {

                    dataOut.first();
                    while (dataOut.fetch())
                        dataOut.setValue("GoodUP_", Lang.as("未授权"));

                }

                UIGroupBox uiScroll = new UIGroupBox(jspPage.getContent());
                uiScroll.setCssClass("scrollArea salesStatusList");
                // The scroll box is added even when empty; the no-content box is appended after
                // it.
                if (dataOut.size() > 0) {
                    this.showNewProduct_collect_phone(jspPage, supCode, dataOut, uiScroll);
                } else {
                    UIGroupBox noContent = new UIGroupBox(jspPage.getContent());
                    noContent.setCssClass("no-content");
                    new UIImage(noContent).setSrc(imageConfig.shopping_Empty());
                    new UISpan(noContent).setText(Lang.as("暂无数据"));
                }
            }

        } catch (SupNotFindException | DataValidateException e) {
            return jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }
}
