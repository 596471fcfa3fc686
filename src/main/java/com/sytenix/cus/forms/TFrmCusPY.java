/*
 * Shows a downstream customer's view of an upstream price adjustment notice and lets them accept
 * it. execute reads the upstream company number and notice number from the user's form buffer and
 * loads the notice lines through TAppCusPY.search. It stores those lines as JSON under "dataOut"
 * and shows them in a grid with a footer button that posts to synSupPY. synSupPY depends on
 * execute having run first: it rebuilds the dataset from that JSON and sends it to
 * TAppCusPY.synSupPY. It then leaves a success message under "msg" and redirects back, and execute
 * shows the message once.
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;

@Webform(module = "Crm", name = "调价通知单(客户)", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmCusPY extends CustomForm {

    @Override
    public IPage execute() throws DataValidateException {
        UICustomPage page = new UICustomPage(this);
        var header = page.getHeader();
        header.setPageTitle(Lang.as("调价通知单"));
        var footer = page.getFooter();

        // 工具栏
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("调价通知单操作（下游专用）。"));

        // Both execute and synSupPY open the buffer under the name TFrmCusPY, which is how the
        // notice lines pass between the two requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusPY")) {

            final String supCorpNo = page.getValue(buff, "corpNo");
            final String tbNo = page.getValue(buff, "tbNo");
            // An empty company or notice number stops the page with the given message before the
            // search service is called.
            DataValidateException.stopRun(Lang.as("上游公司别不允许为空！"), "".equals(supCorpNo));
            DataValidateException.stopRun(Lang.as("上游通知单不允许为空！"), "".equals(tbNo));

            final ServiceSign signSearch = CrmServices.TAppCusPY.search.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "TBNo_", tbNo));
            if (signSearch.isFail()) {
                page.setMessage(signSearch.dataOut().message());
                return page;
            }
            DataSet dataOut = signSearch.dataOut();
            // The notice's lines on my parts, sent back by synSupPY.
            buff.setValue("dataOut", dataOut.json());

            // The part-code column below reads PartCode_ a second time, after DescSpecField, to
            // show the plain code beside the description.
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setShortName("");
            StringField supPart = new StringField(grid, Lang.as("上游料号"), "SupPart_", 4);
            supPart.setAlign("center");

            DescSpecField partCode = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            partCode.setShortName("");

            StringField custPart = new StringField(grid, Lang.as("商品料号"), "PartCode_", 3);
            custPart.setAlign("center");
            RadioField pType = new RadioField(grid, Lang.as("价格类型"), "PriceType_", 3);
            // The four price type labels are listed in this order: purchase, factory, wholesale,
            // retail.
            pType.add(Lang.as("进货价"), Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"));
            pType.setAlign("center");
            DoubleField oldPrice = new DoubleField(grid, Lang.as("原售价"), "OldPrice_", 2);
            DoubleField sellPrice = new DoubleField(grid, Lang.as("现售价"), "NewPrice_", 2);
            DoubleField adjPrice = new DoubleField(grid, Lang.as("调整额"), "AdjPrice_", 2);

            AbstractGridLine remarkLine = grid.getLine(1);
            StringField remark = new StringField(remarkLine, Lang.as("备注"), "Remark_");

            // On phones the same field objects are regrouped into four lines: index with
            // description, old and new price, type with adjustment, and remark.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, partCode);
                grid.addLine().addItem(oldPrice, sellPrice).setTable(true);
                grid.addLine().addItem(pType, adjPrice).setTable(true);
                grid.addLine().addItem(remark).setTable(true);
            } else {
                // Lines are recognised by searching the text of their field list for Remark_. The
                // master line's eight fields carry no Remark_, so only the remark line is hidden
                // when its remark is empty.
                grid.setBeforeOutput(line -> {
                    // 备注为空时隐藏备注行
                    if (line.getFields().toString().indexOf("Remark_") > -1) {
                        String mark = line.dataSet().getString("Remark_");
                        line.setVisible(!"".equals(mark));
                    }
                });
                // 备注占满整行
                remarkLine.getCell(0).setColSpan(grid.getMasterLine().getFields().size());
            }
            
            footer.addButton(Lang.as("同意更新单价"), "TFrmCusPY.synSupPY");

            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage synSupPY() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusPY")) {
            // The dataset is rebuilt from the JSON execute stored, so exactly the lines the user
            // was shown are sent for the price update.
            DataSet dataIn = new DataSet();
            String json = buff.getString("dataOut");
            dataIn.setJson(json);
            ServiceSign signCreate = CrmServices.TAppCusPY.synSupPY.callLocal(this, dataIn);
            if (signCreate.isFail()) {
                // A service failure is thrown as a RuntimeException instead of being put on a
                // page. No success message is stored and no redirect happens.
                throw new RuntimeException(signCreate.dataOut().message());
            }
            
            // The next execute shows this message once and then blanks it.
            buff.setValue("msg", Lang.as("商品价格已成功更新到商品基本信息中，请注意查看！"));
            return new RedirectPage(this, "TFrmCusPY");
        }
    }

    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
