/*
 * Lets staff review the submissions for one activity on three pages: a filtered list, a review
 * form and a read-only article view. The list and the review form get activityId (and, on the
 * review form, userCode) through getValue with a per-user MemoryBuffer, each under its own key,
 * while the article view takes both straight from request parameters. Every page loads its data
 * through local SvrVipActivityRegistry service calls and stops with a page message on any failure.
 * A save on the review form stores a success message in the buffer and redirects back, and the
 * next render shows that message once and then clears it.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.cus.config.RegistryStatus;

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

/**
 * Prototype scope makes the container build a new instance on each lookup, so per-request state on
 * the form is not shared.
 */
@Webform(module = "Crm", name = "钓友投稿管理", group = MenuGroupEnum.定制菜单)
@Component
@Permission("users")
@Scope("prototype")
public class FrmVipActivityRegistry extends CustomForm {

    /**
     * Builds the list page: checks activityId, builds the filter form, calls the search service
     * with the activity id plus the filter values, and renders one grid row for each returned
     * submission.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityRegistry")) {
            String activityId = jspPage.getValue(buff, "activityId");
            // Nothing below can run without an activity, so an empty id ends the page with only a
            // message.
            if (Utils.isEmpty(activityId)) {
                jspPage.setMessage(Lang.as("活动id不允许为空"));
                return jspPage;
            }

            // The back link puts the activity id in its query string, so it does not depend on the
            // buffer.
            header.addLeftMenu(String.format("FrmVipActivityInfo.modify?id=%s", activityId), Lang.as("活动详情"));

            // 查询条件
            UIFormHorizontal search = jspPage.createSearch(buff);
            // Posting back to this same form sends the filter values to the next execute call.
            search.setAction("FrmVipActivityRegistry");
            // 审核状态
            new OptionField(search, Lang.as("审核状态"), "status_").put("", Lang.as("全部状态"))
                    .copyValues(RegistryStatus.values());
            // 搜索文本
            new StringField(search, Lang.as("查询条件"), "SearchText_");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // 获取查询数据
            search.readAll();

            // 操作说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("活动管理"));
            section.addLine(Lang.as("1、主办方在系统发布活动自动同步到钓友商城"));
            section.addLine(Lang.as("2、钓友在参加完活动以后打开钓友投稿活动照片"));
            section.addLine(Lang.as("3、主办方在可以针对每个活动进行审核和发放奖品和积分"));

            DataRow headIn = new DataRow();
            headIn.setValue("activity_id_", activityId);
            // The service input combines the fixed activity id with the filter form's current
            // values (status_ and SearchText_); choosing 全部状态 passes an empty status_.
            headIn.copyValues(search.current());
            ServiceSign svr = CrmServices.SvrVipActivityRegistry.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("审核状态"), "status_", 3);
            col1.setAlign("center");
            // The stored status_ integer is used as an index into RegistryStatus.values(), so 0
            // shows the first constant's name, 1 the second, and so on.
            col1.createText((row, html) -> {
                int status = row.getInt("status_");
                String value = RegistryStatus.values()[status].name();
                html.print(value);
            });
            StringField col2 = new StringField(grid, Lang.as("手机号码"), "mobile_", 6);
            col2.setAlign("center");
            StringField col3 = new StringField(grid, Lang.as("收件人员"), "name_", 6);
            StringField col4 = new StringField(grid, Lang.as("收件地址"), "address_", 18);
            StringField col5 = new StringField(grid, Lang.as("会员投稿"), "title_", 12);
            col5.createText((row, html) -> {
                // Every whitespace character is removed, not only line breaks, so inner spaces
                // also disappear before the length is measured.
                String content = row.getString("title_").replaceAll("\\r|\\n|\\s", ""); // 去除换行符
                // Example: "Big catch today at dawn" becomes "Bigcatchtodayatdawn" (19 chars),
                // which is longer than 12, so it is cut to "Bigcatchtoda. . .".
                if (content.length() > 12) {
                    content = content.substring(0, 12) + ". . .";
                }
                // 转义HTML特殊字符
                content = content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("'", "&#39;");

                // The link opens the read-only article view, which reads activityId and userCode
                // only from the request, so both must be in the URL.
                UrlRecord url = new UrlRecord();
                url.setSite("FrmVipActivityRegistry.article");
                url.putParam("activityId", activityId);
                url.putParam("userCode", row.getString("user_code_"));
                // The title is escaped before this print because it goes into raw HTML; & is
                // replaced first so the entities added for <, > and ' are not escaped a second
                // time, and ' matters because the href is single-quoted.
                html.print("<a href='%s' target='_blank'>%s</a>", url.getUrl(), content);
            });
            StringField col6 = new StringField(grid, Lang.as("奖励积分"), "integral_", 4);
            col6.setAlign("center");
            StringField col7 = new StringField(grid, Lang.as("奖品说明"), "prize_", 12);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            // Each row's edit link targets the review form with the same two keys the article view
            // uses.
            opera.createUrl((row, url) -> {
                url.setSite("FrmVipActivityRegistry.modify");
                url.putParam("activityId", activityId);
                url.putParam("userCode", row.getString("user_code_"));
            });
            // On phone clients the columns are regrouped into six lines: index, status and edit
            // link first, then recipient with mobile, then address, submission, points and prize
            // on a line each.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col3, col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
                grid.addLine().addItem(col7).setTable(true);
            }

            // 消息提示功能
            String msg = jspPage.getValue(buff, "msg");
            // Showing the buffered message and then blanking it makes it a one-time notice.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Review form for one member's submission: loads the stored registry row and its uploaded
     * images, shows editable contact and reward fields, and on a save post sends the edited values
     * to the modify service.
     */
    public IPage modify() {
        setName(Lang.as("投稿审核"));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("投稿审核"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("会员投稿审核"));
        section.addLine(Lang.as("1、奖品说明用于填写具体的奖品信息"));
        section.addLine(Lang.as("1、奖励积分默认取活动设置的积分，可根据投稿情况进行修改"));
        // 引入查看器插件
        jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        jspPage.addSummerCssFile("css/viewer/viewer.min.css");
        // The viewer plugin is bound to the element id image-display-list and reads the full-size
        // address from data-original; the image loop below sets that same id and attribute.
        jspPage.addScriptCode(html -> html.println("$('#image-display-list').viewer({url: 'data-original'})"));

        // This buffer key is separate from the list page's key, so values and messages stored here
        // do not mix with the list's.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmVipActivityRegistry.modify")) {
            String activityId = jspPage.getValue(buff, "activityId");
            if (Utils.isEmpty(activityId)) {
                jspPage.setMessage(Lang.as("活动id不允许为空"));
                return jspPage;
            }
            header.addLeftMenu(String.format("FrmVipActivityInfo.modify?id=%s", activityId), Lang.as("活动详情"));
            // Gives a way back to the list for the same activity, with the id in the URL.
            header.addLeftMenu(String.format("FrmVipActivityRegistry?activityId=%s", activityId), Lang.as("投稿管理"));

            String userCode = jspPage.getValue(buff, "userCode");
            if (Utils.isEmpty(userCode)) {
                jspPage.setMessage(Lang.as("钓友代码不允许为空"));
                return jspPage;
            }

            // 查看预览
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl().setName(Lang.as("投稿预览"))
                    .setSite("FrmVipActivityRegistry.article").putParam("activityId", activityId)
                    .putParam("userCode", userCode).setTarget("_blank");

            UIGroupBox uiGroupBox = new UIGroupBox(jspPage.getContent());
            uiGroupBox.setId("div1");

            // The download call's head row supplies the form's starting values here, and the title
            // and body in the article view.
            ServiceSign svr = CrmServices.SvrVipActivityRegistry.download.callLocal(this,
                    DataRow.of("activity_id_", activityId, "user_code_", userCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataRow row = svr.dataOut().head();

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmVipActivityRegistry.modify");
            form.setId("form2");
            // Copying the stored row into the form before the fields are declared gives each field
            // its saved value as its starting content.
            form.current().copyValues(row);
            // 状态
            new OptionField(form, Lang.as("审核状态"), "status_").copyValues(RegistryStatus.values());
            // 電話號碼
            new StringField(form, Lang.as("手机号码"), "mobile_");
            // 用戶姓名
            new StringField(form, Lang.as("收件人员"), "name_");
            // 用戶地址
            new TextAreaField(form, Lang.as("收件地址"), "address_");
            // 奖励积分
            new StringField(form, Lang.as("奖励积分"), "integral_");
            // 奖品说明
            new TextAreaField(form, Lang.as("奖品说明"), "prize_");
            // 更新人员
            new StringField(form, Lang.as("更新人员"), "modify_user_").setReadonly(true);
            // 更新时间
            new StringField(form, Lang.as("更新时间"), "modify_time_").setReadonly(true);
            form.readAll();

            // 图片显示
            ServiceSign filesSvr = CrmServices.SvrVipActivityRegistry.loadFiles.callLocal(this,
                    DataRow.of("activity_id_", activityId, "user_code_", userCode));
            if (filesSvr.isFail()) {
                jspPage.setMessage(filesSvr.dataOut().message());
                return jspPage;
            }
            DataSet files = filesSvr.dataOut();
            UIDiv imageDiv = new UIDiv(jspPage.getContent());
            imageDiv.setId("image-display-list");
            // Adds one image element per returned file; an empty result leaves the list empty and
            // shows no message.
            while (files.fetch()) {
                String imageUrl = files.getString("oss_url_");
                new UIImage(imageDiv).setSrc(imageUrl).setCssClass("image")
                        .setCssProperty("data-original", imageUrl);
            }

            // The button passes form2's id and 'save' to submitForm; the save branch below runs
            // only when the request's opera parameter equals save.
            jspPage.getFooter().addButton(Lang.as("保存"),
                    String.format("javascript:submitForm('%s','save')", form.getId()));
            String opera = getRequest().getParameter("opera");
            // The page, form and images are built before this check, so a failed save still
            // returns the full form along with the service message. The saved values come straight
            // from the request, not from the form's current row.
            if ("save".equals(opera)) {
                DataRow modifyIn = new DataRow();
                modifyIn.setValue("activity_id_", activityId);
                modifyIn.setValue("user_code_", userCode);
                modifyIn.setValue("status_", getRequest().getParameter("status_"));
                modifyIn.setValue("mobile_", getRequest().getParameter("mobile_"));
                modifyIn.setValue("name_", getRequest().getParameter("name_"));
                modifyIn.setValue("address_", getRequest().getParameter("address_"));
                modifyIn.setValue("integral_", getRequest().getParameter("integral_"));
                modifyIn.setValue("prize_", getRequest().getParameter("prize_"));
                ServiceSign modifySvr = CrmServices.SvrVipActivityRegistry.modify.callLocal(this, modifyIn);
                if (modifySvr.isFail()) {
                    jspPage.setMessage(modifySvr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改成功"));
                // The redirect carries no parameters; modify then gets activityId and userCode
                // again through getValue with its buffer and shows the stored success message
                // once.
                return new RedirectPage(this, "FrmVipActivityRegistry.modify");
            }

            // 消息提示功能
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Read-only view of one submission's title and body. Unlike the other two pages it takes
     * activityId and userCode only from request parameters, so callers must put both in the URL.
     */
    public IPage article() {
        setName(Lang.as("投稿详情"));
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmVipActivityInfo", Lang.as("活动管理"));
        header.addLeftMenu("FrmVipActivityRegistry", Lang.as("投稿管理"));
        header.setPageTitle(Lang.as("投稿详情"));

        String activityId = getRequest().getParameter("activityId");
        if (Utils.isEmpty(activityId)) {
            jspPage.setMessage(Lang.as("活动id不允许为空"));
            return jspPage;
        }
        String userCode = getRequest().getParameter("userCode");
        if (Utils.isEmpty(userCode)) {
            jspPage.setMessage(Lang.as("钓友代码不允许为空"));
            return jspPage;
        }

        ServiceSign downloadSvr = CrmServices.SvrVipActivityRegistry.download.callLocal(this,
                DataRow.of("activity_id_", activityId, "user_code_", userCode));
        if (downloadSvr.isFail()) {
            jspPage.setMessage(downloadSvr.dataOut().message());
            return jspPage;
        }
        DataRow registry = downloadSvr.dataOut().head();

        String title = registry.getString("title_");
        // 获取并展示内容
        String draft = registry.getString("draft_");
        UIGroupBox contentBox = new UIGroupBox(jspPage.getContent());
        contentBox.setCssStyle("background-color: #fff;");
        new UIDiv(contentBox).setText(title).setCssStyle("font-size: 1.5rem;font-weight: bold;text-align: center;padding: .5rem;margin-top: .5rem");
        UIGroupBox box2 = new UIGroupBox(contentBox);
        box2.setCssStyle("padding: 0 5%;");
        // The draft body is shown as a single span under the bold, centred title.
        new UISpan(box2).setText(draft);
        return jspPage;
    }

    /**
     * Passes the requested function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
