/*
 * Builds the member-activity pages: a searchable list, a create form, a detail and edit form, and
 * two action endpoints that approve or reverse an activity and push it to users. Each page calls a
 * local service and renders its result or its error message. One-off status messages pass between
 * pages through per-user memory buffers. The list reads and clears "msg" under
 * "FrmVipActivityInfo", which append fills after a save. The detail page reads and clears "msg"
 * under "FrmVipActivityInfo.modify", which modify, audit and push fill before redirecting back to
 * it without an id parameter.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.cus.config.ActivityStatus;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.DiaoyouServices;

/**
 * Spring's prototype scope creates a new instance each time the bean is requested, so fields set
 * on one form object are not shared between requests.
 */
@Component
@Scope("prototype")
@Webform(module = "Crm", name = "会员活动管理", group = MenuGroupEnum.定制菜单)
@Permission("users")
public class FrmVipActivityInfo extends CustomForm {

    /**
     * Builds the search box and sends its values to the search service. The returned rows fill the
     * grid. When the service fails, only its message is shown and no grid is built.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("活动管理"));
            section.addLine(Lang.as("1、主办方在系统发布活动自动同步到钓友商城"));
            section.addLine(Lang.as("2、钓友在参加完活动以后打开钓友投稿活动照片"));
            section.addLine(Lang.as("3、主办方在可以针对每个活动进行审核和发放奖品和积分"));
        }
        // 新增按钮
        jspPage.getFooter().addButton(Lang.as("增加"), "FrmVipActivityInfo.append");
        // The buffer is keyed by the user and "FrmVipActivityInfo". It holds the "msg" written by
        // append after a successful save, and try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmVipActivityInfo");
            //  活动状态查询
            OptionField status_ = new OptionField(search, Lang.as("活动状态"), "status_");
            // The empty key is added first, so "all statuses" comes before the enum constants
            // copied from ActivityStatus.
            status_.put("", Lang.as("全部状态")).copyValues(ActivityStatus.values());
            StringField searchText = new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // readAll fills search.current(), and that row is what the search service receives
            // below, including status_ and SearchText_.
            search.readAll();

            ServiceSign svr = CrmServices.SvrVipActivityInfo.search.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("活动标题"), "title_", 12);
            col1.createText((row, html) -> {
                // Strips CR, LF and every whitespace character, then cuts to 12 characters plus ".
                // . .". For example, "Spring Fishing Contest 2" becomes "SpringFishingContest2",
                // which is 21 characters and is shown as "SpringFishin. . .".
                String title = row.getString("title_").replaceAll("\\r|\\n|\\s", "");
                if (title.length() > 12) title = title.substring(0, 12) + ". . .";
                // The ampersand must be replaced first. Otherwise the "&lt;" produced for "<"
                // would become "&amp;lt;". For example, "a<b&c" prints as "a&lt;b&amp;c".
                html.print(title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"));
            });
            StringField col2 = new StringField(grid, Lang.as("活动内容"), "content_", 12);
            col2.createText((row, html) -> {
                // content_ is the editor's HTML: its text without the tags is shown
                String content = row.getString("content_").replaceAll("<[^>]*>|\\r|\\n|\\s", "");
                if (content.length() > 12) content = content.substring(0, 12) + ". . .";
                html.print(content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"));
            });

            StringField col3 = new StringField(grid, Lang.as("开始时间"), "start_time_", 6);
            col3.setAlign("center");
            StringField col4 = new StringField(grid, Lang.as("结束时间"), "end_time_", 6);
            col4.setAlign("center");
            StringField col5 = new StringField(grid, Lang.as("奖励积分"), "integral_", 3);
            StringField col6 = new StringField(grid, Lang.as("负责人"), "leader_", 3);
            StringField col7 = new StringField(grid, Lang.as("活动状态"), "status_", 3);
            col7.setAlign("center");
            // 展示的时候显示文本
            col7.createText((row, html) -> {
                // status_ holds an index into ActivityStatus.values(): 0 shows the first
                // constant's name, 1 the second, and so on. The option fields and push use the
                // same ordinal convention.
                int status = row.getInt("status_");
                String value = ActivityStatus.values()[status].name();
                html.print(value);
            });
            BooleanField col8 = new BooleanField(grid, Lang.as("审核否"), "final_", 3);
            StringField col9 = new StringField(grid, Lang.as("活动备注"), "remark_", 12);
            col9.createText((row, html) -> {
                String remark = row.getString("remark_").replaceAll("\\r|\\n|\\s", "");
                if (remark.length() > 12) remark = remark.substring(0, 12) + ". . .";
                html.print(remark.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"));
            });
            StringField col10 = new StringField(grid, Lang.as("参与人数"), "number_", 3);
            col10.setAlign("center");
            // The participant count links to FrmVipActivityRegistry only when it is above zero. A
            // row with 3 participants gets activityId set to its UID_, while a row with 0 gets no
            // target site.
            col10.createUrl((row, url) -> {
                int number = row.getInt("number_");
                String id = row.getString("UID_");
                if (number > 0) {
                    // 创建跳转至会员投稿管理页面的链接
                    url.setSite("FrmVipActivityRegistry").putParam("activityId", "" + id);
                }
            });
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row's edit link passes UID_ as "id", the parameter that modify reads to load
            // the activity.
            opera.createUrl((row, url) -> {
                url.setSite("FrmVipActivityInfo.modify");
                url.putParam("id", row.getString("UID_"));
            });

            // On phones the columns are regrouped into six lines, with the first holding the row
            // index, title and edit link. Other clients keep the grid's default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }

            // A success message left by append is shown once. Clearing it stops it from showing
            // again on the next visit to the list.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清空 msg 值
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 新增活动功能
     */
    public IPage append() {
        // Each field's value comes from the buffer "FrmVipActivityInfo.append" through getValue,
        // so a failed save re-renders the form with what the user typed. On save, those same
        // values go to the append service. On success, the buffer is cleared, a message is left
        // for the list page, and the user is redirected there.
        this.setName(Lang.as("新增活动"));
        // 页面顶端部分
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        //  引入富文本编辑器依赖
        jspPage.addScriptFile("js/ckeditor/ckeditor.js");
        jspPage.addScriptCode(html -> {
            html.println("CKEDITOR.replace('content_');");
            html.println("widthStyle('content_');");
            html.println("setTimeout(() => {$('#cke_content_').css('width', '100%');}, 100);");
        });
        header.addLeftMenu("FrmVipActivityInfo", Lang.as("会员活动管理"));
        header.setPageTitle(Lang.as("新增活动"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("1、点击“保存”按钮，活动会进入到待开始状态"));
        section.addLine(Lang.as("2、可以随时编辑内容，确认无误后再发布活动"));
        section.addLine(Lang.as("3、奖励积分投稿时的默认积分，即会员只要参与活动投稿即可赠送积分，允许在投稿时对优秀的参与者修改积分"));
        // 新增表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo.append")) {
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmVipActivityInfo.append");
            form.setId("form2");

            // Each field follows the same steps: read the value, put it into the form's current
            // row, then create the field that displays it. The local variables read here are also
            // the ones copied into the saved row below.
            String start_time = jspPage.getValue(buff, "start_time_");
            form.current().setValue("start_time_", start_time);
            DateField startTime = new DateField(form, Lang.as("开始时间"), "start_time_");
            startTime.setPlaceholder(Lang.as("请输入活动开始时间"));

            String end_time = jspPage.getValue(buff, "end_time_");
            form.current().setValue("end_time_", end_time);
            DateField endTime = new DateField(form, Lang.as("截止时间"), "end_time_");
            endTime.setPlaceholder(Lang.as("请输入活动结束时间，超过截止时间钓友不能投稿"));

            String code = jspPage.getValue(buff, "code_");
            form.current().setValue("code_", code);
            StringField code_ = new StringField(form, Lang.as("活动代码"), "code_");
            code_.setPlaceholder(Lang.as("请输入活动代码（选填）"));

            String title = jspPage.getValue(buff, "title_");
            form.current().setValue("title_", title);
            StringField title_ = new StringField(form, Lang.as("活动标题"), "title_");
            title_.setPlaceholder(Lang.as("请输入活动标题"));

            String integral = jspPage.getValue(buff, "integral_");
            form.current().setValue("integral_", integral);
            StringField integral_ = new StringField(form, Lang.as("奖励积分"), "integral_");
            integral_.setPlaceholder(Lang.as("请输入参与奖励积分"));

            String leader = jspPage.getValue(buff, "leader_");
            form.current().setValue("leader_", leader);
            StringField leader_ = new StringField(form, Lang.as("负责人"), "leader_");
            leader_.setPlaceholder(Lang.as("请输入活动负责人"));

            String remark = jspPage.getValue(buff, "remark_");
            form.current().setValue("remark_", remark);
            StringField remark_ = new StringField(form, Lang.as("活动备注"), "remark_");
            remark_.setPlaceholder(Lang.as("请输入活动备注"));

            String content = jspPage.getValue(buff, "content_");
            form.current().setValue("content_", content);
            TextAreaField content_ = new TextAreaField(form, Lang.as("活动内容"), "content_");
            content_.setRows(8).setPlaceholder(Lang.as("请输入活动内容"));
            // 保存按钮
            jspPage.getFooter().addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','save')", form.getId()));

            String opera = getRequest().getParameter("opera");
            // Without opera=save, the request only displays the form, so a first visit never calls
            // the service.
            if ("save".equals(opera)) {
                DataRow headIn = new DataRow();
                headIn.setValue("code_", code);
                headIn.setValue("title_", title);
                headIn.setValue("content_", content);
                headIn.setValue("leader_", leader);
                headIn.setValue("integral_", integral);
                headIn.setValue("start_time_", start_time);
                headIn.setValue("end_time_", end_time);
                headIn.setValue("remark_", remark);
                // On failure, the service message appears on this same page, and the fields above
                // already show the submitted values for correction.
                ServiceSign svr = CrmServices.SvrVipActivityInfo.append.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }
                // 清空 buff 裡的值
                buff.clear();
                // 创建缓存并携带信息返回到 FrmVipActivityInfo
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo")) {
                    // The message goes into the list page's buffer, not this one, because the
                    // redirect lands on the list, which shows and clears it.
                    buff1.setValue("msg", Lang.as("活动发布成功"));
                    return new RedirectPage(this, "FrmVipActivityInfo");
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清空 msg 值
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage modify() {
        // Loads one activity by id and binds it to the edit form. When final_ is true, every field
        // is read-only. Saving reads the request parameters directly, sends them to the modify
        // service, and on success leaves a message in this page's buffer before reloading.
        this.setName(Lang.as("活动详情"));
        // 页面顶端部分
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        //  引入富文本编辑器依赖
        jspPage.addScriptFile("js/ckeditor/ckeditor.js");
        jspPage.addScriptCode(html -> {
            html.println("CKEDITOR.replace('content_');");
            html.println("widthStyle('content_');");
            html.println("setTimeout(() => {$('#cke_content_').css('width', '100%');}, 100);");
        });
        header.setPageTitle(Lang.as("活动详情"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("1、编辑活动内容请确认无误后再发布活动"));
            section.addLine(Lang.as("2、钓友只能看到 已发布且已审核 通过的活动"));
            section.addLine(Lang.as("3、审核通过的活动不允许修改，需要先进行反审核"));
            section.addLine(Lang.as("4、活动审核权限同会员管理权限保持一致"));
        }
        // 编辑表单
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo.modify")) {
            // 使用方法jspPage.getValue取值列表
            String activityId = jspPage.getValue(buff, "id");
            // An empty id stops the page before any service call or toolbar link that needs it is
            // built.
            if (Utils.isEmpty(activityId)) {
                jspPage.setMessage(Lang.as("活动id不允许为空"));
                return jspPage;
            }
            // 投稿管理
            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption(Lang.as("会员投稿"));
            // The toolbar link opens the submissions page filtered by this activity through
            // activityId.
            section.addUrl()
                    .setName(Lang.as("会员投稿管理"))
                    .setSite("FrmVipActivityRegistry")
                    .putParam("activityId", activityId);
            // 表单部分加上一对div标签
            UIGroupBox uiGroupBox = new UIGroupBox(jspPage.getContent());
            uiGroupBox.setId("div1");
            // 读取活动数据
            ServiceSign svr = CrmServices.SvrVipActivityInfo.download.callLocal(this,
                    DataRow.of("UID_", activityId));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataRow row = svr.dataOut().head();
            // final_ decides the caption text, the label of the audit link, whether the push link
            // appears, and whether the form fields are read-only.
            boolean activityFinal = row.getBoolean("final_");
            // 审核状态
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.setCaption(String.format(Lang.as("审核状态：%s"), activityFinal ? Lang.as("已审核") : Lang.as("未审核")));
            // One link to FrmVipActivityInfo.audit serves both directions. Only its label changes
            // with the current state, and the request sends just the id.
            String action = activityFinal ? Lang.as("反审核") : Lang.as("审核");
            section2.addUrl()
                    .setName(action)
                    .setSite("FrmVipActivityInfo.audit")
                    .putParam("id", activityId);
            // The push link is offered only for approved activities. push still checks final_
            // itself, because it can be reached by URL alone.
            if (activityFinal) {
                section2.addUrl().setName(Lang.as("推送活动给钓友App"))
                        .setSite("FrmVipActivityInfo.push")
                        .putParam("activityId", activityId);
            }
            // 表单内容
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmVipActivityInfo.modify");
            form.setId("form2");
            // setRecord binds the downloaded row, so each field below shows the stored value for
            // its column. The status option shows the name for the stored ordinal.
            form.setRecord(row);
            OptionField status_ = new OptionField(form, Lang.as("活动状态"), "status_");
            status_.copyValues(ActivityStatus.values()).setReadonly(activityFinal);

            DateField startTime = new DateField(form, Lang.as("开始时间"), "start_time_");
            startTime.setPlaceholder(Lang.as("请输入活动开始时间")).setReadonly(activityFinal);
            DateField endTime = new DateField(form, Lang.as("截止时间"), "end_time_");
            endTime.setPlaceholder(Lang.as("请输入活动结束时间，超过截止时间钓友不能投稿")).setReadonly(activityFinal);
            StringField code_ = new StringField(form, Lang.as("活动代码"), "code_");
            code_.setPlaceholder(Lang.as("请输入活动代码（选填）")).setReadonly(activityFinal);

            StringField title_ = new StringField(form, Lang.as("活动标题"), "title_");
            title_.setPlaceholder(Lang.as("请输入活动标题")).setReadonly(activityFinal);
            StringField integral_ = new StringField(form, Lang.as("奖励积分"), "integral_");
            integral_.setPlaceholder(Lang.as("请输入参与奖励积分")).setReadonly(activityFinal);
            StringField leader_ = new StringField(form, Lang.as("负责人"), "leader_");
            leader_.setPlaceholder(Lang.as("请输入活动负责人")).setReadonly(activityFinal);
            StringField remark_ = new StringField(form, Lang.as("活动备注"), "remark_");
            remark_.setPlaceholder(Lang.as("请输入活动备注")).setReadonly(activityFinal);

            TextAreaField content_ = new TextAreaField(form, Lang.as("活动内容"), "content_");
            content_.setRows(8).setPlaceholder(Lang.as("请输入活动内容")).setReadonly(activityFinal);
            // 保存按钮
            jspPage.getFooter().addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','save')", form.getId()));

            String opera = getRequest().getParameter("opera");
            // The saved row is built from request parameters, while UID_ comes from the id
            // resolved at the top of this page.
            if ("save".equals(opera)) {
                DataRow headIn = new DataRow();
                headIn.setValue("UID_", activityId);
                headIn.setValue("code_", getRequest().getParameter("code_"));
                headIn.setValue("status_", getRequest().getParameter("status_"));
                headIn.setValue("title_", getRequest().getParameter("title_"));
                headIn.setValue("content_", getRequest().getParameter("content_"));
                headIn.setValue("leader_", getRequest().getParameter("leader_"));
                headIn.setValue("integral_", getRequest().getParameter("integral_"));
                headIn.setValue("start_time_", getRequest().getParameter("start_time_"));
                headIn.setValue("end_time_", getRequest().getParameter("end_time_"));
                headIn.setValue("remark_", getRequest().getParameter("remark_"));
                // On success, a message is written to this page's buffer and the page is reloaded.
                // The reloaded page then shows the message once and clears it.
                ServiceSign svr2 = CrmServices.SvrVipActivityInfo.modify.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.dataOut().message());
                    return jspPage;
                }
                // 写入保存成功提示
                buff.setValue("msg", Lang.as("保存成功"));
                // 返回活动详情页
                return new RedirectPage(this, "FrmVipActivityInfo.modify");

            }

            // Shows and clears a message left by this page's save, by audit, or by push, all of
            // which write to the "FrmVipActivityInfo.modify" buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                // 清空 msg 值
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 审核/反审核功能
     */
    public IPage audit() {
        // audit writes to the detail page's buffer and always redirects there, so both success and
        // the service's failure reason appear on that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo.modify")) {
            String id = getRequest().getParameter("id");
            if (Utils.isEmpty(id)) {
                buff.setValue("msg", Lang.as("活动id不允许为空"));
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // Only UID_ is sent. The request carries no direction, and this same call handles both
            // the approve and the reverse link built in modify.
            ServiceSign svr = CrmServices.SvrVipActivityInfo.audit.callLocal(this, DataRow.of("UID_", id));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("修改成功"));
            }
            return new RedirectPage(this, "FrmVipActivityInfo.modify");
        }
    }

    /**
     * 推送活动，只有已审核通过的活动才支持推送
     */
    public IPage push() {
        // The checks run in order: id present, activity loaded, title not empty, end time not
        // passed, approved, and not cancelled. The first one that fails writes its message and
        // redirects without pushing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityInfo.modify")) {
            String activityId = getRequest().getParameter("activityId");
            if (Utils.isEmpty(activityId)) {
                buff.setValue("msg", Lang.as("活动id不允许为空"));
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // 读取活动数据
            ServiceSign svr = CrmServices.SvrVipActivityInfo.download.callLocal(this, DataRow.of("UID_", activityId));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            DataRow activity = svr.dataOut().head();
            String activityTitle = activity.getString("title_");
            if (Utils.isEmpty(activityTitle)) {
                buff.setValue("msg", Lang.as("活动标题不允许为空"));
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            // 判断活动时间是否已过期？过期不推送
            Datetime endTime = activity.getDatetime("end_time_");
            // The current time is compared with end_time_. With an end of 10:00, a push at 10:01
            // gives a result above zero and is refused, while a push at exactly 10:00 gives zero
            // and goes on.
            boolean isTimeOut = new Datetime().compareTo(endTime) > 0;
            if (isTimeOut) {
                buff.setValue("msg", Lang.as("活动已过期，不支持推送"));
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            boolean activityFinal = activity.getBoolean("final_");
            if (!activityFinal) {
                buff.setValue("msg", Lang.as("活动未发布，不支持推送"));
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }
            int status = activity.getInt("status_");
            // status_ stores ordinals, so it is compared with the ordinal of the cancelled
            // constant rather than with a name.
            if (ActivityStatus.已取消.ordinal() == status) {
                buff.setValue("msg", Lang.as("活动已取消，不支持推送"));
                return new RedirectPage(this, "FrmVipActivityInfo.modify");
            }

            // The push message names the current corporation as the shop, uses a fixed title,
            // carries the activity title as its body, and includes activityId_ to identify the
            // activity.
            DataRow headIn = DataRow.of("shop_no_", getCorpNo(),
                    "title_", Lang.as("商家活动"),
                    "message_", activityTitle,
                    "activityId_", activityId);
            ServiceSign svr2 = DiaoyouServices.ApiUserMessagePush.activity.callLocal(this, headIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("推送成功"));
            }
            return new RedirectPage(this, "FrmVipActivityInfo.modify");
        }
    }

    /**
     * The requested function id is handed to the base class's default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
