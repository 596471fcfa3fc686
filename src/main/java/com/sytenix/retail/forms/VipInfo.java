/*
 * Builds a web page showing one member card. It reads the card code from the request parameter
 * "code" and loads the card through a local CRM service call. It then loads this month's
 * receivable figures through a trade service call and shows them in a second card, with links to
 * receipt and adjustment forms. An empty code or a failed service call sets the message on the
 * page and returns it early.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetCard;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "my", name = "会员基本资料", group = MenuGroupEnum.其它工具)
@Permission("other.vipcard.manage")
@Component
@Scope("prototype")
public class VipInfo extends CustomForm {

    /**
     * The page is created first so that every early exit, including the empty-code check, can
     * return it carrying a message.
     */
    public IPage execute() {
        // 创建页面对象
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/sheetCard.css");

        // 左侧菜单
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("显示会员用户基本信息和操作"));

        // 页面标题设置
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("会员基本资料"));

        // 默认显示内容部份
        String cardNo = getRequest().getParameter("code");
        // Both a missing parameter (null) and an empty string are rejected before any service is
        // called.
        if (cardNo == null || "".equals(cardNo)) {
            jspPage.setMessage(Lang.as("会员代码不允许为空！"));
            return jspPage;
        }

        // 提取会员卡信息
        ServiceSign svrCard = CrmServices.TAppVipCard.Download.callLocal(this,
                DataRow.of("Code_", cardNo));
        // On failure the service's own message is shown, and the head row below is read only after
        // a successful call.
        if (svrCard.isFail()) {
            jspPage.setMessage(svrCard.dataOut().message());
            return jspPage;
        }
        DataRow headOut = svrCard.dataOut().head();
        // 呈现会员资料
        UISheetCard cardSection = new UISheetCard(jspPage.getDocument().getContent());
        cardSection.setCaption(Lang.as("基本资料"));
        // Checks the update action on the same permission code that guards the page, so users who
        // can view but not update see the card without the modify link.
        boolean allowModify = SecurityPolice.check(this, "other.vipcard.manage", "update");
        if (allowModify) {
            cardSection.getUrl().setName(Lang.as("修改")).setUrl(String.format("TFrmVipCard.modify?code=%s", cardNo));
        }
        new UIText(cardSection)
                .setText(String.format("零售客户：%s(%s)", headOut.getString("CusName_"), headOut.getString("CusCode_")));
        new UIText(cardSection).setText(String.format(Lang.as("会员名称：%s"), headOut.getString("Name_")));// 会员名称
        new UIText(cardSection).setText(String.format(Lang.as("会员卡号：%s"), headOut.getString("Code_")));// 会员卡号
        new UIText(cardSection).setText(String.format(Lang.as("电话号码：%s"), headOut.getString("Phone_")));// 手机号码
        // Available points are Values_ minus UseValues_; e.g. 120.0 earned and 45.5 used shows
        // 74.5.
        new UIText(cardSection).setText(
                String.format(Lang.as("可用积分：%s"), headOut.getDouble("Values_") - headOut.getDouble("UseValues_")));
        // Only the value 0 selects the points-based label; every other value falls to the discount
        // label.
        if (headOut.getInt("DisAcountType_") == 0) {
            new UIText(cardSection)
                    .setText(String.format(Lang.as("优惠方式：%s"), Lang.as("积分优惠")));
        } else {
            new UIText(cardSection)
                    .setText(String.format(Lang.as("优惠方式：%s"), Lang.as("打折优惠")));
        }

        // AR呈现动作
        // AR计算（查询当前年月的数据）
        DataRow headIn = new DataRow();
        headIn.setValue("CardNo_", cardNo);
        // YMFrom_ and YMTo_ both get the current year-month, so the receivable query covers only
        // the current month.
        headIn.setValue("YMFrom_", new FastDate().getYearMonth());
        headIn.setValue("YMTo_", new FastDate().getYearMonth());
        ServiceSign svrAR = TradeServices.TAppCheckVipAR.getVipAR.callLocal(this, headIn);
        if (svrAR.isFail()) {
            jspPage.setMessage(svrAR.dataOut().message());
            return jspPage;
        }

        DataSet dataOut = svrAR.dataOut();
        // 定义区块信息
        UISheetCard arSection = new UISheetCard(jspPage.getDocument().getContent());
        arSection.setCaption(Lang.as("应收账款"));
        UrlMenu url = arSection.getUrl();
        url.setName(Lang.as("+收款单"));
        url.setUrl(String.format("TFrmPaidAR.append2?cardNo=%s", cardNo));

        // 呈现客户应收变化情况
        double initAmount = 0, addAmount = 0, actualAmount = 0, adjAmount = 0, endAmount = 0;
        // Only the current (first) row is read; with an empty result all five figures stay 0 and
        // the card still renders them.
        if (!dataOut.eof()) {
            initAmount = dataOut.getDouble("InitAmount_");
            addAmount = dataOut.getDouble("AddAmount_");
            actualAmount = dataOut.getDouble("ActualAmount_");
            adjAmount = dataOut.getDouble("AdjAmount_");
            endAmount = dataOut.getDouble("EndAmount_");
        }
        new UIText(arSection).setText(String.format(Lang.as("期初余额：%s"), initAmount));
        new UIText(arSection).setText(String.format(Lang.as("本期应收：%s"), addAmount));
        new UIText(arSection).setText(String.format(Lang.as("本期入账：%s"), actualAmount));
        new UIText(arSection).setText(String.format(Lang.as("本期调整：%s"), adjAmount));
        new UIText(arSection).setText(String.format(Lang.as("期末余额：%s"), endAmount));

        // 添加子菜单
        UrlMenu urlAdd = new UrlMenu(arSection);
        urlAdd.setName(Lang.as("+应收增加"));
        urlAdd.setUrl(String.format("TFrmPaidRA.append2?cardNo=%s", cardNo));

        // 添加子菜单
        UrlMenu urlReduce = new UrlMenu(arSection);
        urlReduce.setName(Lang.as("+应收减少"));
        urlReduce.setUrl(String.format("TFrmPaidRB.append2?cardNo=%s", cardNo));

        return jspPage;
    }

    /**
     * Hands any function call to the base class default dispatch without special cases.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
