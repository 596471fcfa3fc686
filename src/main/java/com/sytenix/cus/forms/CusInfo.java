/*
 * Builds the profile card page for one customer whose code comes from the request. The customer
 * row is fetched through the CRM Download service, locally or, when a subCorpNo parameter is
 * present, remotely under a RemoteToken for that sub-corporation. Three cards are then rendered:
 * basic info, trading figures from getOrdInfo, and account-set status. The code parameter is
 * URL-encoded for links and HTML-escaped for display, and the url parameter becomes a back link
 * only when isLocalUrl accepts it. A one-shot message kept in the user's form buffer under
 * "SupInfo" is shown and cleared last.
 */
package com.sytenix.cus.forms;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowExportCusInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetCard;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;

@LastModified(name = "张三", date = "2023-09-27")
@Webform(module = "my", name = "客户基本资料", group = MenuGroupEnum.其它工具)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class CusInfo extends CustomForm {

    public static final String ObjCusType = "1001";

    @Override
    public IPage execute() throws DataValidateException {

        // 页面控制
        UICustomPage jspPage = new UICustomPage(this);

        // 页头设置
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("客户资料卡"));
        jspPage.addCssFile("css/sheetCard.css");
        String url = this.getRequest().getParameter("url");
        String subCorpNo = this.getRequest().getParameter("subCorpNo");
        // When the url parameter is missing or rejected, phones get a history-back link and other
        // clients get no back link at all.
        if (url != null && isLocalUrl(url)) {
            header.addLeftMenu(url, Lang.as("返回上一级"));
        } else {
            if (this.getClient().isPhone()) {
                header.addLeftMenu("javascript: history.go(-1);", Lang.as("返回"));
            }
        }

        // 获取客户编号
        String cusCode = this.getRequest().getParameter("code");
        // The check must come before encoding, because URLEncoder.encode throws on a null string;
        // an empty or missing code ends the request with this message.
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), Utils.isEmpty(cusCode));
        // The same code is kept in two forms: cusCodeParam goes into href query strings and
        // cusCodeText into visible text, so "A&B" becomes "A%26B" in links and "A&amp;B" on
        // screen.
        String cusCodeParam = URLEncoder.encode(cusCode, StandardCharsets.UTF_8);
        String cusCodeText = escapeHtml(cusCode);

        // 界面预设
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("可点击每个模块的相关链接查看/操作具体内容"));

        // 取得当前客户资料
        ServiceSign svr;
        // Without subCorpNo the customer is read from the current corporation; with it, the same
        // Download service runs against that sub-corporation.
        if (Utils.isEmpty(subCorpNo)) {
            svr = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Code_", cusCode));
        } else {
            svr = CrmServices.TAppCusInfo.Download.callRemote(new RemoteToken(this, subCorpNo),
                    DataRow.of("Code_", cusCode));
        }
        // A failed call replaces the page with the service message, while a successful call with
        // no rows means the customer is missing or not one the user is responsible for.
        if (svr.isFail())
            return jspPage.setMessage(svr.dataOut().message());
        DataSet dataOut = svr.dataOut();
        if (dataOut.eof()) {
            return jspPage
                    .setMessage(Lang.as("查不到此客户或此客户不是您的主责业务客户"));
        }

        // 加载客户类型
        boolean isEntrustSale = dataOut.current().hasValue("EntrustCode_") && !dataOut.current().getBoolean("IsEntrust_");
        int salesMode = dataOut.getInt("SalesMode_");
        String cusType = "";
        // Mode 1 adds a link to the member-card list, and mode 2 prints the obsolete label
        // followed by 2. Any other value prints the illegal label followed by the number, so 5
        // gives that label plus "5".
        switch (salesMode) {
        case 0:
            cusType = Lang.as("批发流程");
            break;
        case 1:
            cusType = String.format("%s(<a href=\"TFrmVipCard?cusCode=%s\">%s</a>)",
                    Lang.as("零售流程"), cusCodeParam, Lang.as("会员列表"));
            break;
        case 2:
            cusType = Lang.as("过时类型") + 2;
        	break;
        default:
            cusType = Lang.as("非法类型") + salesMode;
            break;
        }

        // 决定加载哪个表单
        String link;
        if (isEntrustSale) {
            link = "FrmCusSaleInfo";
        } else {
            // Mode 0 is edited in TFrmCusInfo and every other mode in TFrmCusInfo1.
            switch (salesMode) {
            case 0:
                link = "TFrmCusInfo";
                break;
            default:
                link = "TFrmCusInfo1";
                break;
            }
        }

        // The caption carries a modify link such as "TFrmCusInfo1.modify?code=...", but an
        // Accredit_ value of -1 blanks it so the caption has no edit link.
        String title = String.format("<a href=\"%s.modify?code=%s\">%s</a>", link,
                cusCodeParam, Lang.as("修改"));
        if (dataOut.getInt("Accredit_") == -1)
            title = "";
        String mobile = dataOut.getString("Mobile_");
        // On phones the number becomes a link that opens FrmCusCare.append prefilled with this
        // customer and mobile.
        if (this.getClient().isPhone())
            mobile = String.format("<a href=\"FrmCusCare.append?cusCode=%s&mobile=%s\">%s</a>", cusCodeParam, mobile, mobile);

        UISheetCard card1 = new UISheetCard(jspPage.getDocument().getContent());
        card1.setCaption(String.format(Lang.as("基本信息%s"), title));
        new UIText(card1).setText(String.format(Lang.as("客户代码：%s"), cusCodeText));
        new UIText(card1).setText(String.format(Lang.as("客户简称：%s"), dataOut.getString("ShortName_")));
        new UIText(card1).setText(String.format(Lang.as("客户类型：%s"), cusType));
        new UIText(card1).setText(String.format(Lang.as("联系人：%s"), dataOut.getString("Contact_")));
        new UIText(card1).setText(String.format(Lang.as("手机：%s"), mobile));

        // 地址
        boolean isCustomer = "171003".equals(this.getCorpNo());
        // The address line appears for any corporation other than 171003; for that one it appears
        // only when the AllowExportCusInfo option is on.
        if (!isCustomer)
            new UIText(card1).setText(String.format(Lang.as("地址：%s"), dataOut.getString("Address_")));
        else if (AllowExportCusInfo.isOn(this))
            new UIText(card1).setText(String.format(Lang.as("地址：%s"), dataOut.getString("Address_")));

        {
            UISheetCard card = new UISheetCard(jspPage.getDocument().getContent());
            // 销售对账
            String checkAR = String.format("<a href=\"TFrmCheckAR?SearchText_=%s\">%s</a>", cusCodeParam,
                    Lang.as("销售对账单"));
            card.setCaption(String.format(Lang.as("交易信息 %s"), checkAR));

            // 本月销售、退货
            DataRow record = this.getOrdInfo(cusCode);
            new UIText(card)
                    .setText(String
                            .format(Lang.as("本月销售：笔数 %s，金额 %s"), record.getInt("TInNum_"),
                                    record.getDouble("TInOriAmount_")));
            new UIText(card)
                    .setText(String
                            .format(Lang.as("本月退货：笔数 %s， 金额 %s"), record.getInt("TOutNum_"),
                                    record.getDouble("TOutOriAmount_")));

            // 应收账款
            new UIText(card)
                    .setText(String.format(Lang.as("应收账款：%s"), record.getDouble("EndAmount_")));

            // 授信额度[流程：部份流程设置此项]
            String creditLimit = String.format(
                    "%s%s（<a href=\"TFrmCusCreditLimit?cusCode=%s\">%s</a>）",
                    Lang.as("授信额度："),
                    Utils.formatFloat("0.##", dataOut.getDouble("AllowAmount_")),
                    cusCodeParam, Lang.as("设置"));
            // Mode 0 shows a link to set the credit limit, and other modes show the amount only.
            // Pattern 0.## trims trailing zeros, so 300.00 shows as 300 and 1200.5 as 1200.5.
            if (salesMode != 0) {
                creditLimit = String.format("%s%s", Lang.as("授信额度："),
                        Utils.formatFloat("0.##", dataOut.getDouble("AllowAmount_")));
            }

            new UIText(card).setText(creditLimit);

            // 链接
            String salesLink = String.format(
                    "<a href=\"TSchCurrentSale05?cusCode=%s\">%s</a>", cusCodeParam,
                    Lang.as("单品销售分析"));
            new UIText(card).setText(salesLink);
        }

        {
            UISheetCard card = new UISheetCard(jspPage.getDocument().getContent());
            card.setCaption(Lang.as("帐套信息"));

            // 开通帐套
            boolean vineCorp = !Utils.isEmpty(dataOut.getString("VineCorp_"));
            String isVineCorp = vineCorp ? Lang.as("是") : Lang.as("否");
            new UIText(card)
                    .setText(String.format(Lang.as("开通帐套：%s"), isVineCorp));

            // 帐套编号
            if (vineCorp) {
                new UIText(card).setText(String
                        .format(Lang.as("帐套编号：%s"), dataOut.getString("VineCorp_")));
            }
        }

        // 接收通知
        try(MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SupInfo")) {
            // The message is shown once and reset to an empty string, so a later visit does not
            // repeat it; try-with-resources closes the buffer afterwards.
            String msg = buff.getString("msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * 获取指定客户的销售与款项信息
     *
     * @param cusCode 客户代码
     * @return 返回一个DataRow对象,TInNum_：销售笔数, TInOriAmount_：销售金额,
     * TOutNum_：退货笔数,TOutOriAmount_ ：退货金额 EndAmount_ ：应收账款
     */
    private DataRow getOrdInfo(String cusCode) throws DataValidateException {
        // Fills one row with exactly the five fields the page reads, combining the CRM order-info
        // call for sales and returns with the finance AR call for the receivable.
        DataRow record = new DataRow();

        // 取得本月销售与退货
        String TBDate_From = new Datetime().toMonthBof().toString();
        String TBDate_To = new Datetime().toMonthEof().toString();
        DataRow headIn = new DataRow();
        headIn.setValue("TBDate_From", TBDate_From);
        headIn.setValue("TBDate_To", TBDate_To);
        headIn.setValue("CusCode_", cusCode);
        ServiceSign svr = CrmServices.TAppCusInfo.getOrdInfo.callLocal(this,
                headIn);
        if (svr.isFail())
            throw new DataValidateException(svr.dataOut().message());
        DataSet dataOut = svr.dataOut();
        record.setValue("TInNum_", dataOut.getInt("TInNum_"));
        record.setValue("TInOriAmount_", dataOut.getDouble("TInOriAmount_"));
        record.setValue("TOutNum_", dataOut.getInt("TOutNum_"));
        record.setValue("TOutOriAmount_", dataOut.getDouble("TOutOriAmount_"));


        //取得应收帐款
        String YMFrom = new Datetime().getYearMonth();
        // Both ends are the current year-month, so the AR query covers a single month; the code is
        // sent as both CusCode_ and SearchText_.
        String YMTo = new Datetime().getYearMonth();

        DataRow dataIn2 = new DataRow();
        dataIn2.setValue("YMFrom_", YMFrom);
        dataIn2.setValue("YMTo_", YMTo);
        dataIn2.setValue("CusCode_", cusCode);
        dataIn2.setValue("SearchText_", cusCode);
        ServiceSign svr2 = FinanceServices.TAppTranAR.getARInfo2.callLocal(this, dataIn2);
        if (svr2.isFail())
            throw new DataValidateException(svr2.dataOut().message());
        DataSet dataOut2 = svr2.dataOut();
        // An AR result with no rows yields a receivable of 0 instead of an error.
        record.setValue("EndAmount_", dataOut2.eof() ? 0 : dataOut2.getDouble("EndAmount_"));
        return record;
    }

    private static boolean isLocalUrl(String url) {
        String value = url.replaceAll("[\\x00-\\x20]", "").replace('\\', '/');
        return !value.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*") && !value.startsWith("//");
    }

    private static String escapeHtml(String text) {
        // Ampersands are replaced first so that entities produced by the later replacements are
        // not escaped again; for example "<a>" becomes "&lt;a&gt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
