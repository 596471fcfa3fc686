/*
 * Manages link applications between the current customer and other enterprises. execute reads the
 * mobile number and customer code, asks the link service for the customer's status and redirects.
 * If an upstream supplier code exists it goes to showConnect, which shows the link card and a
 * button to enable or disable it. Otherwise it goes to showUnunited, which searches enterprises
 * and offers apply or cancel links. createApply, cancelApply and updateFinal each write a result
 * message into the per-user buffer of the page that reads it, then redirect to FrmApplyLink so
 * execute routes to the right page again.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.SvrApplyLink;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.csp.api.ApiApplyLink;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

/**
 * Registered as a web form requiring sell.base.manage; prototype scope makes Spring create a new
 * instance per lookup, so injected fields are not shared between requests.
 */
@Webform(module = "TLink", group = MenuGroupEnum.日常操作, name = "互联申请管理")
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class FrmApplyLink extends CustomForm {
    /**
     * Used only in showUnunited, to read the current corporation's industry code.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Used only by createApply; the other service calls go through CspServer with ApiApplyLink or
     * ApiLinkCard2.
     */
    @Autowired
    private SvrApplyLink svrApplyLink;

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // Two buffers are opened: this form's own, and the customer-modify form's, which is used
        // only to hand back an error message on redirect; try-with-resources closes both.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "FrmApplyLink"
        );
             MemoryBuffer buffCus = new MemoryBuffer(
                     BufferType.getUserForm,
                     getUserCode(),
                     "TFrmCusInfo.modify"
             )
        ) {
            // 取得本企业资料与挂靠的供应商或上级客户的互联状况
            String mobile = jspPage.getValue(buff, "mobile");
            String cusCode = jspPage.getValue(buff, "cusCode");

            // An empty mobile aborts before any service call: the message is stored for
            // TFrmCusInfo.modify and the user is sent back there.
            if ("".equals(mobile)) {
                buffCus.setValue("msg", Lang.as("手机号码不允许为空！"));
                return new RedirectPage(this, "TFrmCusInfo.modify");
            }

            // Only the customer code is sent; the mobile number is used just for the check above
            // and as a parameter for showUnunited.
            DataSet svr = CspServer.target(ApiApplyLink.class).getLinkStatus(this, DataRow.of(
                    "CusCode_", cusCode
            ));

            // On a service failure the page is rendered with the message only, without
            // redirecting.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataRow head = svr.head();

            UrlRecord url = new UrlRecord();

            // 判断当前客户是否存在互联状态
            if (head.getBoolean("ExistLink")) {
                url.putParam("ExistLink", "true");
            } else {
                url.putParam("ExistLink", "false");
            }

            // A non-empty UpSupCode_ means the customer is already attached upstream; for example
            // UpSupCode_ "S1" with CardNo_ "C1" redirects to showConnect with cardNo=C1, while an
            // empty value redirects to showUnunited carrying CusCode_ and Mobile_. ExistLink is
            // attached in both cases.
            if (!"".equals(head.getString("UpSupCode_"))) {// 展示互联的上级
                url.setSite("FrmApplyLink.showConnect");
                url.putParam("cardNo", head.getString("CardNo_"));
            } else {// 展示未互联的客户
                url.putParam("CusCode_", cusCode);
                url.putParam("Mobile_", mobile);
                url.setSite("FrmApplyLink.showUnunited");
            }

            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * Shows one link card as a read-only vertical form, plus a footer button that toggles the
     * card's Final_ flag through updateFinal.
     */
    public IPage showConnect() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("TFrmCusInfo", Lang.as("客户管理"));
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.setPageTitle(Lang.as("互联管理"));

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "FrmApplyLink.showConnect"
        )) {
            String cardNo = jspPage.getValue(buff, "cardNo");

            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            // The form's action is FrmApplyLink.detail; all its fields are read-only.
            search.setAction("FrmApplyLink.detail");
            search.setId("modify");

            //获取互联卡资料
            DataSet dataOut = CspServer.target(ApiLinkCard2.class).Download(this, DataRow.of(
                    "CardNo_", cardNo
            ));

            // Failure and an empty result give different messages, and neither path adds the
            // toggle button.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            } else if (dataOut.eof()) {
                jspPage.setMessage(String.format(Lang.as("未找到此互联卡 %s 的相关信息！"), cardNo));
                return jspPage;
            }

            // The button always sends the opposite of the current flag: a card with Final_ true
            // gets final=false (disable), a card with Final_ false gets final=true (enable).
            if (dataOut.getBoolean("Final_")) {
                footer.addButton(Lang.as("停用互联卡"), String.format("FrmApplyLink.updateFinal?cardNo=%s&final=false", cardNo));
            } else {
                footer.addButton(Lang.as("启用互联卡"), String.format("FrmApplyLink.updateFinal?cardNo=%s&final=true", cardNo));
            }

            // Binds the form to the card row, so the fields below display that row's values.
            search.setRecord(dataOut.current());

            StringField col1 = new StringField(search, Lang.as("互联卡号"), "CardNo_");
            col1.setReadonly(true);
            StringField col3 = new StringField(search, Lang.as("下游帐套"), "CusCode_");
            col3.setReadonly(true);
            StringField col4 = new StringField(search, Lang.as("下游简称"), "CusName");
            col4.setReadonly(true);
            StringField colup = new StringField(search, Lang.as("客户类型"), "CusUPLevel_");
            colup.setReadonly(true);
            // The level is shown as text by threshold: values below 3 display as enterprise user,
            // so 2 gives 企业用户 and 3 or more gives 会员用户.
            colup.createText((DataRow row2, HtmlWriter html) -> {
                int cusUPLevel = row2.getInt("CusUPLevel_");
                html.println(cusUPLevel < 3 ? Lang.as("企业用户") : Lang.as("会员用户"));
            });
            StringField col9 = new StringField(search, Lang.as("互联状态"), "Final_");
            // Final_ true shows linked; Final_ false with an upstream supplier code shows
            // disabled; Final_ false with no code shows application pending.
            col9.createText((DataRow row2, HtmlWriter html) -> {
                if (!row2.getBoolean("Final_")) {
                    if (!"".equals(row2.getString("UpSupCode_"))) {
                        html.print(Lang.as("停用"));
                    } else {
                        html.print(Lang.as("互联申请中"));
                    }
                } else {
                    html.print(Lang.as("已互联"));
                }
            });
            col9.setReadonly(true);
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("显示已连接客户信息"));
            // One-shot message left by updateFinal: it is shown once and then cleared, so
            // reloading the page does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    public IPage showUnunited() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The industry code decides below whether the create-basic-edition button is offered;
        // corporations with YJ003 never get it.
        String industryCode = ourInfoList.getIndustryCode(getCorpNo());

        header.addLeftMenu("TFrmCusInfo", Lang.as("客户管理"));
        header.addLeftMenu("TFrmCusInfo.modify", Lang.as("修改客户资料"));
        header.setPageTitle(Lang.as("互联管理"));

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "FrmApplyLink.showUnunited"
        )) {
            //取得要搜寻的客户代码
            String cusCode = jspPage.getValue(buff, "CusCode_");

            // The search form posts back to showUnunited itself, so a query reloads this same
            // method with the entered values.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmApplyLink.showUnunited");
            //隐藏，存预设值使用
            StringField col2 = new StringField(search, Lang.as("客户代码"), "CusCode_");
            col2.setHidden(true);
            col2 = new StringField(search, Lang.as("电话号码"), "Mobile_");
            col2.setHidden(true);
            col2 = new StringField(search, Lang.as("客户简称"), "CusName_");
            col2.setReadonly(true);
            col2 = new StringField(search, Lang.as("互联状态"), "StatusName_");
            col2.setReadonly(true);

            // The customer's short name is looked up by cusCode in a batch entity cache and
            // written into both the current record and the search buffer.
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            search.current().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            search.getBuffer().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            search.current().setValue("StatusName_", Lang.as("未互联"));

            // parseBoolean yields true only for the text true, ignoring case. A missing or other
            // value therefore shows the CorpNo_ input, the query button and, unless the industry
            // is YJ003, the create-basic-edition button.
            if (Boolean.parseBoolean(jspPage.getValue(buff, "ExistLink"))) {// 如果已经连接就不显示此按钮
                search.getButtons();
            } else {
                if (!"YJ003".equals(industryCode)) {
                    footer.addButton(Lang.as("建立普及版"), String.format("TFrmCusInfo.createCorpNo?code=%s", cusCode));
                }

                StringField fdCorpNo = new StringField(search, Lang.as("企业编号"), "CorpNo_");
                fdCorpNo.setAutofocus(true);
                new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            }
            search.readAll();

            // The request row holds CusCode_, Mobile_, CusName_, StatusName_ and, when that input
            // is shown, CorpNo_.
            DataSet dataOut = CspServer.target(ApiApplyLink.class).searchLinkCus(this, search.current());
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }

            // 显示已申请的客户清单
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            AbstractField col1 = new StringField(grid, Lang.as("企业编号"), "CorpNo_", 4);
            AbstractField col3 = new StringField(grid, Lang.as("企业简称"), "ShortName_", 6).setShortName("");
            AbstractField col4 = new StringField(grid, Lang.as("互联状态"), "final", 4);
            // A row without a card number is shown as not applied; with a card, Final_ chooses
            // between linked and application pending.
            col4.createText((DataRow row2, HtmlWriter html) -> {
                if (!"".equals(row2.getString("CardNo_"))) {
                    if (row2.getBoolean("Final_")) {
                        html.print(Lang.as("已互联"));
                    } else {
                        html.print(Lang.as("互联申请中"));
                    }
                } else {
                    html.print(Lang.as("未申请互联"));
                }
            });

            AbstractField col6 = new StringField(grid, Lang.as("互联卡号"), "CardNo_", 4);
            // Each card number links to TFrmVineLinkReg.detail for that card.
            col6.createUrl((DataRow row2, UrlRecord url) -> {
                url.setSite("TFrmVineLinkReg.detail");
                url.putParam("cardNo", row2.getString("CardNo_"));
            });

            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // The label is set per row inside the URL callback: a pending card links to
            // cancelApply; a linked card gets an empty label; a row without a card links to
            // createApply with the row's CorpNo_ and the searched CusCode_.
            opera.createUrl((DataRow row2, UrlRecord url) -> {
                if (!"".equals(row2.getString("CardNo_"))) {
                    if (!row2.getBoolean("Final_")) {
                        url.setSite("FrmApplyLink.cancelApply");
                        url.putParam("cardNo", row2.getString("CardNo_"));
                        opera.setValue(Lang.as("取消申请"));
                    } else {
                        opera.setValue("");
                    }
                } else {
                    url.setSite("FrmApplyLink.createApply");
                    url.putParam("corpNo", row2.getString("CorpNo_"));
                    url.putParam("cusCode", search.current().getString("CusCode_"));
                    opera.setValue(Lang.as("互联申请"));
                }
            });

            // On phones the grid uses two lines per record: icon, short name and operation first,
            // then corporation number and status as a table.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col4).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("申请与其他客户互联"));
            section1.addLine(Lang.as("建立普及版功能是直接建立普及版帐套并且和当前客户进行互联"));
            // Same one-shot message handling as showConnect; here the text comes from createApply
            // or cancelApply.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Writes into the showUnunited buffer because that page is the one that shows and clears the
     * message after the redirect through execute.
     */
    public IPage createApply() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "FrmApplyLink.showUnunited"
        )) {
            String corpNo = getRequest().getParameter("corpNo");
            String cusCode = getRequest().getParameter("cusCode");
            // Unlike the other actions, the application is created through the injected local
            // service rather than CspServer.
            DataSet svr = svrApplyLink.createApply(this, DataRow.of(
                    "CorpNo_", corpNo,
                    "CusCode_", cusCode
            ));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("互联申请已发送，等待对方同意！"));
            return new RedirectPage(this, "FrmApplyLink");
        }
    }

    /**
     * Cancels a pending application by card number; the result text goes to the showUnunited
     * buffer for display there.
     */
    public IPage cancelApply() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "FrmApplyLink.showUnunited"
        )) {
            String cardNo = getRequest().getParameter("cardNo");
            DataSet svr = CspServer.target(ApiApplyLink.class).cancelApply(this, DataRow.of(
                    "CardNo_", cardNo
            ));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("互联申请已取消！"));
            }
            return new RedirectPage(this, "FrmApplyLink");
        }
    }

    /**
     * The final parameter comes from the button built in showConnect and is sent to the service as
     * text. The success message is chosen by parseBoolean, so any value other than true reports
     * disabled.
     */
    public IPage updateFinal() {
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "FrmApplyLink.showConnect"
        )) {
            String cardNo = getRequest().getParameter("cardNo");
            String finalStatus = getRequest().getParameter("final");
            DataSet svr = CspServer.target(ApiApplyLink.class).updateFinal(this, DataRow.of(
                    "CardNo_", cardNo,
                    "Final_", finalStatus
            ));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Boolean.parseBoolean(finalStatus) ? Lang.as("互联已启用") : Lang.as("互联已停用！"));
            }
            return new RedirectPage(this, "FrmApplyLink");
        }
    }

    /**
     * Method dispatch is left entirely to the default implementation of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
