/*
 * Lists customer-complaint documents that can be imported into another document. The per-user
 * buffer supplies the title, back page, customer code, handling plan and target document type. A
 * search record starts with today as both start and end date, status 1, and the customer and plan
 * from the buffer. It is read from the page and sent to the local SvrTranKS.search service. Each
 * result row gets a select link whose script depends on whether the target type is RB.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;

@Webform(module = "my", name = "导入客诉单", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-20")
public class SelectTranKS extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();

        // The page loads js/crm/SelectTranKS.js alongside its output.
        jspPage.addScriptFile("js/crm/SelectTranKS.js");
        // 页面动态配置
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("SelectTranKS"))) {
            // 页面动态配置
            String selectTitle = jspPage.getValue(buff, "selectTitle");
            String proirPage = jspPage.getValue(buff, "proirPage");

            // 客户编号
            String cusCode = jspPage.getValue(buff, "cusCode");
            // 处理计划
            var plan = buff.getEnum("plan_", CustomerComplaintHEntity.CustomerComplaintPlanEnum.class);
            // 单据类型
            String tbType = jspPage.getValue(buff, "tb");

            // 页面标题
            header.setPageTitle(selectTitle);
            var footer = jspPage.getFooter();
            footer.addButton(Lang.as("返回"), proirPage);

            var search = jspPage.createSearch();
            new DateField(search, Lang.as("起始日期"), "start_date_");
            // Both dates default to today before readAll, so by default only documents dated today
            // are searched.
            search.current().setValue("start_date_", new FastDate());
            new DateField(search, Lang.as("截止日期"), "end_date_");
            search.current().setValue("end_date_", new FastDate());
            new StringField(search, Lang.as("查询条件"), "search_text_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // These filters have no visible field: status is fixed at 1, and customer and plan
            // come from the buffer.
            search.current().setValue("status_", 1);
            search.current().setValue("cus_code_", cusCode);
            search.current().setValue("plan_", plan);

            search.readAll();

            var svr = CrmServices.SvrTranKS.search.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            var dataOut = svr.dataOut();
            var form = new UIForm(jspPage.getContent());
            var grid = jspPage.createGrid(form, dataOut);
            new ItField(grid);
            new TBLinkField(grid, Lang.as("单据编号"), "tb_no_");
            new StringField(grid, Lang.as("单据日期"), "tb_date_");
            new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
            new CusField(grid, Lang.as("客户名称"), "cus_code_", "cus_name_");
            new TBLinkField(grid, Lang.as("来源单号"), "src_no_");

            new OperaField(grid).setValue(Lang.as("选择"))
                    .createUrl((ds, url) -> {
                        // A null or non-RB tbType takes the else branch, because RB's name is
                        // compared against it and not the other way round.
                        if (TBType.RB.name().equals(tbType)) {
                            url.setSite("javascript:importKS('%s')", ds.getString("tb_no_"));
                        } else {
                            // Only letters, digits and underscore are kept in toTB, so "AB-1"
                            // becomes "AB1", and a null type stays null.
                            url.setSite("javascript:shop_addTBNo({'fromTB':'%s','tbNo':'%s','toTB':'%S'})",
                                    TBType.KS.name(), ds.getString("tb_no_"),
                                    tbType == null ? null : tbType.replaceAll("[^A-Za-z0-9_]", ""));
                        }
                    });
        }

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
