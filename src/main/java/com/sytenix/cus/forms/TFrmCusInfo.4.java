package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵磊", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {

    // 重复客户
    public IPage repeatCus() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("重复客户确认"));

        String shortName = getRequest().getParameter("shortName");
        // The buffer key combines user code, short name and this form's name, so every redirect
        // back here must carry the same shortName to find the same cached record.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), shortName, "TFrmCusInfo.repeatCus")) {
            String cusRecord = jspPage.getValue(buff, "cusRecord");
            // An empty record means the buffered customer is gone, so the user has to start the
            // add over.
            if (Utils.isEmpty(cusRecord)) {
                jspPage.setMessage(Lang.as("缓存已失效，请重新新增客户！"));
                return jspPage;
            }
            DataRow record = new DataRow();
            record.setJson(cusRecord);

            String area1 = record.getString("Area1_");
            String area2 = record.getString("Area2_");
            String area3 = record.getString("Area3_");

            // 是否点击过按钮新增(true:不验证重复客户)
            String submit = getRequest().getParameter("opera");
            // Any opera value counts as confirmation, because only a null parameter falls through
            // to the review page.
            if (submit != null) {
                DataRow headIn = new DataRow();
                headIn.copyValues(record);
                // This is set only on the copy sent to Append; the buffered record itself is not
                // changed.
                headIn.setValue("ValidateRepeatCus", "");
                ServiceSign svr = CrmServices.TAppCusInfo.Append.callLocal(this, headIn);
                if (svr.isFail()) {
                    // The failure message is buffered, and the redirect keeps shortName so the
                    // reloaded page can show it.
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmCusInfo.repeatCus").put("shortName", shortName);
                }
                String newCusCode = svr.dataOut().head().getString("Code_");
                // After a successful append the user goes on to edit the newly created customer
                // code.
                return new RedirectPage(this, String.format("TFrmCusInfo.modify?code=%s", newCusCode));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("系统检测到您新增客户【%s】时，录入的省【%s】市【%s】县【%s】已存在于系统其他客户中，请确认！"), shortName, area1, area2, area3);
            section.addLine(Lang.as("确认无误后，您可以点击下方新增按钮，继续新增此客户！"));
            section.addLine(Lang.as("注意：请您于10分钟内确认完毕，超过10分钟后此页面将无法增加，需要重新回到新增页面增加！"));

            UIFooter footer = jspPage.getFooter();
            UrlRecord url = new UrlRecord();
            // The Add button returns to this same method with opera set, which takes the append
            // branch above.
            url.setSite("TFrmCusInfo.repeatCus").putParam("shortName", shortName).putParam("opera", "true");
            footer.addButton(Lang.as("增加"), url.getUrl());

            // This lists the existing customers whose province, city and county match the record
            // being added.
            ServiceSign svr = CrmServices.TAppCusInfo.Download.callLocal(this,
                    DataRow.of("Area1_", area1, "Area2_", area2, "Area3_", area3));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            CusField col1 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "ShortName_");
            col1.setShortName("");
            col1.createUrl((row, link) -> {
                link.setSite("CusInfo");
                link.putParam("code", row.getString("CusCode_"));
                // This passes this page as the return target, so the customer detail page can link
                // back here.
                link.putParam("url", this.getClass().getSimpleName() + ".repeatCus");
            });
            StringField col2 = new StringField(grid, Lang.as("省"), "Area1_", 4);
            StringField col3 = new StringField(grid, Lang.as("市"), "Area2_", 4);
            StringField col4 = new StringField(grid, Lang.as("县"), "Area3_", 4);
            StringField col5 = new StringField(grid, Lang.as("街道"), "Area4_", 4);
            StringField col6 = new StringField(grid, Lang.as("详细地址"), "Area5_", 7);

            // The multi-line grid layout is applied only on phones.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1});
                grid.addLine().addItem(new AbstractField[]{col2, col3}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }
            // This shows the message left by a failed append.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", msg);
            }
        }
        return jspPage;
    }

}
