/*
 * Serves the web pages for customer membership cards: a filtered card list, registration, editing,
 * point adjustment, top-up, card replacement, brand sharing and a check for unusual point rates.
 * Each public method is a page action reached by a name such as "TFrmVipCard.modify", and most of
 * them run a CrmServices call locally. Pages pass state to each other through per-user
 * MemoryBuffer entries. The "TFrmVipCard" buffer carries the customer code and a one-time message
 * for the list page, and the "TFrmVipCard.modify" buffer carries the current card code that the
 * modify, deposit, replace, point-adjustment and set-default pages all read. Save actions usually
 * write a message into a buffer and redirect, and the target page shows that message once and then
 * blanks it. When registration is done from an open BE or AI retail document, saveToRetail also
 * writes the new card into that document and reprices its discountable lines.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.other.mall.bo.ShopPlatformDiaoyou;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.BEDefaultCusCode;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.BaseArea;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.crm.forms.ui.VipField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.person.entity.GenderEnum;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered as a Spring prototype bean, so each lookup gets a new form instance and request-bound
 * data is not shared between requests; every action also requires the "other.vipcard.manage"
 * permission.
 */
@Webform(module = "Crm", name = "客户会员维护", group = MenuGroupEnum.日常操作)
@Permission("other.vipcard.manage")
@Component
@Scope("prototype")
public class TFrmVipCard extends CustomForm {
    /**
     * Used only by showUserClient, to log failed HTTP calls, unsuccessful lookups and JSON parse
     * errors without breaking the modify page.
     */
    private final static Logger log = LoggerFactory.getLogger(TFrmVipCard.class);

