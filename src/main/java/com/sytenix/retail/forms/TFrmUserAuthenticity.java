/*
 * Three report pages drill down through anti-counterfeit code checks: per-user totals for the
 * current corp, one user's checked codes, then one code's use history. execute adds a vipName
 * column by looking up a member card by each row's mobile number, and links each count to
 * getUserDetail with the row's user code. getUserDetail links each code to getBarcodeDeatail with
 * the code and the user code from its result head. Each step takes its key only from request
 * parameters, and the left header menus rebuild links back up the chain. execute and getUserDetail
 * each show and clear a one-shot buffer message.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;

@Webform(module = "Pdm", name = "商品防伪码验证统计", group = MenuGroupEnum.管理报表)
@Component
@Permission("users")
@Scope("prototype")
public class TFrmUserAuthenticity extends CustomForm {
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("1、点击“验证次数”可查看用户验证明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmUserAuthenticity")) {
            // The totals query is filtered only by the current corp number.
            ServiceSign query = CrmServices.SvrUserAuthenticity.getAuthenticityCount.callLocal(this, DataRow.of(
                    "CorpNo_", this.getCorpNo()
            ));
            // On failure only the service message is shown. The grid and the buffer message are
            // skipped.
            if (query.isFail()) {
                jspPage.setMessage(query.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = query.dataOut();

            dataSet.first();
            // The loop writes vipName into each fetched record in place, so the grid built below
            // can show it as an ordinary column.
            while (dataSet.fetch()){
                String mobile = dataSet.getString("Mobile_");
                // 获取会员名称 (no card with this mobile: the mobile itself, as in getUserDetail)
                VipCardEntity entity = EntityOne.open(this, VipCardEntity.class,
                                where -> {
                                    where.eq("Phone_", mobile);
                                })
                        .get();
                // get() gives null when no card has this phone, which is what the fallback checks.
                dataSet.setValue("vipName", entity != null ? entity.getName_() : mobile);
            }

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            // 添加数据列
            StringField col1 = new StringField(grid, Lang.as("钓友用户"), "Name_", 2);
            StringField col2 = new StringField(grid, Lang.as("会员名称"), "vipName", 2);
            StringField col3 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 6);
            StringField col4 = new StringField(grid, Lang.as("验证次数"), "countNum", 4);
            // The count link carries the row's user_code_ as userCode. getUserDetail reads that
            // request parameter to choose whose checks to list.
            col4.createUrl((dr, url) -> {
                url.setSite("TFrmUserAuthenticity.getUserDetail");
                url.putParam("userCode", dr.getString("user_code_"));
            });

            // Only phones get this line layout. The first line pairs the row number with the user
            // name, and each other column gets a line of its own.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col4);
            }

            // 显示错误后继续执行
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Lists one user's checks for the userCode request parameter. A missing parameter is passed to
     * the service as it is. The page adds a user info section when the result head carries a user
     * name.
     */
    public IPage getUserDetail() throws JsonMappingException, JsonProcessingException, WorkingException {
        this.setName(Lang.as("用户防伪码验证明细"));
        String userCode = this.getRequest().getParameter("userCode");
        UICustomPage jspPage = new UICustomPage(this);
        // 创建表头页签
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmUserAuthenticity",Lang.as("真假防伪码验证统计"));
        header.setPageTitle(Lang.as("用户防伪码验证明细"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmUserAuthenticity.getUserDetail")) {
            // The detail query is scoped by corp and by the requested user code.
            ServiceSign query = CrmServices.SvrUserAuthenticity.getUserAuthenticityDeatail.callLocal(this, DataRow.of(
                    "CorpNo_", this.getCorpNo(),
                    "UserCode_", userCode
            ));
            if (query.isFail()) {
                jspPage.setMessage(query.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = query.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            // 添加数据列
            StringField col1 = new StringField(grid, Lang.as("防伪码"), "Barcode_", 4);
            // The cell shows Barcode_, and the link sends it as barcode.
            col1.createUrl((dr, url) -> {
                url.setSite("TFrmUserAuthenticity.getBarcodeDeatail");
                url.putParam("barcode", dr.getString("Barcode_"));
                // userCode comes from the result head, not the row, so every barcode link on this
                // page carries the same user.
                url.putParam("userCode", dataSet.head().getString("user_code_"));
            });
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            StringField col3 = new StringField(grid, Lang.as("赠送积分"), "integral_", 4);
            DateTimeField col4 = new DateTimeField(grid, Lang.as("验证时间"), "create_time_", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                // setTable(true) is applied to the lines below the first on phones. The first line
                // again pairs the row number with the barcode.
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("1、点击“防伪码”可查看防伪码明细"));
            DataRow headOut = dataSet.head();
            // The user section appears only when the head has user_name_. Otherwise the toolbar
            // holds only the help line.
            if (headOut.hasValue("user_name_")) {
                UISheetHelp section2 = new UISheetHelp(toolbar);
                section2.setCaption(Lang.as("用户信息"));
                section2.addLine(String.format(Lang.as("钓友用户：%s"), headOut.getString("user_name_")));
                String mobile = headOut.getString("user_mobile_");
                // vipName starts as the mobile number and is replaced only when a card with that
                // phone exists. A user with no card shows the number twice.
                String vipName = mobile;
                VipCardEntity entity = EntityOne.open(this, VipCardEntity.class,
                        where -> {
                            where.eq("Phone_", mobile);
                        })
                        .get();
                if (entity != null) {
                    vipName = entity.getName_();
                }
                section2.addLine(String.format(Lang.as("会员名称：%s"), vipName));
                section2.addLine(String.format(Lang.as("手机号码：%s"), mobile));
            }

            // 显示错误后继续执行
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows the use history of one barcode. The product name and spec come from the result head,
     * not from the rows.
     */
    public IPage getBarcodeDeatail() throws JsonMappingException, JsonProcessingException {
        this.setName(Lang.as("防伪码明细"));
        String barcode = this.getRequest().getParameter("barcode");
        String userCode = this.getRequest().getParameter("userCode");
        UICustomPage jspPage = new UICustomPage(this);
        // 创建表头页签
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmUserAuthenticity",Lang.as("真假防伪码验证统计"));
        // The second menu rebuilds the user detail link from the userCode parameter this page
        // received, so the way back reopens the same user's list.
        header.addLeftMenu(String.format("TFrmUserAuthenticity.getUserDetail?userCode=%s", userCode),Lang.as("用户防伪码验证明细"));
        header.setPageTitle(Lang.as("防伪码明细"));

        // Only the barcode is sent to this service. The userCode parameter is used just for the
        // back link.
        ServiceSign query = CrmServices.SvrUserAuthenticity.getBarcodeDeatail.callLocal(this, DataRow.of(
                "Barcode_", barcode
        ));
        if (query.isFail()) {
            jspPage.setMessage(query.dataOut().message());
            return jspPage;
        }
        DataSet dataSet = query.dataOut();

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        ItField it = new ItField(grid);
        // 添加数据列
        StringField col1 = new StringField(grid, Lang.as("防伪码"), "Barcode_", 4);
        StringField col2 = new StringField(grid, Lang.as("第N次使用"), "No_", 4);
        DateTimeField col4 = new DateTimeField(grid, Lang.as("验证时间"), "AppDate_", 4);

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col1);
            grid.addLine().addItem(col2).setTable(true);
            grid.addLine().addItem(col4).setTable(true);
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("防伪码明细"));
        UISheetHelp section2 = new UISheetHelp(toolbar);
        section2.setCaption(Lang.as("商品信息"));
        // Desc_ and Spec_ are read from the head, so one page describes one product even if it
        // lists many uses.
        section2.addLine(String.format(Lang.as("品名：%s"), dataSet.head().getString("Desc_")));
        section2.addLine(String.format(Lang.as("规格：%s"), dataSet.head().getString("Spec_")));
        return jspPage;
    }

    /**
     * Function ids go through the default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
