package com.sytenix.cus.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SearchBox;
import site.diteng.common.my.forms.ui.SearchPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;

@Webform(module = "Crm", name = "客户档案管理", group = MenuGroupEnum.日常操作)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "李华", date = "2024-03-18")
public class TFrmCusInfo extends CustomForm implements SearchBox {

    public IPage appendChannel() {
        // Every channel action writes its message under the "TFrmCusInfo.cusChannel" buffer key,
        // even when it redirects to setChannel. The buffer closes when this block ends, before the
        // redirect is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            // getParameterValues returns null when nothing is ticked. Redirecting here keeps the
            // service from getting an empty dataset.
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选供应商"));
                return new RedirectPage(this, "TFrmCusInfo.setChannel");
            }

            // 将供应商信息列表保存到 dataIn DataSet
            DataSet dataIn = new DataSet();
            for (String item : items) {
                // Each ticked value must hold the customer code and channel code, separated by a
                // backtick. A value without a backtick throws at strs[1] before any service call.
                String[] strs = item.split("`");
                dataIn.append().setValue("cus_code_", strs[0]).setValue("channel_code_", strs[1]);
            }

            ServiceSign svr = AdminServices.SvrCusChannel.appendCusChannel.callLocal(this, dataIn);
            // A failure sends the user back to the selection page with the service's message. A
            // success goes to the channel list.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmCusInfo.setChannel");
            } else {
                buff.setValue("msg", Lang.as("新增完成！"));
                return new RedirectPage(this, "TFrmCusInfo.cusChannel");
            }
        }
    }

    public IPage cancelChannel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            // The customer code comes from the shared buffer, not the request. It is sent once in
            // the head and applies to every row.
            String cusCode = buff.getString("cusCode");

            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null) {
                buff.setValue("msg", Lang.as("请先勾选供应商"));
                return new RedirectPage(this, "TFrmCusInfo.cusChannel");
            }

            // 将供应商信息列表保存到 dataIn DataSet
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("cus_code_", cusCode);
            for (String item : items) {
                String[] strs = item.split("`");
                if (strs.length >= 1) {
                    // Only the part before the first backtick is sent, as the row's it_.
                    dataIn.append().setValue("it_", strs[0]);
                }
            }

            ServiceSign svr = AdminServices.SvrCusChannel.cancelCusChannel.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("取消完成！"));
            }
        }

        return new RedirectPage(this, "TFrmCusInfo.cusChannel");
    }

    public IPage modifyChannel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmCusInfo.cusChannel")) {
            // The request values are passed to the service as raw strings. A missing parameter
            // becomes a null field.
            String cusCode = getRequest().getParameter("cusCode");
            String it = getRequest().getParameter("it");
            String rate = getRequest().getParameter("rate");
            String type = getRequest().getParameter("type");
            String accCode = getRequest().getParameter("accCode");

            // 准备传递给服务的数据
            DataRow headIn = new DataRow();
            headIn.setValue("cus_code_", cusCode);
            headIn.setValue("it_", it);
            headIn.setValue("cost_rate_", rate);
            headIn.setValue("profit_allocation_type_", type);
            headIn.setValue("acc_code_", accCode);

            ServiceSign svr = AdminServices.SvrCusChannel.modify.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("保存成功！"));
            }
        }
        return new RedirectPage(this, "TFrmCusInfo.cusChannel");
    }

    @Override
    public IPage searchBox() {
        SearchPage page = new SearchPage(this);
        // The history rows become links that open each customer in the modify page.
        ServiceSign svr = CrmServices.TAppCusInfo.getHistory.callLocal(this);
        DataSet dataSet = svr.dataOut();

        UIUl cusList = new UIUl(page);
        while (dataSet.fetch()) {
            new UIUrl(cusList.addItem())
                    .setSite("TFrmCusInfo.modify")
                    .putParam("code", dataSet.getString("CusCode_"))
                    .setText(dataSet.getString("CusName_"));
        }

        // The search form is built only when there is at least one history row, so an empty
        // history gives a page with no search box.
        if (dataSet.size() > 0) {
            VuiForm form = new VuiForm(page);
            form.action("TFrmCusInfo");
            form.dataRow(DataRow.of("searchText", ""));
            SsrFormStyleDefault formStyle = form.defaultStyle();
            form.addBlock(formStyle.getSearchTextButton()
                    .field("searchText")
            ).option("_searchTextTitle", "");
        }
        return page;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * The plugin hooks below are grouped by the page method they extend: execute, append, modify,
     * appendContact and modifyContact.
     */
    public interface Plugin_TFrmCusInfo_execute extends Plugin {

        void execute_attachSearch(IHandle handle, VuiForm tableEditor);

        void execute_attachGrid(IHandle handle, VuiGrid tableGrid);
    }

    public interface Plugin_TFrmCusInfo_append extends Plugin {

        void append_addColumn(IHandle handle, VuiForm tableEditor) throws ServiceExecuteException;

        boolean append_verifyPost(IHandle handle, VuiForm tableEditor, AbstractPage page);

        ServiceSign append_getService(ServiceSign svr);

    }

    public interface Plugin_TFrmCusInfo_modify extends Plugin {

        boolean modify_checkData(DataRow dataRow, UICustomPage page);

        void modify_addLine(IHandle handle, UIPage page, UISheetHelp sheet,
                            DataRow dataRow);

        void modify_attachColumn(UIPage page, VuiForm tableEditor);

        Optional<String> modify_getCusInfo(IHandle handle, String cusCode) throws DataQueryException;
    }

    public interface Plugin_TFrmCusInfo_appendContact extends Plugin {
        void appendContact_addColumn(IHandle handle, UIFormVertical form);
    }

    public interface Plugin_TFrmCusInfo_modifyContact extends Plugin {
        void modifyContact_addColumn(IHandle handle, UIFormVertical form);
    }

}