    /**
     * Builds the card list. The search fields are filled from the request and the "TFrmVipCard"
     * buffer, the buffered customer code is added as CusCode_, and the Search service runs on that
     * row. The grid and its column links are built only when rows come back. The toolbar is always
     * added, and at the end any message left by another action is shown once.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmCusInfo1", Lang.as("会员档案管理"));
            header.setPageTitle(Lang.as("客户会员维护"));
        }
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmVipCard.append");
        // This buffer is shared with appendDef, append and clearIntegral, which write "cusCode" or
        // "msg" into it. The try-with-resources block closes it when the page is finished.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmVipCard")) {
            jspPage.addScriptFile("js/base/TFrmVipCard.js");
            jspPage.addScriptCode(html -> html.println("page_main();"));
            UIFormHorizontal search = jspPage.createSearch(buff);
            {
                search.setAction("TFrmVipCard");
                StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
                fdSearchText.setAutofocus(true);
                DateField fdDateFrom = new DateField(search, Lang.as("开卡日期"), "DateFrom_");
                fdDateFrom.setPlaceholder("yyyy-MM-dd");
                DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "DateTo_");
                fdDateTo.setPlaceholder("yyyy-MM-dd");
                // The option keys are the DisAcountType_ codes: "0" means points and "1" means
                // discount, which is the same split append and replace use when saving. The empty
                // key applies no filter on this field.
                OptionField fdDisAccountType = new OptionField(search, Lang.as("优惠方式"), "DisAcountType_");
                fdDisAccountType.put("", Lang.as("所有优惠"));
                fdDisAccountType.put("0", Lang.as("积分优惠"));
                fdDisAccountType.put("1", Lang.as("打折优惠"));
                // "-2" is a filter value that the Search service interprets. The keys 0 to 2 are
                // the stored Status_ codes, in the same order as the labels of the grid's radio
                // column.
                OptionField fdStatus = new OptionField(search, Lang.as("使用状态"), "Status_");
                fdStatus.put("-2", Lang.as("生效记录"));
                fdStatus.put("0", Lang.as("未使用"));
                fdStatus.put("1", Lang.as("已使用"));
                fdStatus.put("2", Lang.as("已停用"));
                OptionField fdLevel = new OptionField(search, Lang.as("会员等级"), "Level_");
                fdLevel.put("", Lang.as("所有等级"));
                fdLevel.put("0", Lang.as("普通卡"));
                fdLevel.put("1", Lang.as("银卡"));
                fdLevel.put("2", Lang.as("金卡"));
                fdLevel.put("3", Lang.as("钻石卡"));
                CodeNameField fdAppUser = new CodeNameField(search, Lang.as("经手人员"), "AppUser_");
                fdAppUser.setPlaceholder(Lang.as("请点击获取经手人员"));
                fdAppUser.setDialog(DialogConfig.showsalesmanDialog());
                StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
                // Seeds 500 as the row limit in the search row before readAll takes in any
                // submitted or buffered values.
                search.current().setValue(fdMaxRecord.getField(), 500);

                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
                search.readAll();
            }
            // The customer code comes from the buffer, for example as written by appendDef, and
            // may be empty. When the code is not found in the entity cache, getOrDefault falls
            // back to the code itself as the display name.
            String cusCode = jspPage.getValue(buff, "cusCode");
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            String cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);

            search.current().setValue("CusCode_", cusCode);
            // The whole search row, including CusCode_, is the service input. On failure the page
            // returns with only the message, so no grid and no toolbar links are built.
            ServiceSign svr = CrmServices.TAppVipCard.Search.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // An empty result shows a message only when the request has a "submit" parameter,
            // which the search button sends. A first visit with no rows therefore shows a blank
            // list without a warning.
            if (dataOut.eof()) {
                if (getRequest().getParameter("submit") != null) {
                    jspPage.setMessage(Lang.as("没有找到符合条件的数据，请重新查询！"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                {
                    ItField it = new ItField(grid);

                    StringField col1 = new StringField(grid, Lang.as("手机号码"), "Phone_", 6);
                    VipField col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                    col2.setShortName("");
                    CusField col3 = new CusField(grid, Lang.as("默认客户"), "CusCode_", "CusName_");
                    RadioField col4 = new RadioField(grid, Lang.as("状态"), "Status_", 3);
                    col4.setAlign("center");
                    col4.add(new String[]{Lang.as("未使用"), Lang.as("已使用"), Lang.as("已停用")});
                    RadioField col5 = new RadioField(grid, Lang.as("优惠方式"), "DisAcountType_", 4);
                    col5.setAlign("center");
                    col5.add(new String[]{Lang.as("积分优惠"), Lang.as("打折优惠")});

                    DoubleField col6 = new DoubleField(grid, Lang.as("打折率"), "Discount_", 3);
                    DoubleField col7 = new DoubleField(grid, Lang.as("可用积分"), "EffectValues_", 4);
                    // For corporations in the ShopPlatformDiaoyou list, the available-points cell
                    // becomes a link to FrmDiaoyouIntergral carrying the member's user code and
                    // phone. Rows with an empty user_code_ print nothing in that cell.
                    if (ShopPlatformDiaoyou.getCorpList().contains(getCorpNo())) {
                        col7.createText((DataRow rec, HtmlWriter html) -> {
                            var effectValues = rec.getString("EffectValues_");
                            var userCode = rec.getString("user_code_");
                            var mobile = rec.getString("Phone_");
                            if (!Utils.isEmpty(userCode)) {
                                var urlRec = new UrlRecord();
                                urlRec.setSite("FrmDiaoyouIntergral").putParam("code", userCode)
                                        .putParam("mobile", mobile);
                                html.print("<a href='%s' target='_blank'>%s</a>", urlRec.getUrl(), effectValues);
                            }
                        });
                    }
                    DoubleField col8 = new DoubleField(grid, Lang.as("应收账款"), "EndAmount_");
                    // The receivable amount links to the per-card receivable detail. Both
                    // monthFrom and monthTo are the current year-month, so the link opens that one
                    // month only.
                    col8.createUrl((DataRow rec, UrlRecord urlRec) -> {
                        urlRec.setSite("TFrmCheckVipAR.getDetailByCard");
                        urlRec.putParam("monthFrom", new Datetime().getYearMonth());
                        urlRec.putParam("monthTo", new Datetime().getYearMonth());
                        urlRec.putParam("cardNo", rec.getString("Code_"));
                    });
                    OperaField opera = new OperaField(grid);
                    opera.setShortName("");
                    // The edit link passes the card number as "code", and modify reads it through
                    // the "TFrmVipCard.modify" buffer.
                    opera.createUrl((DataRow rec, UrlRecord urlRec) -> {
                        urlRec.setSite("TFrmVipCard.modify");
                        urlRec.putParam("code", rec.getString("Code_"));
                    });

                    // On phones the columns are regrouped into five stacked lines. Other clients
                    // keep the default column layout.
                    if (getClient().isPhone()) {
                        grid.addLine().addItem(it, col2, opera);
                        grid.addLine().addItem(col1, col3).setTable(true);
                        grid.addLine().addItem(col4, col5).setTable(true);
                        grid.addLine().addItem(col6, col7).setTable(true);
                        grid.addLine().addItem(col8).setTable(true);
                    }

                }
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine(Lang.as("点击内容链接可以进行修改会员卡基本资料、会员卡优惠方式调整、更换会员卡、会员卡充值等操作。"));
                help.addLine(Lang.as("新增会员功能已经移动到客户资料内容中，若需要登记会员卡，请前往%s添加"),
                        String.format("<a href=\"TFrmCusInfo1\">%s</a>", Lang.as("会员管理")));

                UISheetUrl section1 = new UISheetUrl(toolbar);
                section1.setCaption(Lang.as("基本信息"));
                UrlRecord url = section1.addUrl();
                url.setName(cusName);
                url.setSite("TFrmCusInfo1.modify");
                url.putParam("code", cusCode);

                UISheetUrl section2 = new UISheetUrl(toolbar);
                {
                    section2.addUrl().setName(Lang.as("会员管理")).setSite("TFrmCusInfo1");
                    section2.addUrl().setName(Lang.as("年度积分清零")).setSite("javascript:clearIntergral();");
                    section2.addUrl().setName(Lang.as("积分兑换率异常检查")).setSite("TFrmVipCard.checkExchangeError");
                }
                // The export link is added only when there are rows and the passport grants output
                // rights. It carries the service id and export key, which export() needs to re-run
                // this same search.
                if (dataOut.size() > 0) {
                    PassportRecord ps = new PassportRecord(this, "other.vipcard.manage");
                    if (ps.isOutput()) {
                        UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                        UrlRecord exportUrl = section3.addUrl();
                        {
                            exportUrl.setName(Lang.as("导出XLS"));
                            exportUrl.setSite("TFrmVipCard.export");
                            exportUrl.putParam("service", svr.id());
                            exportUrl.putParam("exportKey", svr.getExportKey());
                        }
                    }
                }
            }

            // The message is blanked right after it is shown, so a refresh or a later visit does
            // not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to ExportExcelQueue under this form's name and export action. The queue
     * uses the service and exportKey parameters added to the export link by execute.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmVipCard", "TFrmVipCard.export");
    }

    /**
     * Looks up the corporation's default retail customer code, and stopRun throws
     * DataValidateException when that code is null or empty. The code is written into the
     * "TFrmVipCard" buffer, and the buffer is closed before append opens the same buffer to read
     * "cusCode" back.
     */
    public IPage appendDef() throws DataValidateException, WorkingException {
        String cusCode = BEDefaultCusCode.getCusCode(this);
        DataValidateException.stopRun(Lang.as("您的系统中未设置默认零售客户代码，无法直接添加默认零售客户的会员！"), cusCode == null || "".equals(cusCode));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard")) {
            buff.setValue("cusCode", cusCode);
        }
        return append();
    }

    /**
     * Registers a card for the buffered customer. With no "opera" parameter the page only renders
     * the form. On a save, a buffered selectTarget takes priority and receives the new card
     * number. Otherwise "modify" opens the new card (or the source page), and "append" also writes
     * the card into the open retail document through saveToRetail.
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("会员的优惠方式在建立此资料后不允许直接变更，如需变更可进行换卡！"));
            section.addLine(Lang.as("积分率 ：默认1元积1分，不足1元的忽略。"));
            section.addLine(Lang.as("积分兑换率：即抵1元所需积分（默认100积分抵一元）。"));
            section.addLine(Lang.as("折扣率 ：默认设置为1(100%)，自行修改。若有打折，则不再积分！"));
        }
        UIFooter footer = jspPage.getFooter();
        // 查看是否有活动门店，如果有提供保存到门店的选项
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // Looks for an open BE document first and falls back to an AI document. The extra
        // save-to-document button appears only when one exists and the request did not come from
        // FrmTranCheckoutBE.searchVipInfo.
        ShoppingRecord record = shop.read(TBType.BE);
        if (record == null) {
            record = shop.read(TBType.AI);
        }
        if (record != null) {
            String tb = record.getTb();
            boolean shopping = TBType.BE.name().equals(tb) || TBType.AI.name().equals(tb);
            if (shopping) {
                if (!"FrmTranCheckoutBE.searchVipInfo".equals(getRequest().getParameter("sourcePage"))) {
                    footer.addButton(Lang.as("保存并更新到当前单据"),
                            "javascript:submitForm('myForm','append')");
                }
            }
        }
        String cusCode;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard")) {
            // The insert permission is checked before the customer code is read. Without it, the
            // message goes into the list buffer and the redirect shows it on the list page.
            if (!SecurityPolice.check(this, "other.vipcard.manage", "insert")) {
                buff.setValue("msg", Lang.as("您没有增加会员资料的权限！"));
                return new RedirectPage(this, "TFrmVipCard");
            }
            cusCode = jspPage.getValue(buff, "cusCode");
            // Without a buffered customer there is nothing to attach the card to, so the method
            // redirects to the list with a cache-error message.
            if ("".equals(cusCode)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到零售客户代码！"));
                return new RedirectPage(this, "TFrmVipCard");
            }
        }
        jspPage.addScriptFile("js/area/BaseArea.js");
        jspPage.addScriptFile("js/base/TFrmVipCard_modify-2.js");
        jspPage.addScriptFile("js/base/TFrmVipCard_append.js");
        jspPage.addScriptCode(html -> {
            html.print("page_main();");
            html.print("indexHandle();");
            html.print(String.format("chkRadType(%s);", 1));
        });

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The Optional is used twice: for the display name, which falls back to the code, and for
        // the default discount rate, which falls back to 1.0.
        Optional<CusInfoEntity> cusInfoOp = cusList.get(cusCode);
        String cusName = cusInfoOp.map(CusInfoEntity::getShortName_).orElse(cusCode);

        // 基本信息
        UISheetHelp section1 = new UISheetHelp(toolbar);
        {
            section1.setCaption(Lang.as("基本信息"));
            // The code and name are HTML-escaped because both are placed inside markup, one in the
            // link's query string and one in the link text.
            section1.addLine("%s<a href=\"TFrmCusInfo1.modify?code=%s\">%s</a>", Lang.as("当前客户组:"),
                    escapeHtml(cusCode), escapeHtml(cusName));
        }
        // 相关操作
        UISheetHelp section2 = new UISheetHelp(toolbar);
        {
            section2.setCaption(Lang.as("相关操作"));
            section2.addLine("<a href=\"javascript:showImportBox(1)\">%s</a>"
                            + "<a href=\"javascript:showImportBox(2)\">%s</a>"
                            + "<a href=\"javascript:showImportBox(3)\">%s</a>"
                            + "<a href=\"javascript:showImportBox(4)\">%s</a>",
                    Lang.as("天猫"), Lang.as("淘宝"), Lang.as("京东"), Lang.as("工商商城"));
        }
        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmVipCard.append");
        form.setId("myForm");
        StringField fdName = new StringField(form, Lang.as("会员姓名"), "Name_");
        fdName.setShowStar(true);
        fdName.setRequired(true);
        fdName.setPlaceholder(Lang.as("会员姓名不能为空"));
        StringField fdPhone = new StringField(form, Lang.as("手机号码"), "Phone_");
        fdPhone.setShowStar(true);
        fdPhone.setRequired(true);
        fdPhone.setPlaceholder(Lang.as("手机号码不能为空"));
        // The gender option keys are the GenderEnum ordinals written as strings, and the labels
        // are the enum constant names.
        new OptionField(form, Lang.as("会员性别"), "Sex_").put(String.valueOf(GenderEnum.男.ordinal()), GenderEnum.男.name())
                .put(String.valueOf(GenderEnum.女.ordinal()), GenderEnum.女.name())
                .setShowStar(true)
                .setRequired(true);
        StringField wxCode = new StringField(form, Lang.as("微信编码"), "WxCode_");
        wxCode.setPlaceholder(Lang.as("用于微信扫码快捷查询变更会员"));

        OptionField fdLevel = new OptionField(form, Lang.as("会员等级"), "Level_");
        {
            fdLevel.put("0", Lang.as("普通卡"));
            fdLevel.put("1", Lang.as("银卡"));
            fdLevel.put("2", Lang.as("金卡"));
            fdLevel.put("3", Lang.as("钻石卡"));
        }
        new OptionField(form, Lang.as("使用状态"), "Status_").copyValues(UsedEnum.values());
        new StringField(form, Lang.as("电话号码"), "Tel1_");

        // The area options cascade. Provinces come from the key "Area1_", and each lower level is
        // filled only when the level above has a value. The lookup key joins the upper values with
        // backticks, so province "A" and city "B" give the key "A`B" for the district list.
        BaseArea base = Application.getBean(this, BaseArea.class);
        OptionField fdArea1 = new OptionField(form, Lang.as("省份"), "Area1_");
        List<String> area1 = base.getBaseArea("Area1_");
        if (!area1.isEmpty()) {
            for (var area : area1) {
                fdArea1.put(area, area);
            }
        }
        OptionField fdArea2 = new OptionField(form, Lang.as("城市"), "Area2_");
        OptionField fdArea3 = new OptionField(form, Lang.as("县区"), "Area3_");
        OptionField fdArea4 = new OptionField(form, Lang.as("街道"), "Area4_");
        if (!"".equals(fdArea1.getString())) {
            List<String> area2 = base.getBaseArea(fdArea1.getString());
            for (String area : area2) {
                fdArea2.put(area, area);
            }
        }
        if (!"".equals(fdArea2.getString())) {
            List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
            for (String area : area3) {
                fdArea3.put(area, area);
            }
        }
        if (!"".equals(fdArea3.getString())) {
            List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
            for (String area : area4) {
                fdArea4.put(area, area);
            }
        }
        new TextAreaField(form, Lang.as("详细地址"), "Area5_");
        new TextAreaField(form, Lang.as("备注信息"), "Remark_");
        StringField fdBirthDay = new StringField(form, Lang.as("会员生日"), "BirthDay_");
        fdBirthDay.setDialog(DialogConfig.showDateDialog());
        fdBirthDay.setPlaceholder("yyyy-MM-dd");

        // The two radio inputs choose between the points mode and the discount mode. On save only
        // the hidden request parameter "disAcountType" is read, not these fields.
        StringField fdRadType = new StringField(form, Lang.as("积分优惠"), "RadType1", 4);
        fdRadType.setHtmType("radio");
        DoubleField fdIntegralRate = new DoubleField(form, Lang.as("积分率"), "IntegralRate_");
        fdIntegralRate.setRequired(true);
        fdIntegralRate.setPlaceholder(Lang.as("积分率不能为空"));
        // The defaults are 1 point earned per unit of money and 100 points to redeem one unit,
        // matching the help lines above.
        form.current().setValue(fdIntegralRate.getField(), 1);
        DoubleField fdExchange = new DoubleField(form, Lang.as("积分兑换率"), "Exchange_");
        fdExchange.setRequired(true);
        fdExchange.setPlaceholder(Lang.as("积分兑换率不能为空"));
        form.current().setValue(fdExchange.getField(), 100);
        StringField fdRadType1 = new StringField(form, Lang.as("折扣优惠"), "RadType2", 4);
        fdRadType1.setHtmType("radio");
        DoubleField fdDiscount = new DoubleField(form, Lang.as("折扣率"), "Discount_");
        fdDiscount.setPlaceholder(Lang.as("折扣率不能为空"));
        // The discount defaults to the customer's own Discount_, or to 1.0 (no discount) when the
        // customer is not in the cache.
        double discount = cusInfoOp.map(CusInfoEntity::getDiscount_).orElse(1.0);
        form.current().setValue(fdDiscount.getField(), discount);

        // The hidden "dateType" field is always sent as "1" with the form.
        StringField fdhidden = new StringField(form, "", "dateType");
        fdhidden.setHidden(true);
        form.current().setValue(fdhidden.getField(), "1");
        StringField fddisAcountType = new StringField(form, "", "disAcountType");
        fddisAcountType.setHidden(true);

        StringField fdwRemark = new StringField(form, "", "wRemark");
        fdwRemark.setHidden(true);

        // A free-text box for pasting order details from an online store, filled in by the import
        // links in the toolbar.
        TextAreaField fdinfo = new TextAreaField(form, Lang.as("粘贴天猫"), "info");
        fdinfo.setPlaceholder(Lang.as("粘贴天猫、淘宝、京东、工商商城信息"));
        form.readAll();

        footer.addButton(Lang.as("保存"), "javascript:submitForm('myForm','modify')");

        // The "opera" value picks the action: empty means render only, "modify" means save and
        // open the card, and "append" means save and write the card into the retail document.
        String submit = getRequest().getParameter("opera");
        // This is the buffer the modify-family pages read. The save below writes "code",
        // "sourcePage", "selectTarget" and "msg" into it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify")) {
            String sourcePage = jspPage.getValue(buff, "sourcePage");
            if (Utils.isNotEmpty(sourcePage)) {
                header.addLeftMenu(sourcePage, Lang.as("返回上一级"));
            } else {
                header.addLeftMenu("TFrmVipCard", Lang.as("客户会员维护"));
            }
            header.setPageTitle(Lang.as("登记会员卡"));
            // A selectTarget on the link is kept in the buffer for the save that follows.
            jspPage.getValue(buff, "selectTarget");

            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            String disAcountType = getRequest().getParameter("disAcountType");
            DataRow headIn = form.current();
            // Server-side checks repeat the browser rules. A name and a phone are required, and a
            // phone shorter than 7 characters, such as "123456", is rejected.
            if ("".equals(fdName.getString())) {
                return jspPage.setMessage(Lang.as("会员姓名不允许为空！"));
            } else if ("".equals(fdPhone.getString())) {
                return jspPage.setMessage(Lang.as("手机号码不允许为空！"));
            } else if (fdPhone.getString().length() < 7) {
                return jspPage.setMessage(Lang.as("请输入正确的手机号码！"));
            }
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("DisAcountType_", disAcountType);
            headIn.setValue("Default_", false);
            // Only "0" selects the points mode, which keeps the entered rates and forces Discount_
            // to 1. Any other value, including null or empty, is stored as discount mode 1 with
            // both rates set to 0 and the entered discount kept.
            if ("0".equals(disAcountType)) {
                headIn.setValue("IntegralRate_", fdIntegralRate.getDouble());
                headIn.setValue("Exchange_", fdExchange.getDouble());
                headIn.setValue("Discount_", 1);
            } else {
                headIn.setValue("DisAcountType_", 1);
                headIn.setValue("IntegralRate_", 0);
                headIn.setValue("Exchange_", 0);
                headIn.setValue("Discount_", fdDiscount.getDouble());
            }
            // On success the Append service returns the new card number as Code_ in its head. That
            // number is copied into headIn because saveToRetail reads Code_ from it.
            ServiceSign svr = CrmServices.TAppVipCard.Append.callLocal(
                    this, headIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataRow dataOut = svr.dataOut().head();
            String cardNo = dataOut.getString("Code_");
            headIn.setValue("Code_", cardNo); //将会员卡号设置进入提交表头供后续使用
            // A buffered selectTarget receives the new card as "cardNo". It is blanked first so
            // the redirect happens only once.
            String selectTarget = jspPage.getValue(buff, "selectTarget");
            if (!"".equals(selectTarget)) {
                UrlRecord url = new UrlRecord().setSite(selectTarget).putParam("cardNo", cardNo);
                buff.setValue("selectTarget", "");
                return new RedirectPage(this, url.getUrl());
            }

            // The new card becomes the buffered "code" so modify opens it, and "sourcePage" is
            // cleared. When a source page exists, its own buffer gets SearchText_ set to the card
            // number and a success message, so that page opens filtered to the new card.
            if ("modify".equals(submit)) {
                buff.setValue("code", cardNo);
                buff.setValue("sourcePage", "");
                if (Utils.isNotEmpty(sourcePage)) {
                    try (MemoryBuffer tempBuff = new MemoryBuffer(
                            BufferType.getUserForm, getUserCode(), sourcePage)) {
                        //设置跳转页面以会员卡号作为条件查询，需要查询条件字段名为SearchText_
                        tempBuff.setValue("SearchText_", cardNo);
                        tempBuff.setValue("msg", Lang.as("增加会员卡资料成功！"));
                    }
                    return new RedirectPage(this, sourcePage);
                }
                buff.setValue("msg", Lang.as("增加会员卡资料成功！"));
                return new RedirectPage(this, "TFrmVipCard.modify");
            }

            // Writes the card into the open document found at the top of this method, then
            // redirects to the document edit URL that saveToRetail returns.
            if ("append".equals(submit)) {
                String url = saveToRetail(record.getTb(), record.getTbNo(), headIn);
                return new RedirectPage(this, url);
            }
        }
        return jspPage;
    }

    //将新登记的会员信息保存到当前零售单据
    private String saveToRetail(String tb, String tbNo, DataRow vipInfo) throws WorkingException {
        String download = String.format("TAppTran%s.download", tb);
        String modify = String.format("TAppTran%s.modify", tb);

        LocalService downloadSvc = new LocalService(this, download);
        downloadSvc.dataIn().head().setValue("TBNo_", tbNo);
        if (!downloadSvc.exec()) throw new WorkingException(downloadSvc.message());
        DataSet dataOut = downloadSvc.dataOut();

        LocalService modifySvc = new LocalService(this, modify);
        DataSet dataIn = modifySvc.dataIn();
        // 默认将原单据信息拷贝进入
        dataIn.head().copyValues(dataOut.head());
        String cardNo = vipInfo.getString("Code_");
        String cusCode = vipInfo.getString("CusCode_");
        // 将额外信息注入提交单据
        dataIn.head().setValue("CardNo_", cardNo);
        dataIn.head().setValue("CusCode_", cusCode);
        dataIn.head().setValue("RecCode_", cusCode);
        // Only BE documents take the hidden wRemark text, which is appended to the existing
        // Remark_; a missing parameter adds nothing.
        if (TBType.BE.name().equals(tb)) {
            String wRemark = this.getRequest().getParameter("wRemark");
            String remark = dataIn.head().getString("Remark_");
            dataIn.head().setValue("Remark_", remark + (wRemark == null ? "" : wRemark));
        }

        // 提交之前根据客户信息修改关联商品价格
        // 1.查询零售客户信息
        LocalService svrCus = new LocalService(this, CrmServices.TAppCusInfo.Download.id());
        svrCus.dataIn().head().setValue("Code_", cusCode);
        if (!svrCus.exec()) throw new WorkingException(svrCus.message());
        // The combined rate is the customer discount times the card discount. For example, 0.9 and
        // 0.8 give 0.72. A card discount of 0 counts as 1, giving 0.9. A customer discount of 0 or
        // less leaves the rate at 1 whatever the card says.
        double discountCus = svrCus.dataOut().getDouble("Discount_");
        // 2.零售客户折扣与会员折扣相乘
        double discountVip = vipInfo.getDouble("Discount_");
        double discount = 1;
        // 判断 客户折扣 是否大于0，是，则折扣率为两者相乘，否，折扣率为1
        if (discountCus > 0) {
            discountVip = discountVip == 0 ? 1 : discountVip;
            discount = discountCus * discountVip;
        }
        // 3.对dataOut进行遍历修改商品单价和金额
        dataOut.first();
        while (dataOut.fetch()) {
            // Only lines with AllowDiscount_ equal to 1 are changed. Each gets the combined
            // discount and a freshly fetched GoodUP_. When that price is not 0, OriUP_ becomes
            // discount × GoodUP_ and OriAmount_ becomes OriUP_ × Num_; for example, 100 × 0.72 =
            // 72 and 72 × 3 = 216. A line priced at 0 keeps its old OriUP_ and OriAmount_.
            if (dataOut.getInt("AllowDiscount_") == 1) {
                dataOut.setValue("Discount_", discount);
                // 根据商品代码获取商品价格
                double goodUP = getGoodUP(cusCode, dataOut.getString("PartCode_"), dataOut.getString("CWCode_"));
                dataOut.setValue("GoodUP_", goodUP);
                if (dataOut.getDouble("GoodUP_") != 0) {
                    dataOut.setValue("OriUP_", discount * dataOut.getDouble("GoodUP_"));
                    dataOut.setValue("OriAmount_", dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_"));//根据修改的商品单价修改原始金额
                }
            }
        }
        // The repriced lines are appended after the copied head, and the whole document is sent to
        // the modify service in one call.
        dataIn.appendDataSet(dataOut);
        if (!modifySvc.exec()) throw new WorkingException(modifySvc.message());
        return String.format("TFrmTran%s.modify?tbNo=%s", tb, tbNo);
    }


    //取出商品原始价格
    private double getGoodUP(String cusCode, String partCode, String cwCode) throws WorkingException {
        LocalService svr = new LocalService(this, TradeServices.TAppTranOD.SelectProduct.id());
        DataRow dataIn = svr.dataIn().head();
        dataIn.setValue("Code_", partCode);
        dataIn.setValue("CusCode_", cusCode);
        dataIn.setValue("CWCode_", cwCode);
        if (!svr.exec()) {
            throw new WorkingException(svr.message());
        }
        return svr.dataOut().getDouble("GoodUP_");
    }

    // 修改会员卡资料
    public IPage modify() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            String sourcePage = getRequest().getParameter("sourcePage");
            if (Utils.isNotEmpty(sourcePage)) {
                header.addLeftMenu(sourcePage, Lang.as("返回上一级"));
            } else {
                header.addLeftMenu("TFrmVipCard", Lang.as("客户会员维护"));
            }
            header.setPageTitle(Lang.as("修改会员卡"));
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("会员的优惠方式在建立此资料后不允许直接变更，如需变更可进行换卡！"));
            section1.addLine(Lang.as("积分率：即1元积1分，不足1元的忽略。"));
            section1.addLine(Lang.as("积分兑换率：即抵1元所需积分（默认100积分抵一元）。"));
            section1.addLine(Lang.as("折扣率：默认设置为1(100%)，自行修改。若有打折，则不再积分！"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify")) {
            String code = jspPage.getValue(buff, "code");
            // An empty buffered code means no card was chosen, so the page shows an error instead
            // of calling the Download service.
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("缓存出错了，找不到会员卡号！"));
                return jspPage;
            }

            ServiceSign svr = CrmServices.TAppVipCard.Download.callLocal(
                    this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }

            DataRow record = svr.dataOut().head();

            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmVipCard_modify1.js");
            // The script runs chkRadType with the card's stored discount mode and indexHandle with
            // true or false according to the update permission.
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print("chkRadType(%s);", record.getString("DisAcountType_"));
                // 访问请求是否可以修改单据信息
                boolean modifyCompetence = true;
                if (!SecurityPolice.check(this, "other.vipcard.manage", "update")) {
                    jspPage.setMessage(Lang.as("您没有修改权限，所以无法修改，若要修改，请与管理员联系！"));
                    modifyCompetence = false;
                }
                html.print(String.format("indexHandle(%s);", modifyCompetence));
            });

            //基本资料
            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("基本信息"));
            section2.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("建档人员："), record.getString("AppUser_"), record.getString("AppName"));
            section2.addLine(Lang.as("建档时间：%s"), record.getString("AppDate_"));
            section2.addLine("%s<a href=\"UserInfo?code=%s\">%s</a>", Lang.as("更新人员："), record.getString("UpdateUser_"), record.getString("UpdateName"));
            section2.addLine(Lang.as("更新时间：%s"), record.getString("UpdateDate_"));
            String mobile = record.getString("Phone_");
            // Adds a "last login" section only when the external lookup succeeds; see
            // showUserClient.
            showUserClient(toolbar, mobile);

            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url = section3.addUrl();
            {
                url.setName(Lang.as("更换会员卡"));
                url.setSite("TFrmVipCard.replace");
            }
            // Corporations in the ShopPlatformDiaoyou list get the FrmDiaoyouIntergral link
            // further down instead of this local points-detail link.
            if (!ShopPlatformDiaoyou.getCorpList().contains(getCorpNo())) {
                // 普通积分明细
                UrlRecord intergralUrl = section3.addUrl();
                intergralUrl.setName(Lang.as("积分明细"));
                intergralUrl.setSite("TFrmVipCard.showIntegralDetail");
                intergralUrl.putParam("code", record.getString("Code_"));
            }
            // Top-up and point adjustment are offered only for points-mode cards, that is
            // DisAcountType_ 0.
            if (record.getInt("DisAcountType_") == 0) {
                UrlRecord depositUrl = section3.addUrl();
                depositUrl.setName(Lang.as("会员卡充值"));
                depositUrl.setSite("TFrmVipCard.deposit");

                UrlRecord adjustUrl = section3.addUrl();
                adjustUrl.setName(Lang.as("积分调整"));
                adjustUrl.setSite("TFrmVipCard.vipIntegralAdjustment");
            }

            UrlRecord defaultUrl = section3.addUrl();
            defaultUrl.setName(Lang.as("设为默认会员"));
            defaultUrl.setSite("TFrmVipCard.setDefault");

            // The brand-authorization link appears only when the card has a LinkCard_. It passes
            // that linked card as "cardNo", which setShareBrand keeps in its own buffer.
            if (!"".equals(record.getString("LinkCard_"))) {
                UrlRecord shareUrl = section3.addUrl();
                shareUrl.setName(Lang.as("设置品牌授权"));
                shareUrl.setSite("TFrmVipCard.setShareBrand");
                shareUrl.putParam("cardNo", record.getString("LinkCard_"));
            }
            if (ShopPlatformDiaoyou.getCorpList().contains(getCorpNo())) {
                // 钓友 积分明细
                UrlRecord diaoyouUrl = section3.addUrl();
                diaoyouUrl.setName(Lang.as("钓友积分明细"));
                diaoyouUrl.setSite("FrmDiaoyouIntergral");
                diaoyouUrl.putParam("code", record.getString("Code_"));
                diaoyouUrl.putParam("mobile", record.getString("Phone_"));
            }
            UIFormVertical form = jspPage.createForm();
            form.setRecord(record);
            form.setAction("TFrmVipCard.modify");
            form.setId("modify");
            StringField fdName = new StringField(form, Lang.as("会员姓名"), "Name_");
            StringField fdPhone = new StringField(form, Lang.as("手机号码"), "Phone_");
            fdPhone.setShowStar(true);
            fdPhone.setPlaceholder(Lang.as("请输入正确的手机号码"));
            fdPhone.setRequired(true);
            StringField wxCode = new StringField(form, Lang.as("微信编码"), "WxCode_");
            wxCode.setPlaceholder(Lang.as("用于微信扫码快捷查询变更会员"));
            new OptionField(form, Lang.as("会员性别"), "Sex_").copyValues(GenderEnum.values());
            {
                StringField fdCode = new StringField(form, Lang.as("会员卡号"), "Code_");
                fdCode.setReadonly(true);
                StringField fdPYCode = new StringField(form, Lang.as("拼音速查"), "PYCode_");
                fdPYCode.setReadonly(true);
            }
            OptionField fdLevel = new OptionField(form, Lang.as("会员等级"), "Level_");
            {
                fdLevel.put("0", Lang.as("普通卡"));
                fdLevel.put("1", Lang.as("银卡"));
                fdLevel.put("2", Lang.as("金卡"));
                fdLevel.put("3", Lang.as("钻石卡"));
                form.current().setValue(fdLevel.getField(), record.getInt("Level_"));
                fdLevel.setReadonly(true);
            }
            StringField fdCusCode = new StringField(form, "", "CusCode_");
            {
                fdCusCode.setHidden(true);
            }
            StringField fdCusName = new StringField(form, Lang.as("客户简称"), "CusName_");
            {
                fdCusName.setReadonly(true);
            }
            OptionField fdStatus = new OptionField(form, Lang.as("使用状态"), "Status_");
            {
                fdStatus.put("0", Lang.as("未使用"));
                fdStatus.put("1", Lang.as("已使用"));
                fdStatus.put("2", Lang.as("已停用"));
            }
            new StringField(form, Lang.as("电话号码"), "Tel1_");
            BaseArea base = Application.getBean(this, BaseArea.class);
            OptionField fdArea1 = new OptionField(form, Lang.as("省份"), "Area1_");
            {
                List<String> area1 = base.getBaseArea("Area1_");
                if (area1.size() > 0) {
                    for (String area : area1) {
                        fdArea1.put(area, area);
                        if (area.equals(record.getString("Area1_")))
                            form.current().setValue(fdArea1.getField(), area);
                    }
                }
            }
            OptionField fdArea2 = new OptionField(form, Lang.as("城市"), "Area2_");
            OptionField fdArea3 = new OptionField(form, Lang.as("县区"), "Area3_");
            OptionField fdArea4 = new OptionField(form, Lang.as("街道"), "Area4_");
            {
                // downloadArea fills the city, district and street options from the record's
                // stored areas.
                base.downloadArea(form, record, base, fdArea1, fdArea2, fdArea3, fdArea4);
            }
            TextAreaField fdArea5 = new TextAreaField(form, Lang.as("详细地址"), "Area5_");
            {
                form.current().setValue(fdArea5.getField(), record.getString("Area5_"));
            }

            DoubleField fdUseValues = new DoubleField(form, Lang.as("已用积分"), "UseValues_");
            {
                form.current().setValue(fdUseValues.getField(), record.getString("UseValues_"));
                fdUseValues.setReadonly(true);
            }
            DoubleField fdDoValues = new DoubleField(form, Lang.as("可用积分"), "DoValues");
            {
                // Available points are the earned points minus the used points, as integers. For
                // example, Values_ 500 and UseValues_ 120 show 380.
                form.current().setValue(fdDoValues.getField(), record.getInt("Values_") - record.getInt("UseValues_"));
                fdDoValues.setReadonly(true);
            }
            new StringField(form, Lang.as("备注信息"), "Remark_");
            DateField fdBirthDay = new DateField(form, Lang.as("会员生日"), "BirthDay_");
            fdBirthDay.setDialog(DialogConfig.showDateDialog());
            fdBirthDay.setPlaceholder("yyyy-MM-dd");

            StringField fdRadType = new StringField(form, Lang.as("积分优惠"), "RadType1", 4);
            fdRadType.setHtmType("radio");
            {
                form.current().setValue(fdRadType.getField(), "0");
            }

            DoubleField fdIntegralRate = new DoubleField(form, Lang.as("积分率"), "IntegralRate_");
            {
                fdIntegralRate.setReadonly(true);
            }
            DoubleField fdExchange = new DoubleField(form, Lang.as("积分兑换率"), "Exchange_");
            {
                fdExchange.setReadonly(true);
            }
            StringField fdRadType1 = new StringField(form, Lang.as("折扣优惠"), "RadType2", 4);
            fdRadType1.setHtmType("radio");
            DoubleField fdDiscount = new DoubleField(form, Lang.as("折扣率"), "Discount_");
            {
                fdDiscount.setReadonly(true);
            }
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            // The save button is shown only with the update permission. The same check is repeated
            // on submit because a post can arrive without this button being pressed.
            if (SecurityPolice.check(this, "other.vipcard.manage", "update")) {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            }
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }

            // The same name and phone checks as in append. On failure the page is returned with
            // the submitted values still in the form.
            if ("".equals(fdName.getString())) {
                jspPage.setMessage(Lang.as("会员姓名不允许为空！"));
                return jspPage;
            } else if ("".equals(fdPhone.getString())) {
                jspPage.setMessage(Lang.as("手机号码不允许为空！"));
                return jspPage;
            } else if (fdPhone.getString().length() < 7) {
                jspPage.setMessage(Lang.as("请输入正确的手机号码！"));
                return jspPage;
            }
            if (!SecurityPolice.check(this, "other.vipcard.manage", "update")) {
                jspPage.setMessage(Lang.as("您没有修改权限，所以无法修改，若要修改，请与管理员联系！"));
                return jspPage;
            }
            // Code_ is forced to the buffered card number, so the update always targets the card
            // loaded at the top, whatever is posted for the read-only field.
            DataRow headIn = form.current();
            headIn.setValue("Code_", code);
            ServiceSign modifySvr = CrmServices.TAppVipCard.Modify.callLocal(this, headIn);
            // Both success and failure redirect back to this page. The outcome travels in the
            // buffer and is shown once by the plain-visit branch above.
            buff.setValue("msg", modifySvr.isFail() ? modifySvr.message() : Lang.as("会员资料修改成功！"));
            return new RedirectPage(this, "TFrmVipCard.modify");
        }
    }

    /**
     * Posts the member's mobile number to the corporation's user-client API and shows the login IP
     * and location it returns. The method returns silently on an empty mobile, an empty API URL,
     * an IO error (logged), an empty body, a missing "data" field, a false "result" (logged) or an
     * empty ClientIP_. JSON parse errors are logged and also leave the toolbar unchanged.
     */
    private void showUserClient(UIToolbar toolbar, String mobile) {
        if (Utils.isEmpty(mobile)) {
            return;
        }
        try {
            Curl curl = new Curl();
            curl.put("mobile", mobile);
            String hostUrl = SytenixMall.getApi(getCorpNo(), SytenixMall.CMallUrlEnum.UserClient);
            if (Utils.isEmpty(hostUrl)) {
                return;
            }
            String response = "";
            try {
                response = curl.doPost(hostUrl);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                return;
            }
            if (Utils.isEmpty(response)) {
                return;
            }
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(response);
            if (!jsonNode.has("data")) {
                return;
            }

            // "data" holds JSON text rather than a nested object. It is read as a string and later
            // parsed by DataSet.setJson.
            String data = jsonNode.get("data").asText();
            if (!jsonNode.path("result").asBoolean()) {
                log.info("用户手机 {}，获取最近登录信息错误 {}", mobile, response);
                return;
            }

            DataSet dataSet = new DataSet();
            dataSet.setJson(data);
            String clientIP = dataSet.getString("ClientIP_");
            if (Utils.isEmpty(clientIP)) {
                return;
            }
            UISheetHelp section = new UISheetHelp(toolbar);
            section.setCaption(Lang.as("最近登录"));
            section.addLine(Lang.as("登录地址：%s"), clientIP);
            // The location line shows the country, region, city and ISP from the parsed record,
            // separated by spaces.
            section.addLine(Lang.as("登录城市：%s %s %s %s"),
                    dataSet.getString("Country_"),
                    dataSet.getString("Region_"),
                    dataSet.getString("City_"),
                    dataSet.getString("Isp_"));

        } catch (JsonProcessingException e) {
            log.error(e.getMessage(), e);
        }
    }

    // 会员积分调整
    public IPage vipIntegralAdjustment() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmVipCard.modify", Lang.as("修改会员卡"));
            header.setPageTitle(Lang.as("会员积分调整"));
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        {
            UISheetHelp section1 = new UISheetHelp(toolbar);
            {
                section1.addLine(Lang.as("调整积分不允许为0，正数是在原来的基础上增加相应的积分，负数是在原来的基础上减去相应的积分。"));
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            {
                UrlRecord url = section2.addUrl();
                {
                    url.setName(Lang.as("会员卡充值"));
                    url.setSite("TFrmVipCard.deposit");
                }
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify")) {
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("缓存出错了，找不到会员卡号！"));
                return jspPage;
            }
            ServiceSign svr = CrmServices.TAppVipCard.Download.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataRow record = svr.dataOut().head();

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmVipCard.vipIntegralAdjustment");
            form.setId("vipIntegralAdjustment");
            StringField fdCode = new StringField(form, Lang.as("会员卡号"), "Code_");
            {
                fdCode.setReadonly(true);
                form.current().setValue(fdCode.getField(), record.getString("Code_"));
            }
            StringField fdName = new StringField(form, Lang.as("会员姓名"), "Name_");
            {
                fdName.setReadonly(true);
                form.current().setValue(fdName.getField(), record.getString("Name_"));
            }
            StringField fdPhone = new StringField(form, Lang.as("会员电话"), "Phone_");
            {
                fdPhone.setReadonly(true);
                form.current().setValue(fdPhone.getField(), record.getString("Phone_"));
            }
            StringField fdStatus = new StringField(form, Lang.as("使用状态"), "Status_");
            {
                fdStatus.setReadonly(true);
                String statusName = "";
                // Status codes 0 to 2 get their labels. Any other code is shown as its number, for
                // example 5 is shown as "5".
                switch (record.getInt("Status_")) {
                    case 0:
                        statusName = Lang.as("未使用");
                        break;
                    case 1:
                        statusName = Lang.as("已使用");
                        break;
                    case 2:
                        statusName = Lang.as("已停用");
                        break;
                    default:
                        statusName = "" + record.getInt("Status_");
                        break;
                }
                form.current().setValue(fdStatus.getField(), statusName);
            }
            StringField fdLevel = new StringField(form, Lang.as("会员等级"), "Level_");
            {
                fdLevel.setReadonly(true);
                String levelName = "";
                switch (record.getInt("Level_")) {
                    case 0:
                        levelName = Lang.as("普通卡");
                        break;
                    case 1:
                        levelName = Lang.as("银卡");
                        break;
                    case 2:
                        levelName = Lang.as("金卡");
                        break;
                    case 3:
                        levelName = Lang.as("钻石卡");
                        break;
                    default:
                        levelName = "" + record.getInt("Level_");
                        break;
                }
                form.current().setValue(fdLevel.getField(), levelName);
            }

            StringField fdValue = new StringField(form, Lang.as("调整积分"), "Values_");
            {
                fdValue.setPlaceholder(Lang.as("调整积分不允许为零"));
            }
            StringField fdRemark = new StringField(form, Lang.as("备注信息"), "Remark_");

            form.readAll();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // A zero adjustment is rejected, so every saved VC entry changes the balance.
            if (fdValue.getDouble() == 0) {
                return jspPage.setMessage(Lang.as("调整积分不能为零！"));
            }

            DataRow dataIn = new DataRow();
            {   // 积分调整的单据类别为 VC
                dataIn.setValue("Code_", code);
                dataIn.setValue("TB_", "VC");
                dataIn.setValue("CusCode_", "");
                dataIn.setValue("Value_", fdValue.getDouble());
                dataIn.setValue("Remark_", fdRemark.getString());
            }

            ServiceSign appendSvr = CrmServices.TAppVipCard.Append1.callLocal(this, dataIn);
            if (appendSvr.isFail()) {
                return jspPage.setMessage(appendSvr.message());
            }

            buff.setValue("msg", String.format(Lang.as("会员卡号【%s】新增调整积分【%s】！"), code, fdValue.getDouble()));
            return new RedirectPage(this, "TFrmVipCard.modify");
        }
    }

    // 会员积分明细
    public IPage showIntegralDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmVipCard", Lang.as("客户会员维护"));
            header.addLeftMenu("TFrmVipCard.modify", Lang.as("修改会员卡"));
            header.setPageTitle(Lang.as("积分明细查询"));
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section1 = new UISheetHelp(toolbar);
            {
                section1.addLine(Lang.as("积分明细查询"));
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.showIntegralDetail")) {
            String vipCode = jspPage.getValue(buff, "code");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmVipCard.showIntegralDetail");
            StringField fdCardNo = new StringField(search, Lang.as("会员卡号"), "CardNo_");
            {
                fdCardNo.setReadonly(true);
                search.current().setValue(fdCardNo.getField(), vipCode);
                // The card number is also written into the search buffer under CardNo_, so the
                // read-only field keeps it between searches.
                search.getBuffer().setValue(fdCardNo.getField(), vipCode);
            }
            DateField fdBeginTime = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            {
                fdBeginTime.setPlaceholder("yyyy-MM-dd");
                fdBeginTime.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                search.current().setValue(fdBeginTime.getField(), new Datetime().toMonthBof().getDate());
            }
            DateField fdEndTime = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            {
                fdEndTime.setPlaceholder("yyyy-MM-dd");
                fdEndTime.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                search.current().setValue(fdEndTime.getField(), new Datetime().toMonthEof().getDate());
            }
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            ServiceSign svr = CrmServices.TAppVipCard.Download_VipCardD.callLocal(this, DataRow.of(
                    "Code_", vipCode,
                    "TBDate_From", fdBeginTime.getString(),
                    "TBDate_To", fdEndTime.getString()
            ));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet ds = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            {
                ItField it = new ItField(grid);
                DateField col1 = new DateField(grid, Lang.as("异动日期"), "TBDate_");
                StringField col2 = new StringField(grid, Lang.as("异动单号"), "TBNo_", 4);
                CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
                DoubleField col4 = new DoubleField(grid, Lang.as("调整积分"), "Value_", 4);
                DoubleField col5 = new DoubleField(grid, Lang.as("充值/抵现"), "Amount_", 4);

                UserField col7 = new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName");
                DateTimeField col8 = new DateTimeField(grid, Lang.as("建档日期"), "AppDate_", 4);

                // The grid's second line holds the remark under an empty first cell. On desktop
                // that line is hidden when Remark_ is empty, and the remark cell spans every
                // master column except one. With the 8 master fields here, it spans 7.
                var line1 = grid.getLine(1);
                {
                    StringField fdItBlank = new StringField(line1, "", "_blank");
                    StringField col6 = new StringField(line1, Lang.as("备注"), "Remark_");
                }
                if (getClient().isPhone()) {
                    grid.addLine().addItem(col1, col3);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col2);
                    grid.addLine().addItem(col7, col8);
                } else {
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }
            }
        }
        return jspPage;
    }

    // 会员卡充值
    public IPage deposit() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmVipCard", Lang.as("客户会员维护"));
            header.addLeftMenu("TFrmVipCard.modify", Lang.as("修改会员卡"));
            header.setPageTitle(Lang.as("会员卡充值"));
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        {
            UISheetHelp section1 = new UISheetHelp(toolbar);
            {
                section1.addLine(Lang.as("注意：调整积分 = 充值金额 * 积分率，可修改(用于多充多送)！"));
                section1.addLine(Lang.as("注意：勾选充值金额转预收款保存后，充值金额将不会转化为积分，对应充值金额会生成该会员的收款单，赠送金额会生成该会员的应收减少单"));
                section1.addLine(Lang.as("注意：若勾选充值金额转预收款后，没有选择银行账户，则系统将取默认银行账户生成收款单"));
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            {
                UrlRecord url = section2.addUrl();
                {
                    url.setName(Lang.as("积分调整"));
                    url.setSite("TFrmVipCard.vipIntegralAdjustment");
                }
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify")) {
            jspPage.addScriptFile("js/base/TFrmVipCard_modify-2.js");
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("缓存出错了，找不到会员卡号！"));
                return jspPage;
            }

            ServiceSign svr = CrmServices.TAppVipCard.Download.callLocal(this, DataRow.of(
                    "Code_", code
            ));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow record = svr.dataOut().head();
            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmVipCard.deposit");
            form.setId("deposit");

            StringField fdCode = new StringField(form, Lang.as("会员卡号"), "Code_");
            {
                fdCode.setReadonly(true);
                form.current().setValue(fdCode.getField(), record.getString("Code_"));
            }
            StringField fdName = new StringField(form, Lang.as("会员姓名"), "Name_");
            {
                fdName.setReadonly(true);
                form.current().setValue(fdName.getField(), record.getString("Name_"));
            }
            StringField fdPhone = new StringField(form, Lang.as("手机号码"), "Phone_");
            {
                fdPhone.setReadonly(true);
                form.current().setValue(fdPhone.getField(), record.getString("Phone_"));
            }
            StringField fdLevel = new StringField(form, Lang.as("会员等级"), "Level_");
            {
                fdLevel.setReadonly(true);
                String levelName = "";
                switch (record.getInt("Level_")) {
                    case 0:
                        levelName = Lang.as("普通卡");
                        break;
                    case 1:
                        levelName = Lang.as("银卡");
                        break;
                    case 2:
                        levelName = Lang.as("金卡");
                        break;
                    case 3:
                        levelName = Lang.as("钻石卡");
                        break;
                    default:
                        levelName = "" + record.getInt("Level_");
                        break;
                }
                form.current().setValue(fdLevel.getField(), levelName);
            }
            DoubleField fdRate = new DoubleField(form, Lang.as("积分率"), "IntegralRate_");
            {
                fdRate.setReadonly(true);
                // The rate is shown as an integer because it is read with getInt.
                form.current().setValue(fdRate.getField(), record.getInt("IntegralRate_"));
            }
            StringField fdAmount = new StringField(form, Lang.as("充值金额"), "Amount_");
            {
                fdAmount.setPlaceholder(Lang.as("充值金额不允许小于零"));
                fdAmount.setOninput("setValues()");
            }
            StringField fdFreeAmount = new StringField(form, Lang.as("赠送金额"), "FreeAmount_");
            {
                fdFreeAmount.setPlaceholder(Lang.as("赠送金额不允许小于零"));
                fdFreeAmount.setOninput("setValues()");
            }

            StringField fdBankName = new StringField(form, Lang.as("银行账户"), "BankName_");
            {
                fdBankName.setPlaceholder(Lang.as("请选择银行(勾选充值金额转预收款需用到)"));
                fdBankName.setReadonly(true);
                fdBankName.setDialog("showsaBankNameDialog");
            }

            StringField fdValue = new StringField(form, Lang.as("调整积分"), "Values_");
            {
                fdValue.setPlaceholder(Lang.as("调整积分不允许小于零"));
                fdValue.setReadonly(true);
            }
            StringField fdRemark = new StringField(form, Lang.as("备注信息"), "Remark_");
            BooleanField fdAmountToARRB = new BooleanField(form, Lang.as("充值金额转预收款"), "AmountToARRB_");
            {
                form.current().setValue(fdAmountToARRB.getField(), record.getBoolean("AmountToARRB_"));
            }

            form.readAll();

            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            // The checks run in order and stop at the first failure, so only one message is shown
            // even when several values are wrong.
            if (fdAmount.getDouble() <= 0) {
                jspPage.setMessage(Lang.as("充值金额必须大于零！"));
                return jspPage;
            } else if (fdFreeAmount.getDouble() < 0) {
                jspPage.setMessage(Lang.as("赠送金额必须大于零！"));
                return jspPage;
            } else if (fdValue.getDouble() <= 0) {
                jspPage.setMessage(Lang.as("调整积分必须大于零"));
                return jspPage;
            }

            DataRow head = new DataRow();
            head.setValue("Code_", code);
            head.setValue("Amount_", fdAmount.getDouble());
            head.setValue("FreeAmount_", fdFreeAmount.getDouble());
            head.setValue("Value_", fdValue.getDouble());
            head.setValue("Remark_", fdRemark.getString());
            head.setValue("TB_", "VC");
            head.setValue("Code_", code);
            head.setValue("CusCode_", record.getString("CusCode_"));
            head.setValue("AmountToARRB_", fdAmountToARRB.getBoolean());
            head.setValue("BankName_", fdBankName.getString());

            ServiceSign appendSvr = CrmServices.TAppVipCard.Append2.callLocal(this, head);
            if (appendSvr.isFail()) {
                jspPage.setMessage(appendSvr.message());
                return jspPage;
            }

            if (fdAmountToARRB.getBoolean()) {
                StringBuilder msg = new StringBuilder(String.format(Lang.as("会员卡【%s】，充值金额成功，并生成单据："), code));
                DataSet dataOut = appendSvr.dataOut();
                // Each generated document gets a link whose page name is built from a
                // two-character piece of its TBNo_ taken with Utils.copy, giving
                // TFrmPaid<piece>.modify?tbNo=<number>.
                for (DataRow rs : dataOut) {
                    String tb = Utils.copy(rs.getString("TBNo_"), 1, 2);
                    msg.append(String.format("<a href=\"TFrmPaid%s.modify?tbNo=%s\">%s</a> ",
                            tb, rs.getString("TBNo_"), rs.getString("TBNo_")));
                }
                buff.setValue("msg", msg.toString());
            } else {
                buff.setValue("msg", String.format(Lang.as("会员卡【%s】，已成功充值金额【%s】，兑换调整积分【%s】"), code, fdAmount.getDouble(), fdValue.getDouble()));
            }
            return new RedirectPage(this, "TFrmVipCard.modify");
        }
    }

    // 更换会员卡
    public IPage replace() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmVipCard", Lang.as("客户会员维护"));
            header.addLeftMenu("TFrmVipCard.modify", Lang.as("修改会员卡"));
            header.setPageTitle(Lang.as("会员卡更换"));
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section1 = new UISheetHelp(toolbar);
            {
                section1.addLine(Lang.as("更换会员卡请依实际情况填写，请认真操作！"));
                section1.addLine(Lang.as("积分率：即10元积1分，不足10元的忽略。"));
                section1.addLine(Lang.as("积分兑换率：即抵1元所需积分（默认10积分抵一元）。"));
                section1.addLine("折扣率：默认设置为1(100%)，自行修改。若有打折，则不再积分！");
            }
            UISheetUrl section2 = new UISheetUrl(toolbar);
            {
                UrlRecord url = section2.addUrl();
                {
                    url.setName(Lang.as("会员管理"));
                    url.setSite("TFrmCusInfo1");
                }
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify")) {
            jspPage.addScriptFile("js/area/BaseArea.js");
            jspPage.addScriptFile("js/base/TFrmVipCard_modify-2.js");
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("缓存出错了，找不到会员卡号！"));
                return jspPage;
            }

            ServiceSign svr = CrmServices.TAppVipCard.Download.callLocal(this, DataRow.of(
                    "Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow ds = svr.dataOut().head();
            jspPage.addScriptCode(html -> {
                html.print("page_main();");
                html.print(String.format("chkRadType(%s);", ds.getInt("DisAcountType_")));
            });

            UIFormVertical form = jspPage.createForm();
            form.setAction("TFrmVipCard.replace");
            form.setId("replace");

            StringField fdOldCode = new StringField(form, Lang.as("旧会员卡号"), "OldCode_");
            {
                fdOldCode.setReadonly(true);
                form.current().setValue(fdOldCode.getField(), ds.getString("Code_"));
            }
            StringField fdName = new StringField(form, Lang.as("会员姓名"), "Name_");
            {
                form.current().setValue(fdName.getField(), ds.getString("Name_"));
                fdName.setShowStar(true);
                fdName.setRequired(true);
                fdName.setPlaceholder(Lang.as("会员姓名不能为空"));
            }
            StringField fdPhone = new StringField(form, Lang.as("手机号码"), "Phone_");
            {
                form.current().setValue(fdPhone.getField(), ds.getString("Phone_"));
                fdPhone.setShowStar(true);
                fdPhone.setRequired(true);
                fdPhone.setPlaceholder(Lang.as("手机号码不能为空"));
            }
            OptionField fdLevel = new OptionField(form, Lang.as("会员等级"), "Level_");
            {
                fdLevel.put("0", Lang.as("普通卡"));
                fdLevel.put("1", Lang.as("银卡"));
                fdLevel.put("2", Lang.as("金卡"));
                fdLevel.put("3", Lang.as("钻石卡"));
                form.current().setValue(fdLevel.getField(), ds.getInt("Level_"));
            }
            OptionField fdStatus = new OptionField(form, Lang.as("使用状态"), "Status_");
            {
                fdStatus.put("0", Lang.as("未使用"));
                fdStatus.put("1", Lang.as("已使用"));
                fdStatus.put("2", Lang.as("已停用"));
                form.current().setValue(fdStatus.getField(), ds.getInt("Status_"));
            }
            StringField fdTel1 = new StringField(form, Lang.as("电话号码"), "Tel1_");
            {
                form.current().setValue(fdTel1.getField(), ds.getString("Tel1_"));
            }
            BaseArea base = Application.getBean(this, BaseArea.class);
            OptionField fdArea1 = new OptionField(form, Lang.as("省份"), "Area1_");
            {
                List<String> area1 = base.getBaseArea("Area1_");
                if (area1.size() > 0) {
                    for (String area : area1) {
                        fdArea1.put(area, area);
                    }
                }
            }
            OptionField fdArea2 = new OptionField(form, Lang.as("城市"), "Area2_");
            OptionField fdArea3 = new OptionField(form, Lang.as("县区"), "Area3_");
            OptionField fdArea4 = new OptionField(form, Lang.as("街道"), "Area4_");
            {
                // The same cascade as in append: lower area lists are filled only when the level
                // above has a value, using backtick-joined keys.
                if (!"".equals(fdArea1.getString())) {
                    List<String> area2 = base.getBaseArea(fdArea1.getString());
                    for (String area : area2) {
                        fdArea2.put(area, area);
                    }
                }
                if (!"".equals(fdArea2.getString())) {
                    List<String> area3 = base.getBaseArea(String.format("%s`%s", fdArea1.getString(), fdArea2.getString()));
                    for (String area : area3) {
                        fdArea3.put(area, area);
                    }
                }
                if (!"".equals(fdArea3.getString())) {
                    List<String> area4 = base.getBaseArea(String.format("%s`%s`%s", fdArea1.getString(), fdArea2.getString(), fdArea3.getString()));
                    for (String area : area4) {
                        fdArea4.put(area, area);
                    }
                }
            }

            TextAreaField fdArea5 = new TextAreaField(form, Lang.as("详细地址"), "Area5_");
            {
                form.current().setValue(fdArea5.getField(), ds.getString("Area5_"));
            }
            StringField fdRemark = new StringField(form, Lang.as("备注信息"), "Remark_");
            form.current().setValue(fdRemark.getField(), ds.getString("Remark_"));

            DoubleField fdRadType = new DoubleField(form, Lang.as("积分优惠"), "RadType1", 4);
            fdRadType.setHtmType("radio");
            DoubleField fdIntegralRate = new DoubleField(form, Lang.as("积分率"), "IntegralRate_");
            form.current().setValue(fdIntegralRate.getField(), ds.getInt("IntegralRate_"));
            {
                fdIntegralRate.setRequired(true);
                fdIntegralRate.setPlaceholder(Lang.as("积分率不能为空"));
            }
            DoubleField fdExchange = new DoubleField(form, Lang.as("积分兑换率"), "Exchange_");
            form.current().setValue(fdExchange.getField(), ds.getInt("Exchange_"));
            {
                fdExchange.setRequired(true);
                fdExchange.setPlaceholder(Lang.as("积分兑换率不能为空"));
            }

            DoubleField fdRadType1 = new DoubleField(form, Lang.as("折扣优惠"), "RadType2", 4);
            fdRadType1.setHtmType("radio");
            DoubleField fdDiscount = new DoubleField(form, Lang.as("折扣率"), "Discount_");
            form.current().setValue(fdDiscount.getField(), ds.getDouble("Discount_"));
            {
                fdDiscount.setPlaceholder(Lang.as("折扣率不能为空"));
            }
            StringField fddisAcountType = new StringField(form, "", "disAcountType");
            {
                fddisAcountType.setHidden(true);
            }
            form.readAll();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));

            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }
            String disAcountType = getRequest().getParameter("disAcountType");
            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", ds.getString("CusCode_"));
            headIn.setValue("Name_", fdName.getString());
            headIn.setValue("Phone_", fdPhone.getString());
            headIn.setValue("Level_", fdLevel.getString());
            headIn.setValue("Status_", fdStatus.getString());
            headIn.setValue("Tel1_", fdTel1.getString());
            headIn.setValue("Area1_", fdArea1.getString());
            headIn.setValue("Area2_", fdArea2.getString());
            headIn.setValue("Area3_", fdArea3.getString());
            headIn.setValue("Area4_", fdArea4.getString());
            headIn.setValue("Area5_", fdArea5.getString());
            headIn.setValue("DisAcountType_", disAcountType);
            headIn.setValue("Remark_", fdRemark.getString());
            // The point balances come from the downloaded card, not from the form, so the
            // replacement cannot change them.
            headIn.setValue("Values_", ds.getInt("Values_"));
            headIn.setValue("UseValues_", ds.getInt("UseValues_"));
            headIn.setValue("OldCode_", code);
            headIn.setValue("Default_", false);
            if ("0".equals(disAcountType)) {
                headIn.setValue("IntegralRate_", fdIntegralRate.getString());
                headIn.setValue("Exchange_", fdExchange.getString());
                headIn.setValue("Discount_", 1);
            } else {
                headIn.setValue("DisAcountType_", 1);
                headIn.setValue("IntegralRate_", 0);
                headIn.setValue("Exchange_", 0);
                headIn.setValue("Discount_", fdDiscount.getString());
            }

            // After a failure, the buffered code still points at the old card.
            ServiceSign appendSvr = CrmServices.TAppVipCard.Append3.callLocal(this, headIn);
            if (appendSvr.isFail()) {
                return jspPage.setMessage(appendSvr.message());
            } else {
                String newCode = appendSvr.dataOut().head().getString("Code_");
                buff.setValue("msg", String.format(Lang.as("原会员卡【%s】已成功更换为【%s】"), code, newCode));
                buff.setValue("code", newCode);
            }
            return new RedirectPage(this, "TFrmVipCard.modify");
        }
    }

    /**
     * Runs the clearIntegral service with no input and puts its outcome into the list buffer. The
     * redirect to the list page shows that message once.
     */
    public IPage clearIntegral() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard")) {
            ServiceSign svr = CrmServices.TAppVipCard.clearIntegral.callLocal(this);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("所有可用会员卡积分已经全部清零！"));
            }
        }
        return new RedirectPage(this, "TFrmVipCard");
    }

    /**
     * The dialog page is used only to read the buffered card code and is never returned. Every
     * path, success or failure, redirects to modify with a message.
     */
    public IPage setDefault() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.modify")) {
            String cardNo = jspPage.getValue(buff, "code");
            if ("".equals(cardNo)) {
                buff.setValue("msg", Lang.as("缓存出错了，找不到会员卡号！"));
                return new RedirectPage(this, "TFrmVipCard.modify");
            }
            ServiceSign svr = CrmServices.TAppVipCard.setDefaultVipCard.callLocal(
                    this, DataRow.of("CardNo_", cardNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("成功设置为默认零售会员！"));
            }
            return new RedirectPage(this, "TFrmVipCard.modify");
        }
    }

    /**
     * Shows one checkbox per brand for the linked card. getAccredit returns one row per brand with
     * Accredit_. Each checkbox's value is the brand and its id is "brand" plus the row number, and
     * the label's forid uses the same id so clicking the label toggles the box. The card number
     * stays in this page's buffer for saveBrandInfo.
     */
    public IPage setShareBrand() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmVipCard", Lang.as("客户会员维护"));
            header.addLeftMenu("TFrmVipCard.modify", Lang.as("修改会员卡"));
            header.setPageTitle(Lang.as("设置品牌授权"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.setShareBrand")) {
            jspPage.addScriptFile("js/base/membership/TFrmVipCard_setShareBrand.js");
            String cardNo = jspPage.getValue(buff, "cardNo");
            jspPage.addScriptCode(html -> html.print("page_main();"));
            if ("".equals(cardNo)) {
                jspPage.setMessage(Lang.as("互联卡号不允许为空！"));
                return jspPage;
            }

            ServiceSign svr = CrmServices.TAppCusShareBrand.getAccredit.callLocal(
                    this, DataRow.of("LinkCard_", cardNo));
            if (svr.isFail()) {
                // The service message is escaped before it is placed into the page.
                return jspPage.setMessage(escapeHtml(svr.message()));
            }

            DataSet dataOut = svr.dataOut();
            UIGroupBox box = new UIGroupBox(jspPage.getContent());
            while (dataOut.fetch()) {
                Block114 b114 = new Block114(box);
                {
                    b114.getLabel().setText(dataOut.getString("Brand_"));

                    b114.getCheckBox().setValue(dataOut.getString("Brand_"));
                    if (dataOut.getBoolean("Accredit_")) {
                        b114.getCheckBox().setChecked(true);
                    }
                    String checkBoxID = "brand" + dataOut.recNo();
                    b114.getCheckBox().setId(checkBoxID);

                    b114.getLabelBox().setForid(checkBoxID);
                    b114.getLabelBox().setText(Lang.as("授权"));
                }
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            {
                section1.addLine(Lang.as("授权品牌库存分享与品牌基本资料设置一致"));
                section1.addLine(Lang.as("互联卡号：") + escapeHtml(cardNo));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists cards whose point rate divided by the redemption rate is above 0.1, according to the
     * help line. For example, rate 1 with 5 points per unit gives 0.2 and is listed, while 1 with
     * 100 gives 0.01 and is not. The selection itself is made by the searchExchangeError service.
     */
    public IPage checkExchangeError() {
        UICustomPage page = new UICustomPage(this);
        {
            UIHeader header = page.getHeader();
            header.addLeftMenu("TFrmVipCard", Lang.as("客户会员维护"));
            header.setPageTitle(Lang.as("积分兑换率异常检查"));
        }

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("此处仅显示 (积分率/积分兑换率) > 0.1 的会员信息");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.checkExchangeError")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("TFrmVipCard.checkExchangeError");
            StringField fdSearchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            OptionField fdStatus = new OptionField(search, Lang.as("使用状态"), "Status_");
            {
                fdStatus.put("", Lang.as("所有状态"));
                fdStatus.put("0", Lang.as("未使用"));
                fdStatus.put("1", Lang.as("已使用"));
                fdStatus.put("2", Lang.as("已停用"));
            }
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            LocalService svr = new LocalService(this, CrmServices.TAppVipCard.searchExchangeError.id());
            // The whole search row, text and status, is copied into the service head as the
            // filter.
            svr.dataIn().head().copyValues(search.current());
            if (!svr.exec()) {
                page.setMessage(svr.message());
                return page;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("手机号"), "Phone_", 6);
                VipField col2 = new VipField(grid, Lang.as("会员名称"), "Code_", "Name_");
                col2.setShortName("");
                CusField col3 = new CusField(grid, Lang.as("默认客户"), "CusCode_", "CusName_");
                RadioField col4 = new RadioField(grid, Lang.as("状态"), "Status_", 3);
                col4.setAlign("center");
                col4.add(new String[]{Lang.as("未使用"), Lang.as("已使用"), Lang.as("已停用")});
                DoubleField col5 = new DoubleField(grid, Lang.as("可用分"), "EffectValues_");
                DoubleField col6 = new DoubleField(grid, Lang.as("积分率"), "IntegralRate_");
                DoubleField col7 = new DoubleField(grid, Lang.as("积分兑换率"), "Exchange_");
                DoubleField col8 = new DoubleField(grid, "积分率/积分兑换率", "Rate");

                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col2).setTable(true);
                    grid.addLine().addItem(col1, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8).setTable(true);
                }
            }
        }
        return page;
    }

    /**
     * Writes a plain-text reply straight to the response instead of returning a page. The linked
     * card comes from the setShareBrand buffer and the brand from the request, and both are
     * required. Accredit_ is true only when the "accredit" parameter is exactly "true". The brand
     * is escaped in the success text.
     */
    public void saveBrandInfo() throws IOException {
        UICustomPage jspPage = new UICustomPage(this);
        PrintWriter out = getResponse().getWriter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmVipCard.setShareBrand")) {
            String linkCard = jspPage.getValue(buff, "cardNo");
            if ("".equals(linkCard)) {
                out.print(Lang.as("互联卡号不允许为空！"));
                return;
            }

            String brand = getRequest().getParameter("brand");
            if (Utils.isEmpty(brand)) {
                out.print(Lang.as("品牌不允许为空！"));
                return;
            }

            boolean accredit = "true".equals(getRequest().getParameter("accredit"));
            ServiceSign svr = CrmServices.TAppCusShareBrand.setAccredit.callLocal(this, DataRow.of(
                    "CardNo_", linkCard,
                    "Brand_", brand,
                    "Accredit_", accredit));
            if (svr.isFail()) {
                out.print(svr.message());
            } else {
                out.print(String.format("【%s】 %s！", escapeHtml(brand), accredit ? Lang.as("授权成功") : Lang.as("已取消授权")));
            }
        }
    }

    /**
     * Escapes the five HTML-special characters, and null becomes "". For example, Tom's <b>
     * becomes Tom&#39;s &lt;b&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        // Each character is handled once, so text that already contains entities is escaped again;
        // for example, "&amp;" becomes "&amp;amp;".
        for (char c : text.toCharArray()) {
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

    /**
     * Sends a function id through the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
