/*
 * Lets a supplier pair one of its own parts with a downstream customer's part, identified by a
 * customer code and that customer's part number. Every action opens a MemoryBuffer with the same
 * key (the user code plus this class's simple name). Values such as cusCode, cusPart, partCode and
 * a one-shot msg are read through that shared buffer. The desktop execute and the mobile
 * execute_phone both load the downstream part from getPartInfo and branch on CollateCus_. If the
 * part is already paired, they show the paired part and a delete link. If not, they let the user
 * submit a part code (desktop) or search and pick one through setCollate (mobile). append and
 * delete call the pairing service, store the outcome in msg, clear partCode and redirect back to
 * the default page, which shows msg once.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block107;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block307;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetCard;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.pdm.forms.PartClassList;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope makes Spring hand out a new instance on each lookup, so state held in this
 * form's inherited fields is not shared between requests.
 */
@Webform(module = "TLink", name = "对照下游商品", group = MenuGroupEnum.基本设置)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class TFrmCollateCus extends CustomForm {
    /**
     * Used only by getCusCorpNo, which logs a customer-not-found case instead of failing.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmCollateCus.class);

    /**
     * Desktop entry point. It validates cusCode and cusPart, then fetches the downstream part. It
     * renders a customer card plus a "my data" card whose content depends on whether a pairing
     * exists, and finally shows any pending msg.
     */
    public IPage execute() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对照下游商品"));// 页面标题
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);

        // 操作指南
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("如果您的料号未与下游建立对照关系，请您先设置对照关系，才能进行下游接单操作！"));
        UISheetUrl seciont2 = new UISheetUrl(toolbar);
        seciont2.addUrl()
                .setName(Lang.as("销售订单"))
                .setSite("TFrmTranOD");

        // The buffer key is identical in every action of this form, so a msg or partCode written
        // by append or delete is visible here after the redirect; try-with-resources closes the
        // buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmCollateCus.class.getSimpleName())) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            // An empty customer code returns early, before the corp number lookup or any service
            // call.
            if ("".equals(cusCode))
                return jspPage.setMessage(Lang.as("下游代码不允许为空"));
            // The corp number is resolved before cusPart is checked; an unknown customer yields an
            // empty corp number rather than an exception, and the service call still goes ahead
            // with it.
            String cusCorpNo = this.getCusCorpNo(cusCode);
            String cusPart = jspPage.getValue(buff, "cusPart");
            if ("".equals(cusPart))
                return jspPage.setMessage(Lang.as("下游料号不允许为空"));

            // 取下游料品资料
            ServiceSign svr = CrmServices.TAppCollateCus.getPartInfo.callLocal(this,
                    DataRow.of("CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
            // On service failure only the message is shown; neither card is built.
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            // Only the head row of the service output is read; it carries both the customer-side
            // (Cus*) and the supplier-side (Sup*) fields.
            DataRow record1 = svr.dataOut().head();
            {// 当前设定客户资料
                UISheetCard card1 = new UISheetCard(jspPage.getDocument().getContent());
                card1.setCaption(Lang.as("客户资料"));
                UIText text = new UIText(card1);
                text.setText(String.format(Lang.as("客户料号：%s"), record1.getString("CusPart_")));
                text = new UIText(card1);
                text.setText(String.format(Lang.as("品名规格：%s"), record1.getString("CusDesc_")));
                text = new UIText(card1);
                text.setText(String.format(Lang.as("商品单位：%s"), record1.getString("CusUnit_")));
                text = new UIText(card1);
                text.setText(String.format(Lang.as("商品品牌：%s"), record1.getString("CusBrand_")));
                text = new UIText(card1);
                text.setText(String.format(Lang.as("商品类别：%s"), record1.getString("CusClass_")));
            }
            {// 将自己的信息一并显示出来
                UISheetCard card2 = new UISheetCard(jspPage.getDocument().getContent());
                card2.setCaption(Lang.as("我的资料"));
                // CollateCus_ selects the layout: false shows an entry form for a new pairing,
                // true shows the supplier part already paired.
                boolean collateCus = record1.getBoolean("CollateCus_");
                if (!collateCus) {
                    UIText text = new UIText(card2);
                    text.setText("请前往 <a href='TFrmPartInfo'>商品基本资料</a> 获取您要与下游对照的料号");
                    text = new UIText(card2);
                    // The form posts only partCode to append. cusCode and cusPart are not form
                    // fields, so append has to obtain them through the shared buffer.
                    text.setText("<form id='form1' action='TFrmCollateCus.append'>" +
                            "<input id='partCode' name='partCode' value='' placeholder='填写您的商品料号进行对照' />" +
                            "<button>建立对照</button>" +
                            "</form>");
                } else {
                    UIText text = new UIText(card2);
                    text.setText(String.format(Lang.as("我的料号：%s"), record1.getString("SupPart_")));
                    text = new UIText(card2);
                    text.setText(String.format(Lang.as("品名规格：%s"), record1.getString("SupDesc_")));
                    text = new UIText(card2);
                    text.setText(String.format(Lang.as("商品单位：%s"), record1.getString("SupUnit_")));
                    text = new UIText(card2);
                    text.setText(String.format(Lang.as("商品品牌：%s"), record1.getString("SupBrand_")));
                    text = new UIText(card2);
                    text.setText(String.format(Lang.as("商品类别：%s"), record1.getString("SupClass_")));

                    text = new UIText(card2);
                    // The delete link carries the paired supplier part as partCode; the customer
                    // side is again left to the buffer.
                    text.setText("<a href='TFrmCollateCus.delete?partCode=" + record1.getString("SupPart_") + "'>删除对照</a>");
                }
            }
            // A message left by append or delete is shown and then blanked, so it appears once and
            // not on every later visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 供应商 - 下游对接功能
    public IPage execute_phone() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("对照下游商品"));// 页面标题

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmCollateCus.class.getSimpleName())) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode))
                return jspPage.setMessage(Lang.as("客户代码不允许为空"));
            String cusCorpNo = this.getCusCorpNo(cusCode);
            String cusPart = jspPage.getValue(buff, "cusPart");
            if ("".equals(cusPart))
                return jspPage.setMessage(Lang.as("下游料号不允许为空"));

            // 取下游料品资料
            ServiceSign svr1 = CrmServices.TAppCollateCus.getPartInfo.callLocal(this,
                    DataRow.of("CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
            // Failure of the downstream lookup ends the page before any blocks are added.
            if (svr1.isFail())
                return jspPage.setMessage(svr1.message());

            { // 設定貨品資料
                Block102 header1 = new Block102(jspPage.getContent());
                header1.getTitle().setText(Lang.as("下游商品资料"));
                UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
                DataRow record = svr1.dataOut().head();
                new Block112(box1).setLeftText(Lang.as("下游料号：")).setRightText(record.getString("CusPart_"));
                new Block112(box1).setLeftText(Lang.as("品名规格：")).setRightText(record.getString("CusDesc_"));
                new Block112(box1).setLeftText(Lang.as("商品单位：")).setRightText(record.getString("CusUnit_"));
                new Block112(box1).setLeftText(Lang.as("商品品牌：")).setRightText(record.getString("CusBrand_"));
                new Block112(box1).setLeftText(Lang.as("商品类别：")).setRightText(record.getString("CusClass_"));

                Block102 header2 = new Block102(jspPage.getContent());
                header2.getTitle().setText(Lang.as("我的商品资料"));
                UIGroupBox box2 = new UIGroupBox(jspPage.getContent());

                // Same CollateCus_ switch as the desktop page: true shows the paired part with a
                // footer delete button, false builds the search UI.
                boolean collateCus = record.getBoolean("CollateCus_");
                if (collateCus) {
                    new Block112(box2).setLeftText(Lang.as("我的料号：")).setRightText(record.getString("SupPart_"));
                    new Block112(box2).setLeftText(Lang.as("品名规格：")).setRightText(record.getString("SupDesc_"));
                    new Block112(box2).setLeftText(Lang.as("商品单位：")).setRightText(record.getString("SupUnit_"));
                    new Block112(box2).setLeftText(Lang.as("商品品牌：")).setRightText(record.getString("SupBrand_"));
                    new Block112(box2).setLeftText(Lang.as("商品类别：")).setRightText(record.getString("SupClass_"));

                    UIFooter footer = jspPage.getFooter();
                    // The delete button URL embeds SupPart_ as partCode, matching what delete
                    // reads.
                    footer.addButton(Lang.as("删除对照"), String.format("TFrmCollateCus.delete?partCode=%s", record.getString("SupPart_")));
                } else {
                    // 料品对照列表
                    UIForm acform = new UIForm(box2);
                    // The search form posts back to this default action, so brand, class1 and
                    // searchBox come back in on the next execute_phone call.
                    acform.setAction("TFrmCollateCus");
                    acform.setId("form2");

                    // The previous filter values are read through the buffer so the inputs below
                    // can be pre-filled with them.
                    String brand = jspPage.getValue(buff, "brand");
                    String class1 = jspPage.getValue(buff, "class1");

                    String searchText = jspPage.getValue(buff, "searchBox");

                    // 商品品牌
                    Block107 block11 = new Block107(acform);
                    block11.getCaption().setText(Lang.as("商品品牌："));
                    block11.getInput().setName("brand");
                    block11.getInput().setValue(brand);
                    block11.getInput().setPlaceholder(Lang.as("请点击选择商品品牌"));
                    // getBrands throws WorkingException when the brand service fails, so this page
                    // propagates an exception instead of showing a message.
                    List<String> brands = getBrands();
                    for (var brarnd : brands)
                        block11.getItems().add(brarnd);

                    // 一级商品类别
                    Block107 block21 = new Block107(acform);
                    block21.setId("pType1");
                    block21.getCaption().setText(Lang.as("商品大类："));
                    block21.getInput().setName("class1");
                    block21.getInput().setValue(class1);
                    block21.getInput().setType("text");
                    block21.getInput().setPlaceholder(Lang.as("请点击选择商品大类"));
                    // The top-level class names come from PartClassList for the current corp
                    // number, in the order that list returns them.
                    List<String> class1List = getClass1();
                    for (var str : class1List) {
                        block21.getItems().add(str);
                    }

                    Block104 block5 = new Block104(acform);
                    block5.getInput().setId("searchBox");
                    block5.getInput().setName("searchBox");
                    block5.getInput().setValue(searchText);
                    block5.getInput().setAutofocus(true);
                    block5.getSubmit().setName("submit");
                    // The submit button is named "submit" with the value "search", so the posted
                    // form identifies which button was pressed.
                    block5.getSubmit().setValue("search");

                    // 取料品资料
                    ServiceSign svr2 = StockServices.TAppPartStock.download.callLocal(this,
                            DataRow.of("SearchText_", searchText, "Brand_", brand, "Class1_", class1));
                    // The part search is filtered by the current search text, brand and class1. On
                    // failure the service message is returned and no list is drawn.
                    if (svr2.isFail())
                        return jspPage.setMessage(svr2.message());
                    DataSet dataOut = svr2.dataOut();
                    // The head row's message field is shown above the result list, even when the
                    // service call succeeded.
                    jspPage.setMessage(dataOut.head().getString("message"));

                    UIGroupBox box3 = new UIGroupBox(jspPage.getContent());
                    // Each fetched row becomes one card; an empty result set leaves box3 empty.
                    while (dataOut.fetch()) {
                        Block307 block6 = new Block307(box3);
                        String desc = dataOut.getString("Desc_");
                        String spec = dataOut.getString("Spec_");
                        // Spec is appended only when non-empty, e.g. Desc_ "Bolt" with Spec_ "M6"
                        // gives "Bolt_M6", while an empty Spec_ leaves "Bolt".
                        if (!"".equals(spec))
                            desc = desc + "_" + spec;
                        block6.getTitle().setText(desc);
                        block6.addItem(Lang.as("商品品牌：") + dataOut.getString("Brand_"));
                        String partClass1 = dataOut.getString("Class1_");
                        String partClass2 = dataOut.getString("Class2_");
                        String partClass3 = dataOut.getString("Class3_");
                        // Empty levels are skipped rather than leaving a dangling dash, e.g.
                        // Class1_ "A", Class2_ "" and Class3_ "C" give "A-C".
                        if (!"".equals(partClass2))
                            partClass1 = partClass1 + "-" + partClass2;
                        if (!"".equals(partClass3))
                            partClass1 = partClass1 + "-" + partClass3;
                        block6.addItem(Lang.as("商品类别：") + partClass1);
                        block6.addItem(Lang.as("商品料号：") + dataOut.getString("Code_"));

                        // Tapping a card opens setCollate with that part's Code_ as partCode,
                        // which is the only way the mobile flow supplies partCode.
                        UrlRecord url = block6.getUrl();
                        url.setSite("TFrmCollateCus.setCollate");
                        url.putParam("partCode", dataOut.getString("Code_"));
                    }
                }
            }

            {
                // Same one-shot message handling as in execute, covering results posted back by
                // append or delete.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return jspPage;
    }

    /**
     * Confirmation step for the mobile flow. It requires cusCode, cusPart and partCode, then shows
     * the downstream part beside the chosen supplier part, with a footer button to append.
     */
    public IPage setCollate() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 页头
        UIHeader header = jspPage.getHeader();
        // The left menu entry returns the user to the default page of this form.
        header.addLeftMenu("TFrmCollateCus", Lang.as("对照上游商品"));
        header.setPageTitle(Lang.as("设置商品对照"));// 页面标题

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmCollateCus.class.getSimpleName())) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            if ("".equals(cusCode)) {
                jspPage.setMessage(Lang.as("下游代码不允许为空!"));
                return jspPage;
            }
            String cusCorpNo = this.getCusCorpNo(cusCode);
            String cusPart = jspPage.getValue(buff, "cusPart");
            if ("".equals(cusPart)) {
                jspPage.setMessage(Lang.as("下游料号不允许为空!"));
                return jspPage;
            }

            // partCode normally arrives from a card link built in execute_phone; an empty value
            // stops the page before any service call.
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage(Lang.as("我的商品料号不允许为空"));
                return jspPage;
            }

            // 取下游料品资料
            ServiceSign svr1 = CrmServices.TAppCollateCus.getPartInfo.callLocal(this,
                    DataRow.of("CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
            // The downstream part is fetched again here rather than carried over from
            // execute_phone.
            if (svr1.isFail())
                return jspPage.setMessage(svr1.message());

            { // 設定貨品資料
                Block102 header1 = new Block102(jspPage.getContent());
                header1.getTitle().setText(Lang.as("下游商品资料"));
                UIGroupBox box1 = new UIGroupBox(jspPage.getContent());
                DataRow record = svr1.dataOut().head();
                new Block112(box1).setLeftText(Lang.as("下游料号：")).setRightText(record.getString("CusPart_"));
                new Block112(box1).setLeftText(Lang.as("品名规格：")).setRightText(record.getString("CusDesc_"));
                new Block112(box1).setLeftText(Lang.as("商品单位：")).setRightText(record.getString("CusUnit_"));
                new Block112(box1).setLeftText(Lang.as("商品品牌：")).setRightText(record.getString("CusBrand_"));
                new Block112(box1).setLeftText(Lang.as("商品类别：")).setRightText(record.getString("CusClass_"));
            }
            {//點選貨品後，秀出貨品資訊
                // The same part service is reused with only Code_ set, to fetch the single
                // selected part.
                ServiceSign svr2 = StockServices.TAppPartStock.download.callLocal(this,
                        DataRow.of("Code_", partCode));
                if (svr2.isFail())
                    return jspPage.setMessage(svr2.message());
                // Fields are read from the data set's current row without a fetch loop.
                DataSet dataOut = svr2.dataOut();
                Block102 header2 = new Block102(jspPage.getContent());
                header2.getTitle().setText(Lang.as("我的商品资料"));
                UIGroupBox box2 = new UIGroupBox(jspPage.getContent());
                new Block112(box2).setLeftText(Lang.as("我的料号：")).setRightText(dataOut.getString("Code_"));
                String desc = dataOut.getString("Desc_");
                String spec = dataOut.getString("Spec_");
                if (!"".equals(spec))
                    desc = desc + "_" + spec;
                new Block112(box2).setLeftText(Lang.as("品名规格：")).setRightText(desc);
                new Block112(box2).setLeftText(Lang.as("商品单位：")).setRightText(dataOut.getString("Unit_"));
                new Block112(box2).setLeftText(Lang.as("商品品牌：")).setRightText(dataOut.getString("Brand_"));
                // Class levels are joined with the same skip-empty rule as in the search list.
                String partClass1 = dataOut.getString("Class1_");
                String partClass2 = dataOut.getString("Class2_");
                String partClass3 = dataOut.getString("Class3_");
                if (!"".equals(partClass2))
                    partClass1 = partClass1 + "-" + partClass2;
                if (!"".equals(partClass3))
                    partClass1 = partClass1 + "-" + partClass3;
                new Block112(box2).setLeftText(Lang.as("商品类别：")).setRightText(partClass1);

                UIFooter footer = jspPage.getFooter();
                // The button URL carries no parameters, so append reads cusCode, cusPart and
                // partCode through the buffer opened with the same key.
                footer.addButton(Lang.as("设置商品对照"), "TFrmCollateCus.append");
            }
        }
        return jspPage;
    }

    /**
     * Removes a pairing. No input is checked here, so empty values are passed straight to the
     * service. Success or failure only changes the text stored in msg, and the user is always
     * redirected.
     */
    public IPage delete() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmCollateCus.class.getSimpleName())) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusPart = jspPage.getValue(buff, "cusPart");
            String partCode = jspPage.getValue(buff, "partCode");
            String cusCorpNo = this.getCusCorpNo(cusCode);
            ServiceSign svr = CrmServices.TAppCollateCus.delete.callLocal(this,
                    DataRow.of("PartCode_", partCode, "CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("成功删除与下游商品的对照关系"));
            // Clearing partCode means the next read of it through the buffer starts empty instead
            // of reusing the part just deleted.
            buff.setValue("partCode", "");
        }
        // The redirect lands on the default page, which displays the msg stored above and then
        // clears it.
        return new RedirectPage(this, "TFrmCollateCus");
    }

    /**
     * Creates a pairing between the customer part and partCode. It mirrors delete: no input
     * checks, the result goes into msg, partCode is cleared and the user is redirected to the
     * default page.
     */
    public IPage append() throws DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), TFrmCollateCus.class.getSimpleName())) {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusPart = jspPage.getValue(buff, "cusPart");

            String partCode = jspPage.getValue(buff, "partCode");

            String cusCorpNo = this.getCusCorpNo(cusCode);
            ServiceSign svr = CrmServices.TAppCollateCus.append.callLocal(this,
                    DataRow.of("PartCode_", partCode, "CusCorpNo_", cusCorpNo, "CusCode_", cusCode, "CusPart_", cusPart));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("成功建立与下游商品的对照关系"));
            // Blanking partCode means the next pairing starts without a preselected supplier part.
            buff.setValue("partCode", "");
        }
        return new RedirectPage(this, "TFrmCollateCus");
    }

    /**
     * Resolves the corp number linked to a customer code. A CusNotFindException is logged and
     * turned into an empty string, so every caller continues with "" instead of stopping.
     */
    private String getCusCorpNo(String cusCode) throws DataValidateException {
        String cusCorpNo = "";
        try {
            cusCorpNo = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        } catch (CusNotFindException e) {
            log.error("{} -> error {}", cusCode, e.getMessage(), e);
        }
        return cusCorpNo;
    }

    // 取品牌列表
    private List<String> getBrands() throws WorkingException {
        // The list always begins with an "all brands" entry ahead of the brands from the service,
        // so the picker offers at least one choice even when no brands are returned.
        List<String> items = new ArrayList<String>();
        items.add(Lang.as("所有品牌"));
        // Any failure of the brand search is raised as WorkingException with the service's
        // message.
        ServiceSign svr = ScmServices.TAppSCMBrand.Search_Brand.callLocal(this);
        if (svr.isFail())
            throw new WorkingException(svr.message());
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch())
            items.add(dataOut.getString("Brand_"));
        return items;
    }

    // 取得分类1列表
    private List<String> getClass1() throws WorkingException {
        // Collects the names of the top-level part classes for the current corp, in the order
        // PartClassList returns them.
        List<String> items = new ArrayList<String>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                TFrmCollateCus.class.getSimpleName())) {
            List<Class1Record> list = PartClassList.getClass1(this, this.getCorpNo());
            for (Class1Record item : list) {
                items.add(item.getName());
            }
            return items;
        }
    }

    /**
     * Dispatch is left entirely to the base class's callDefault, which receives the requested
     * function id.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
