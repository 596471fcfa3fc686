/*
 * Renders a customer's coupons fetched from the current supplier's coupon service and lets the
 * customer apply one, or a gift coupon's free items, to an order. execute (desktop, with a status
 * search form) and execute_phone (status tabs) list coupons through getMyCoupon. selectCoupon
 * lists the coupons usable on an order. The radio choice posts to confirmCoupon, which applies it
 * or writes an error into the shared "TFrmTranDE.modify" buffer and redirects back. For gift
 * coupons, selectFreePart shows the eligible products, and confirmFreePart sends the picked items
 * and quantities back as a single result message.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pur.forms.FirstSupBookImpl;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

/**
 * 我的优惠券
 */
@LastModified(name = "张三", date = "2023-09-12")
@Webform(module = "my", name = "我的优惠券", group = MenuGroupEnum.日常操作)
@Permission("users")
@Component
@Scope("prototype")
public class FrmMyCoupon extends CustomForm {

    /**
     * Injected image configuration; only its CouponUse and NoCoupon icon sources are read, for the
     * "use now" link and the empty-list placeholder.
     */
    @Autowired
    private ImageConfig imageConfig;// 读取系列图片配置表：用于显示页面中所用到的图标

    /**
     * Desktop coupon list: builds a status filter form, resolves the supplier, asks that
     * supplier's coupon service for this corp's coupons in the chosen status, then draws one card
     * per returned row.
     */
    @Override
    public IPage execute() throws Exception {
        // Every exit, including the service-failure return, hands back this same page, so header,
        // help text and CSS are set before any remote call.
        UICustomPage jspPage = new UICustomPage(this);
        // 标题设置
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("我的优惠券"));

        // 插入说明文字
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询我的优惠券"));

        // 引入组件的css文件
        jspPage.addCssFile("css/selectCoupon.css");

        // 切换供应商
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMyCoupon");) {
            // 根据配置生成受控表单
            VuiForm search = new VuiForm(jspPage.getContent());
            // strict(false) on a fresh DataRow keeps the form from rejecting fields it has no
            // definition for; the buffer lets entered values persist per user under the key
            // "FrmMyCoupon".
            search.buffer(buff).action("FrmMyCoupon").dataRow(new DataRow()).strict(false);

            // Unlike the other actions, which read supCode from the "TFrmTranDE.SupCode" buffer,
            // this page takes it from the mall configuration and falls back to the default book
            // when that is null or empty.
            String supCode = MallConfig.getSupCode(this);
            // 当前没有供应商时取默认供应商
            if (supCode == null || "".equals(supCode)) {
                // getAndSetDefaultBook both returns a supplier code and records it as the default,
                // so later visits find a non-empty code in the mall configuration.
                FirstSupBookImpl ts = Application.getBean(this, FirstSupBookImpl.class);
                supCode = ts.getAndSetDefaultBook();
            }
            // The supplier's corp number decides which remote corp the RemoteToken below talks to;
            // a missing supplier surfaces as the exception declared on getSupCorpNo.
            String supCorpNo = getSupCorpNo(supCode);
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            // Looks up the supplier's short name in a batch cache of supplier entities, keyed by
            // supCode, for the read-only display field.
            String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);

            MySupCorpInfo my = new MySupCorpInfo(this);
            my.open(supCode);

            // 使用状态，以下拉框形式展示
            SsrFormStyleDefault style = search.defaultStyle();
            // The template id derives from the class name plus "_execute_search", giving this form
            // its own stored layout config that loadConfig reads.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("使用状态"), "Status_").toMap("0", Lang.as("未使用"))
                            .toMap("1", Lang.as("已使用")).toMap("-2", Lang.as("已失效"))));

            //显示上游供应商
            search.dataRow().setValue("SupName", supName);
            // The name is written to both the row and the buffer so the read-only field keeps
            // showing it after readAll refills the row from the request.
            search.buffer().setValue("SupName", supName);
            search.addBlock(style.getString(Lang.as("上游供应商"), "SupName").readonly(true));
            // 初始化加载优惠券列表
            search.dataRow().setValue("Status_", "0");
            // Defaults are set before loadConfig and readAll, so the first visit shows unused
            // coupons ("0") while a submitted status overrides it.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // Status is one of "0" unused, "1" used, "-2" expired, per the dropdown map; it drives
            // both the remote query and which card details are drawn.
            String status = search.dataRow().getString("Status_");

            // 调取服务资料
            ServiceSign svr = TradeServices.SvrCoupon.getMyCoupon.callRemote(new RemoteToken(this, supCorpNo),
                    DataRow.of("VineCorp_", getCorpNo(), "Status_", status));
            // On failure only the service's message is shown and no coupon box is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 以下为页面ui部分
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            box2.setCssClass("couponBox");

            // Each row of dataOut is one coupon; fetch advances the cursor, so the loop draws
            // cards in the order the service returns them.
            DataSet dataOut = svr.dataOut();
            while (dataOut.fetch()) {
                UIDiv coupon = new UIDiv(box2);
                coupon.setCssClass("coupon");

                UIDiv couponType = new UIDiv(coupon);
                couponType.setCssClass("couponType");
                UISpan number = new UISpan(couponType);
                number.setCssClass("number");
                UISpan numberDescribe = new UISpan(couponType);
                numberDescribe.setCssClass("numberDescribe");

                UIDiv couponDescribe = new UIDiv(coupon);
                couponDescribe.setCssClass("couponDescribe");
                // Config_ holds a JSON dataset: its head carries Discount_, Amount_ (minimum
                // spend) or CouponAmount_, and its rows list products, each with an IsFree_ flag
                // marking gift items.
                String config = dataOut.getString("Config_");
                DataSet data = new DataSet().setJson(config);
                // 是否是赠品券
                boolean isFree = false;
                // A coupon counts as a gift coupon as soon as any config row has IsFree_ set; the
                // scan stops at the first such row.
                while (data.fetch()) {
                    if (data.getBoolean("IsFree_")) {
                        isFree = true;
                        break;
                    }
                }
                // The discount check runs first, so a config that has Discount_ is shown as a
                // discount coupon even when it also has gift rows.
                if (data.head().hasValue("Discount_")) {
                    // Discount_ is stored as a fraction and shown in tenths, e.g. 0.85 × 10 = 8.5,
                    // rendered as "8.5<i>折</i>" after "#.##" formatting.
                    double discount = data.head().getDouble("Discount_") * 10;
                    number.setText("%s<i>%s</i>", Utils.formatFloat("#.##", discount), Lang.as("折"));
                    numberDescribe.setText(Lang.as("折扣券"));
                } else if (isFree) {
                    number.setText("<i class='isFree freeType'>%s</i>", Lang.as("赠"));
                    numberDescribe.setText(Lang.as("满%s可用"),
                            Utils.formatFloat("#.##", data.head().getDouble("Amount_")));
                } else {
                    // Cash coupon: e.g. CouponAmount_ 20 and Amount_ 199 render as "￥20" with
                    // "满199可用" beneath.
                    number.setText("<i>￥</i>%s", Utils.formatFloat("#.##", data.head().getDouble("CouponAmount_")));
                    numberDescribe.setText(Lang.as("满%s可用"),
                            Utils.formatFloat("#.##", data.head().getDouble("Amount_")));
                }
                new UIDiv(couponDescribe).setText(dataOut.getString("Subject_")).setCssClass("subject");
                // Only unused coupons get the expiry line plus a "use now" link that passes the
                // coupon's Code_ to TFrmProSearch.useCoupon.
                if ("0".equals(status)) {
                    new UIDiv(couponDescribe)
                            .setText(dataOut.getFastDate("EndDate_").getDate() + Lang.as("到期")).setCssClass("endDate");
                    UIDiv use = new UIDiv(couponDescribe);
                    use.setCssClass("use");
                    new UIUrl(use).setText(Lang.as("立即使用"))
                            .setHref("TFrmProSearch.useCoupon?couponCode=" + dataOut.getString("Code_"));
                    new UIImage(use).setSrc(imageConfig.CouponUse());
                } else {
                    // Used coupons show expiry and use time; expired ones show expiry and an
                    // expired label; any other status value draws only the subject line.
                    if ("1".equals(status)) {
                        new UIDiv(couponDescribe)
                                .setText(dataOut.getFastDate("EndDate_").getDate() + Lang.as("到期"))
                                .setCssClass("endDate hasuse");
                        new UIDiv(couponDescribe)
                                .setText(Lang.as("使用时间：") + dataOut.getDatetime("UseDate_"))
                                .setCssClass("endDate hasuse");
                    } else if ("-2".equals(status)) {
                        new UIDiv(couponDescribe)
                                .setText(dataOut.getFastDate("EndDate_").getDate() + Lang.as("到期"))
                                .setCssClass("endDate expired");
                        new UIDiv(couponDescribe).setText(Lang.as("已失效")).setCssClass("endDate hasuse");
                    }
                }
            }
        }

        return jspPage;
    }

    /**
     * 手机端优惠券样式展示
     *
     * @return 页面信息
     * @throws DataValidateException 信息验证错误
     * @throws SupNotFindException   查询上游供应商失败
     */
    public IPage execute_phone() throws DataValidateException, SupNotFindException {
        // Phone version of execute: the status comes from a query parameter and is switched by
        // three tab links instead of a search form; the card rendering follows the same rules as
        // execute.
        UICustomPage jspPage = new UICustomPage(this);

        // 标题设置
        UIHeader header = jspPage.getHeader();
        jspPage.addCssFile("css/selectCoupon.css");
        header.setPageTitle(Lang.as("我的优惠券"));
        // A missing or empty status parameter falls back to "0", the unused list.
        String status = getRequest().getParameter("status");
        if ("".equals(status) || status == null) {
            status = "0";
        }

        // 页面收集部分
        UIGroupBox box = new UIGroupBox(jspPage.getContent());
        box.setCssClass("order_nav");
        UIUrl uiBottom1 = new UIUrl(box);
        uiBottom1.setText(Lang.as("未使用")).setHref("FrmMyCoupon?status=0");
        UIUrl uiBottom2 = new UIUrl(box);
        uiBottom2.setText(Lang.as("已使用")).setHref("FrmMyCoupon?status=1");
        UIUrl uiBottom3 = new UIUrl(box);
        uiBottom3.setText(Lang.as("已失效")).setHref("FrmMyCoupon?status=-2");
        // Any status other than "0" or "1", including unknown values, highlights the expired tab,
        // though the service is still queried with the raw value.
        if ("0".equals(status)) {
            uiBottom1.setCssClass("active");
        } else if ("1".equals(status)) {
            uiBottom2.setCssClass("active");
        } else {
            uiBottom3.setCssClass("active");
        }

        // 页面数据部分
        // 切换供应商
        String supCode = getSupCode(jspPage);
        // The supplier code here comes from the "TFrmTranDE.SupCode" buffer through getSupCode,
        // not from the mall configuration used by execute.
        String supCorpNo = getSupCorpNo(supCode);
        // 调取服务资料
        ServiceSign svr = TradeServices.SvrCoupon.getMyCoupon.callRemote(new RemoteToken(this, supCorpNo),
                DataRow.of("VineCorp_", getCorpNo(), "Status_", status));
        // A failed coupon query leaves only the tabs and the message on the page.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        // 以下为信息收集的页面ui部分
        UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
        DataSet dataOut = svr.dataOut();
        box2.setCssClass("coupons");
        // One card per coupon row, built with the same discount / gift / cash precedence and
        // status branches as execute.
        while (dataOut.fetch()) {
            UIDiv coupon = new UIDiv(box2);
            coupon.setCssClass("coupon");

            UIDiv couponType = new UIDiv(coupon);
            couponType.setCssClass("couponType");
            UISpan number = new UISpan(couponType);
            number.setCssClass("number");
            UISpan numberDescribe = new UISpan(couponType);
            numberDescribe.setCssClass("numberDescribe");

            UIDiv couponDescribe = new UIDiv(coupon);
            couponDescribe.setCssClass("couponDescribe");
            String config = dataOut.getString("Config_");
            DataSet data = new DataSet().setJson(config);
            // 是否是赠品券
            boolean isFree = false;
            while (data.fetch()) {
                if (data.getBoolean("IsFree_")) {
                    isFree = true;
                    break;
                }
            }
            // Discount wins over gift, and gift over cash, when picking what the left part of the
            // card shows.
            if (data.head().hasValue("Discount_")) {
                double discount = data.head().getDouble("Discount_") * 10;
                number.setText("%s<i>%s</i>", Utils.formatFloat("#.##", discount), Lang.as("折"));
                numberDescribe.setText(Lang.as("折扣券"));
            } else if (isFree) {
                number.setText("<i class='isFree freeType'>%s</i>", Lang.as("赠"));
                numberDescribe.setText(Lang.as("满%s可用"),
                        Utils.formatFloat("#.##", data.head().getDouble("Amount_")));
            } else {
                number.setText("<i>￥</i>%s", Utils.formatFloat("#.##", data.head().getDouble("CouponAmount_")));
                numberDescribe.setText(Lang.as("满%s可用"),
                        Utils.formatFloat("#.##", data.head().getDouble("Amount_")));
            }
            new UIDiv(couponDescribe).setText(dataOut.getString("Subject_")).setCssClass("subject");
            // The "use now" link and icon appear only on the unused tab.
            if ("0".equals(status)) {
                new UIDiv(couponDescribe).setText(dataOut.getFastDate("EndDate_").getDate() + Lang.as("到期"))
                        .setCssClass("endDate");
                UIDiv use = new UIDiv(couponDescribe);
                use.setCssClass("use");
                new UIUrl(use).setText(Lang.as("立即使用"))
                        .setHref("TFrmProSearch.useCoupon?couponCode=" + dataOut.getString("Code_"));
                new UIImage(use).setSrc(imageConfig.CouponUse());
            } else {
                if ("1".equals(status)) {
                    new UIDiv(couponDescribe)
                            .setText(dataOut.getFastDate("EndDate_").getDate() + Lang.as("到期"))
                            .setCssClass("endDate hasuse");
                    new UIDiv(couponDescribe)
                            .setText(Lang.as("使用时间：") + dataOut.getDatetime("UseDate_"))
                            .setCssClass("endDate hasuse");
                } else if ("-2".equals(status)) {
                    new UIDiv(couponDescribe)
                            .setText(dataOut.getFastDate("EndDate_").getDate() + Lang.as("到期"))
                            .setCssClass("endDate expired");
                    new UIDiv(couponDescribe).setText(Lang.as("已失效")).setCssClass("endDate hasuse");
                }
            }
        }

        return jspPage;

    }

    /**
     * Lists the coupons usable on the order being edited, as radio buttons in form "form2" posting
     * to confirmCoupon; it also shows any error message confirmCoupon left in the shared buffer.
     */
    public IPage selectCoupon() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addCssFile("css/selectCoupon.css");
        jspPage.addScriptFile("js/layer/layer.js");
        jspPage.addScriptFile("js/selectCoupon-pc.js");
        header.setPageTitle(Lang.as("选择优惠券"));

        // This buffer is shared with the order edit page and with confirmCoupon: it supplies tbNo
        // and cusCode, and carries the "msg" that confirmCoupon writes before redirecting here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // page_main comes from the selectCoupon-pc.js script added above, so that script must
            // stay loaded before this call runs on the client.
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
            });
            // The desktop-only branch adds breadcrumb menus through setHeader, help text, and a
            // transparent footer background.
            if (!this.getClient().isPhone()) {
                jspPage.addScriptCode(html -> {
                    html.println("$('section[role=\"footerButtons\"]').css('background-color','transparent');");
                });
                // 插入说明文字
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine(Lang.as("选择可使用的优惠券加入单据明细"));
                setHeader(tbNo, header);
            }

            // code, when present, is the coupon to pre-check, e.g. when returning from the gift
            // item picker.
            String cusCode = jspPage.getValue(buff, "cusCode");
            String code = getRequest().getParameter("code");

            // 切换供应商
            String supCode = getSupCode(jspPage);
            String supCorpNo = getSupCorpNo(supCode);

            // getCouponData returns the coupons this customer may apply to order tbNo, as judged
            // by the supplier's service.
            ServiceSign svrCoupon = TradeServices.SvrCoupon.getCouponData.callRemote(new RemoteToken(this, supCorpNo),
                    DataRow.of("CusCode_", cusCode, "TBNo_", tbNo));
            if (svrCoupon.isFail()) {
                jspPage.setMessage(svrCoupon.message());
                return jspPage;
            }
            // 以下为信息收集的页面ui部分
            UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
            UIForm form = new UIForm(box2);
            form.setAction("FrmMyCoupon.confirmCoupon");
            form.addHidden("tbNo", tbNo);
            form.addHidden("cusCode", cusCode);
            form.setId("form2");

            UIDiv couponBox = new UIDiv(form);
            // The couponBox class that lays cards out as a grid is applied only on desktop; phones
            // get a plain div.
            if (!this.getClient().isPhone()) {
                couponBox.setCssClass("couponBox");
            }
            DataSet dataSet = svrCoupon.dataOut();

            // With no usable coupon a placeholder image and text are shown and no confirm button
            // is added, so the form cannot be submitted.
            if (dataSet.eof()) {
                UIDiv noCoupon = new UIDiv(couponBox);
                noCoupon.setCssClass("noCoupon");
                new UIImage(noCoupon).setSrc(imageConfig.NoCoupon());
                new UISpan(noCoupon).setText(Lang.as("当前无可用优惠券"));
            } else {
                UIFooter footer = jspPage.getFooter();
                footer.addButton(Lang.as("确定"),
                        String.format("javascript:submitForm('%s','modify')", form.getId()));
            }
            // Each card is a label tied to its radio via the id "code"+Code_, so clicking anywhere
            // on the card selects that coupon.
            while (dataSet.fetch()) {
                UILabel coupon = new UILabel(couponBox);
                coupon.setCssClass("coupon");
                // The radio id must match this for value exactly; changing one prefix without the
                // other breaks card clicks.
                coupon.setFor("code" + dataSet.getString("Code_"));
                UIDiv couponType = new UIDiv(coupon);
                couponType.setCssClass("couponType");
                UISpan number = new UISpan(couponType);
                number.setCssClass("number");
                UISpan numberDescribe = new UISpan(couponType);
                numberDescribe.setCssClass("numberDescribe");

                UIDiv couponDescribe = new UIDiv(coupon);
                couponDescribe.setCssClass("couponDescribe");
                String config = dataSet.getString("Config_");
                DataSet data = new DataSet().setJson(config);
                boolean isFree = false;
                while (data.fetch()) {
                    if (data.getBoolean("IsFree_")) {
                        isFree = true;
                        break;
                    }
                }
                if (data.head().hasValue("Discount_")) {
                    double discount = data.head().getDouble("Discount_") * 10;
                    number.setText("%s<i>折</i>", Utils.formatFloat("#.##", discount));
                    numberDescribe.setText(Lang.as("折扣券"));
                } else if (isFree) {
                    number.setText("<i class='isFree freeType'>赠</i>");
                    numberDescribe.setText(Lang.as("满%s可用"),
                            Utils.formatFloat("#.##", data.head().getDouble("Amount_")));
                } else {
                    number.setText("<i>￥</i>%s",
                            Utils.formatFloat("#.##", data.head().getDouble("CouponAmount_")));
                    numberDescribe.setText(Lang.as("满%s可用"),
                            Utils.formatFloat("#.##", data.head().getDouble("Amount_")));
                }
                new UIDiv(couponDescribe).setText(dataSet.getString("Subject_")).setCssClass("subject");
                new UIDiv(couponDescribe).setText(dataSet.getFastDate("EndDate_").getDate() + Lang.as("到期"))
                        .setCssClass("endDate");
                // All radios share the name "code", which is the parameter confirmCoupon reads to
                // learn the chosen coupon.
                UIInput radio = new UIInput(coupon);
                radio.setInputType("radio");
                radio.setName("code").setValue(dataSet.getString("Code_"))
                        .setId("code" + dataSet.getString("Code_"));
                // Pre-checking happens only when a code was passed; otherwise no coupon starts
                // selected.
                if (!Utils.isEmpty(code))
                    radio.setChecked(code.equals(dataSet.getString("Code_")));
                // If the pre-selected coupon is a gift coupon, the footer button is rewired to
                // call showFreePart with the coupon, order and customer, each escaped by jsArg.
                if (isFree) {
                    if (!Utils.isEmpty(code) && code.equals(dataSet.getString("Code_"))) {
                        jspPage.addScriptCode(html -> {
                            html.print(
                                    "$('section[role=\"footerButtons\"]').find('a').attr('href',\"javascript:showFreePart('%s','%s','%s')\")",
                                    jsArg(code), jsArg(tbNo), jsArg(cusCode));
                        });
                    }
                }
            }
            // Shows and then clears the message confirmCoupon stored, so it appears once; an empty
            // string means there is none.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 将参数转义为可嵌套于两层 JavaScript 字符串中的文本
     */
    private static String jsArg(String value) {
        // Null becomes an empty string, so the generated script receives '' rather than the text
        // "null".
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_')
                sb.append(ch);
            else
                sb.append(String.format("\\\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Adds breadcrumb links back to the originating document, chosen by the order type encoded in
     * the first characters of its number.
     */
    private void setHeader(String tbNo, UIHeader header) {
        // Takes a two-character prefix from the order number; e.g. a number starting with "DE"
        // maps to TBType.DE, and types other than DE and OD add no breadcrumbs.
        String tb = Utils.copy(tbNo, 1, 2);
        switch (TBType.of(tb)) {
        case DE:
            header.addLeftMenu("TFrmTranDE", Lang.as("在线采购单"));
            header.addLeftMenu("TFrmTranDE.modify", Lang.as("修改"));
            break;
        case OD:
            header.addLeftMenu("TFrmTranOD", Lang.as("销售订单"));
            header.addLeftMenu("TFrmTranOD.modify", Lang.as("修改"));
            break;
        default:
            break;
        }
    }

    /**
     * Gift item picker for a gift coupon: it works out how many gifts, or how much gift value, the
     * order earns. It then lists the supplier's products matching the coupon's gift rows with
     * checkboxes and quantities, submitted through confirmFreePart.
     */
    public IPage selectFreePart() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        if (this.getClient().isPhone()) {
            // 引用本机css
            jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        }
        jspPage.addCssFile("css/selectCoupon.css");
        jspPage.addScriptFile("js/selectCoupon-pc.js");
        jspPage.addScriptFile("js/layer/layer.js");

        // Unlike selectCoupon, the order, customer and coupon come from request parameters rather
        // than the shared buffer.
        String tbNo = getRequest().getParameter("tbNo");
        String cusCode = getRequest().getParameter("cusCode");
        String couponCode = getRequest().getParameter("couponCode");

        // 供应商商品列表form
        UIForm form = new UIForm(jspPage.getContent());
        form.setAction("FrmMyCoupon.confirmCoupon");
        form.addHidden("tbNo", tbNo);
        form.addHidden("cusCode", cusCode);
        form.addHidden("code", couponCode);
        form.setId("form2");
        // trCheck and the header removal run on load; the page is shown without its own header,
        // and desktop tweaks the notice background.
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
            html.print("$(\".page-header\").remove();");
            html.print("$('body').css('padding-top', 0);");
            if (!this.getClient().isPhone()) {//电脑端的样式修改
                html.print("$('.conponNotice').css('background-color', '#ffffff');");
            }
        });

        UIFooter footer = jspPage.getFooter();
        // The footer's check-all toggles the inputs named "checkBoxName", the same name the select
        // column prints.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("确定"), "javascript:confirmFreePart();");

        String supCode = getSupCode(jspPage);
        String supCorpNo = getSupCorpNo(supCode);

        // 查询单据某张单据明细
        ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(new RemoteToken(this, supCorpNo), DataRow.of("TBNo_", tbNo));
        // The order download supplies both the customer type for pricing and the order lines used
        // to compute the gift count.
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        // The order head and its line rows come from the same dataset.
        int cusType = svr1.dataOut().head().getInt("CusType_");
        DataSet cdsTranB = svr1.dataOut();

        // 查询优惠券详细信息
        ServiceSign svr2 = TradeServices.SvrCoupon.getMyCoupon.callRemote(new RemoteToken(this, supCorpNo),
                DataRow.of("Code_", couponCode, "VineCorp_", getCorpNo()));
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.message());
            return jspPage;
        }
        DataSet dataCoupon = svr2.dataOut();
        // An empty result means this corp holds no coupon with that code, so the picker is not
        // built.
        if (dataCoupon.eof()) {
            jspPage.setMessage(Lang.as("您无法使用此优惠券！"));
            return jspPage;
        }
        // From the coupon config: Amount_ is the spend threshold per gift, Num_ a fixed gift count
        // (0 meaning not fixed), and SpareAmount_ a gift value cap.
        String config = dataCoupon.getString("Config_");
        DataSet data = new DataSet().setJson(config);
        double amount = data.head().getDouble("Amount_");
        int num = data.head().getInt("Num_");
        double spareAmount = data.head().getDouble("SpareAmount_");

        // When Num_ is 0, the count is derived from the order: it sums the original amount of
        // lines whose product appears in the config as a non-gift row.
        if (num == 0) {// 无数量限制,按单据金额计算可选数量
            double tAmount = 0;
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                // locate moves the config cursor to the row with this product code, so the IsFree_
                // check below reads that same row.
                if (data.locate("PartCode_", cdsTranB.getString("PartCode_"))) {// 条件包括了赠品券的商品编号
                    if (!data.getBoolean("IsFree_")) {// 排除赠品券的商品编号
                        tAmount += cdsTranB.getDouble("OriAmount_");
                    }
                }
            }
            // Integer truncation of the ratio: e.g. qualifying amount 350 with Amount_ 100 gives 3
            // gifts, and 99 of 100 gives 0.
            num = (int) (tAmount / amount);
        }

        UIDiv conpon = new UIDiv(form);
        conpon.setCssClass("conponNotice");
        UISpan span = new UISpan(conpon);
        // A non-zero SpareAmount_ switches the notice from a gift count to a value cap, e.g.
        // "select gifts within 50 yuan".
        if (spareAmount != 0) {
            // 剩余参数不为0的情况
            span.setText(Lang.as("您最多可以选择 %s 元以内的赠品！"), spareAmount);
        } else
            span.setText(Lang.as("您最多可以选择%s个赠品！"), num);

        // Copies only the gift rows of the config into freeData, which then drives the product
        // search.
        DataSet freeData = new DataSet();
        while (data.fetch()) {
            if (data.getBoolean("IsFree_")) {
                freeData.append();
                freeData.copyRecord(data.current());
            }
        }
        // Builds a bracketed code list for the search text: P1, P2, P3 give "[P1,P2,P3]", a single
        // row gives "[P1]", and no gift rows give an empty string.
        StringBuilder str = new StringBuilder();
        while (freeData.fetch()) {
            if (freeData.recNo() == 1) {
                str.append("[");
            }

            str.append(freeData.getString("PartCode_"));
            // The last record closes the bracket; every other record is followed by a comma.
            if (freeData.recNo() == freeData.size()) {
                str.append("]");
            } else {
                str.append(",");
            }
        }

        // Customer type comes from the order so the product list is priced for this customer.
        DataRow headIn = new DataRow();
        headIn.setValue("SupCode_", supCode);
        headIn.setValue("CusType_", cusType);
        headIn.setValue("SearchText_", str.toString());
        // Called locally, not remotely, against the supplier's product list filtered by the
        // bracketed code list.
        ServiceSign svr3 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
        if (svr3.isFail()) {
            jspPage.setMessage(svr3.message());
            return jspPage;
        }

        // 供应商商品列表
        DataSet dataOut = svr3.dataOut();

        DataGrid grid = new DataGrid(form);
        grid.setDataSet(dataOut);
        // A page size of 5000 keeps the whole gift list on one page so every checkbox is part of
        // the same form.
        grid.getPages().setPageSize(5000);

        // 数据列
        AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
        // The checkbox value is the product code plus a backtick and the default quantity 1, e.g.
        // "P1`1"; confirmFreePart splits it on the backtick.
        select.setField("select");
        select.createText((record, html) -> {
            html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`1\"/>", record.getString("PartCode_"));
        });

        ItField it = new ItField(grid);

        StringField col0 = new StringField(grid, Lang.as("商品编号"), "Code_", 0);
        col0.createText((record, html) -> {
            html.println(record.getString("PartCode_"));
        });

        StringField col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
        col1.setShortName("");
        col1.createText((record, html) -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmProSearch.productDetail");
            url.putParam("partCode", record.getString("PartCode_"));
            url.putParam("supCode", supCode);
            url.setTarget("_blank");
            String descSpec = record.getString("Desc_");
            String spec = record.getString("Spec_");
            if (!"".equals(spec)) {
                descSpec += "，" + spec;
            }
            // Products with a positive sales_ value get a red "促" badge before their description.
            if (record.getInt("sales_") > 0) {
                descSpec = String.format(
                        "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("促"),
                        descSpec);
            }
            url.setName(descSpec);
            html.println("<a href=\"%s\" target=\"%s\">%s</a>", url.getUrl(), url.getTarget(), url.getName());
        });

        AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class3_", 6);
        col2.createText((record, html) -> {
            String partClass1 = record.getString("Class1_");
            // Builds the category path from the class columns, skipping empty ones, e.g. "A-B-C"
            // or "A-B" when Class3_ is blank.
            if (!"".equals(record.getString("Class2_"))) {
                partClass1 += "-" + record.getString("Class2_");
            }
            if (!"".equals(record.getString("Class3_"))) {
                partClass1 += "-" + record.getString("Class3_");
            }
            html.print(partClass1);
        });

        AbstractField col8 = new StringField(grid, Lang.as("包装量"), "Rate1_", 3);

        AbstractField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        DoubleField col10 = new DoubleField(grid, Lang.as("批发价"), "OutUP2_", 4);

        DoubleField col9 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
        // The quantity column is editable and starts at 1; edits call onGridEdit from the page
        // script.
        col9.setReadonly(false).createText((record, html) -> {
            html.print("1");
        });
        col9.getEditor().setOnUpdate("onGridEdit()");

        // On phones the description and quantity renderers are replaced and the grid is regrouped
        // into two lines per product.
        if (this.getClient().isPhone()) {
            col1.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmProSearch.productDetail");
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("supCode", supCode);
                url.setTarget("_blank");
                String descSpec = record.getString("Desc_");
                String spec = record.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec += "，" + spec;
                }
                if (record.getInt("sales_") > 0) {
                    descSpec = String.format(
                            "<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s",
                            Lang.as("促"), descSpec);
                }
                url.setName(descSpec);
                // The phone link packs category, description, packing quantity and unit into one
                // cell, reading them through the other columns.
                String a = String.format("<a href=\"%s\" target=\"%s\">[%s] %s (%s/%s)</a>", url.getUrl(),
                        url.getTarget(), col2.getText(), url.getName(), col8.getString(), col4.getString());
                html.println("<span role='%s'>%s</span>", col1.getField(), a);
            });

            col9.createText((record, html) -> {
                html.print(
                        "<input type=\"text\" name=\"num\" role='num' data-num_='%s' oninput=\"onGridEdit_phone(this);\" value=\"1\" style=\"width:4.5rem;text-align:left;padding:0.4rem;\"/>",
                        record.getString("PartCode_"));
            });

            // The first line holds checkbox, row number and description; the second, as a table,
            // holds wholesale price and quantity.
            grid.addLine().addItem(select, it, col1);// it加入row
            grid.addLine().addItem(col10, col9).setTable(true);// 加入column

        }

        return jspPage;
    }

    /**
     * Form target of selectCoupon and selectFreePart: it applies the chosen coupon to the order
     * through the supplier's selectCoupon service, then returns to the order page or back to
     * coupon selection with a message.
     */
    public IPage confirmCoupon() throws DataValidateException, SupNotFindException {
        // buff carries messages back to selectCoupon; buff2 holds the supplier code recorded for
        // the order being edited.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify");
                MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.SupCode");) {
            String tbNo = getRequest().getParameter("tbNo");
            String cusCode = getRequest().getParameter("cusCode");
            String code = getRequest().getParameter("code");

            // No radio was chosen; the message is stored in the buffer because the redirect drops
            // request data.
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", Lang.as("请先选择优惠券！"));
                return new RedirectPage(this, "FrmMyCoupon.selectCoupon");
            }
            // The supplier code is read straight from the buffer here, with no fallback if it is
            // empty.
            String supCorpNo = getSupCorpNo(buff2.getString("supCode"));
            ServiceSign svrCoupon = TradeServices.SvrCoupon.selectCoupon.callRemote(new RemoteToken(this, supCorpNo),
                    DataRow.of("CusCode_", cusCode, "TBNo_", tbNo, "Code_", code));
            if (svrCoupon.isFail()) {
                buff.setValue("msg", svrCoupon.message());
                return new RedirectPage(this, "FrmMyCoupon.selectCoupon");
            }
            // Success returns to the order: the confirm step on phones, the edit page on desktop.
            return new RedirectPage(this, this.getClient().isPhone() ? "TFrmTranDE.confirm" : "TFrmTranDE.modify");
        }
    }

    /**
     * Handles the gift picker submission and writes the outcome as a result message straight to
     * the response instead of returning a page.
     */
    public void confirmFreePart() throws IOException, DataValidateException, SupNotFindException {
        ResultMessage rm = new ResultMessage();
        String tbNo = getRequest().getParameter("tbNo");
        String cusCode = getRequest().getParameter("cusCode");
        String code = getRequest().getParameter("code");

        // Each entry is expected as "code`quantity", as printed by the select column in
        // selectFreePart.
        String[] freeParts = getRequest().getParameterValues("checkBoxName[]");
        if (freeParts == null || freeParts.length == 0) {
            rm.setMessage(Lang.as("请先选择需要的赠品"));
            getResponse().getWriter().print(rm);
            return;
        }

        String supCorpNo = "";
        // The buffer is opened only to read the supplier code and is closed before the remote
        // call.
        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.SupCode");) {
            supCorpNo = getSupCorpNo(buff2.getString("supCode"));
        }
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CusCode_", cusCode);
        dataIn.head().setValue("TBNo_", tbNo);
        dataIn.head().setValue("Code_", code);
        for (String partCode : freeParts) {
            // arr[1] is the quantity part; an entry without a backtick would leave it missing.
            String[] arr = partCode.split("`");
            dataIn.append();
            dataIn.setValue("PartCode_", arr[0]);
            dataIn.setValue("Num_", arr[1]);
        }
        ServiceSign svrCoupon = TradeServices.SvrCoupon.selectCoupon.callRemote(new RemoteToken(this, supCorpNo),
                dataIn);
        // The result flag is set to true only when the service succeeds; otherwise the service's
        // message is returned.
        if (svrCoupon.isFail()) {
            rm.setMessage(svrCoupon.message());
        } else {
            rm.setResult(true);
        }
        getResponse().getWriter().print(rm);
    }

    /**
     * Reads the supplier code recorded for the order being edited, from the "TFrmTranDE.SupCode"
     * buffer through the page.
     */
    private String getSupCode(AbstractPage jspPage) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.SupCode");) {
            return jspPage.getValue(buff, "supCode");
        }
    }

    /**
     * Maps a supplier code to that supplier's corp number for the current corp; the declared
     * exceptions propagate to the calling action.
     */
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        return MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
    }

    /**
     * Dispatches the requested function id through the base form's default handling, so
     * execute_phone, selectCoupon and the other public actions are reachable by name.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
