/*
 * Lets a user browse a category tree for one of several business areas, picked by categoryTag, add
 * or delete categories, and move previously selected objects into a chosen category. The three
 * public entry points share a per-user MemoryBuffer keyed by the user code and
 * "TFrmMoveCategory.moveCategory". That buffer carries the selected object codes, PCode,
 * categoryTag and a one-shot message between requests. execute either lists the children of PCode
 * or, when moveTag is present, sends the buffered codes to the area's UpdateObjType service and
 * redirects to its list page. appendCusObject and deleteCusObject call the PdmServices object-type
 * services, then redirect through returnPage to the area's moveCategory page.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope makes Spring create a new instance each time the bean is requested, rather than
 * sharing one singleton.
 */
@Scope("prototype")
@Webform(module = "it", name = "分类授权管控", group = MenuGroupEnum.基本设置)
@Component
@Permission("users")
public class TFrmMoveCategory extends CustomForm {

    /**
     * Handles both the category listing and the move action; a non-blank moveTag parameter selects
     * the move branch, anything else renders the listing.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UIFooter footer = jspPage.getFooter();
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("分类授权管控"));
        setName(Lang.as("分类授权管控"));
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("分类授权管控"));

        // The buffer key is identical in all three entry points, so values written here are what
        // appendCusObject and deleteCusObject read later; try-with-resources closes it on every
        // return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmMoveCategory.moveCategory"})) {
            jspPage.addScriptCode((html) -> html.println("trPosition();"));
            // 获取页面传递的参数
            String[] cusCodes = getRequest().getParameterValues("checkBoxName");
            // Each checkbox value keeps only its part before the first "=", stored as cusCode0 to
            // cusCodeN-1 with the count in cusCodesLength. When no checkbox is sent, the earlier
            // selection stays in the buffer, so a later move request still sees it.
            if (cusCodes != null) {
                buff.setValue("cusCodesLength", cusCodes.length);
                for (int i = 0; i < cusCodes.length; i++) {
                    String[] arr = cusCodes[i].split("=");
                    buff.setValue("cusCode" + i, arr[0]);
                }
            }

            String PCode, categoryTag;
            PCode = jspPage.getValue(buff, "PCode");
            categoryTag = jspPage.getValue(buff, "categoryTag");

            String moveTag = getRequest().getParameter("moveTag");
            if (moveTag != null && !moveTag.trim().isEmpty()) {
                // 修改所选对象的分类
                if (!"".equals(jspPage.getValue(buff, "cusCodesLength"))) {
                    DataSet dataIn = new DataSet();
                    dataIn.head().setValue("ObjType_", PCode);
                    for (int i = 0;
                         i < Integer.parseInt(jspPage.getValue(buff, "cusCodesLength"));
                         i++)
                        dataIn.append().setValue("Code_", jspPage.getValue(buff, "cusCode" + i));
                    ServiceSign svr = null;
                    // "cus" and "cusArea" share the customer service, and any other or missing tag
                    // falls through to the stock service.
                    if ("cus".equals(categoryTag) || "cusArea".equals(categoryTag)) {
                        // 客户业务
                        svr = CrmServices.TAppCusInfo.UpdateObjType.callLocal(this,
                                dataIn);
                    } else if ("sup".equals(categoryTag)) {
                        // 供应商业务
                        svr = ScmServices.TAppSupInfo.UpdateObjType.callLocal(this,
                                dataIn);
                    } else if ("cus1".equals(categoryTag)) {
                        // 客户业务(cus1)
                        svr = CrmServices.TAppCusInfo1.UpdateObjType.callLocal(this,
                                dataIn);
                    } else {
                        // 商品业务
                        svr = StockServices.TAppPartStock.UpdateObjType.callLocal(this,
                                dataIn);
                    }
                    // 判断是否修改成功
                    if (svr.isFail()) {
                        // On failure the buffered selection is kept, so the same move can be
                        // retried.
                        return jspPage.setMessage(svr.message());
                    }
                    // Clearing the count after success stops a repeated moveTag request from
                    // resending the same codes.
                    buff.setValue("cusCodesLength", "");
                }
                // 根据跳转的业务不同 返回不同的列表页面
                if ("cus".equals(categoryTag)) {
                    // Each tag redirects to its own list form, and the fallback matches the stock
                    // service chosen above.
                    return new RedirectPage(this, "TFrmCusInfo");
                } else if ("sup".equals(categoryTag)) {
                    return new RedirectPage(this, "TFrmSupInfo");
                } else if ("cusArea".equals(categoryTag)) {
                    return new RedirectPage(this, "TFrmCusArea");
                } else if ("cus1".equals(categoryTag)) {
                    return new RedirectPage(this, "TFrmCusInfo1");
                } else {
                    return new RedirectPage(this, "TFrmPartInfo");
                }
            } else {
                // 获取对象类型对应的处理方法
                String moveUrl = "", appendUrl = "", deleteUrl = "";
                // The three targets are entry points on the area's own list form, used below for
                // the drill-down, move, add and delete links.
                if ("cus".equals(categoryTag)) {
                    moveUrl = "TFrmCusInfo.moveCategory";
                    appendUrl = "TFrmCusInfo.appendCusObject";
                    deleteUrl = "TFrmCusInfo.deleteCusObject";
                } else if ("sup".equals(categoryTag)) {
                    moveUrl = "TFrmSupInfo.moveCategory";
                    appendUrl = "TFrmSupInfo.appendCusObject";
                    deleteUrl = "TFrmSupInfo.deleteCusObject";
                } else if ("cusArea".equals(categoryTag)) {
                    moveUrl = "TFrmCusArea.moveCategory";
                    appendUrl = "TFrmCusArea.appendCusObject";
                    deleteUrl = "TFrmCusArea.deleteCusObject";
                } else if ("cus1".equals(categoryTag)) {
                    moveUrl = "TFrmCusInfo1.moveCategory";
                    appendUrl = "TFrmCusInfo1.appendCusObject";
                    deleteUrl = "TFrmCusInfo1.deleteCusObject";
                } else {
                    moveUrl = "TFrmPartInfo.moveCategory";
                    appendUrl = "TFrmPartInfo.appendCusObject";
                    deleteUrl = "TFrmPartInfo.deleteCusObject";
                }

                // 如果PCode == "",则根据业务不同显示对应的分类信息
                DataRow headIn = new DataRow();
                // With a PCode the service is asked for that category's children. Without one it
                // gets a fixed root Code_ per area, and the three customer-side tags share one
                // root.
                if (!"".equals(PCode)) {
                    headIn.setValue("PCode_", PCode);
                } else {
                    if ("cus".equals(categoryTag) || "cusArea".equals(categoryTag)
                            || "cus1".equals(categoryTag)) {
                        // 客户业务
                        headIn.setValue("Code_", "1001");
                    } else if ("sup".equals(categoryTag)) {
                        // 供应商业务
                        headIn.setValue("Code_", "1002");
                    } else {
                        // 商品业务
                        headIn.setValue("Code_", "1003");
                    }
                }
                ServiceSign svr = PdmServices.TAppObjType.GetTypeList.callLocal(this,
                        headIn);
                if (svr.isFail()) {
                    return jspPage.setMessage(svr.message());
                }
                DataSet ds = svr.dataOut();
                // An empty result only sets a message; the empty grid and the footer buttons are
                // still built.
                if (ds.size() == 0) {
                    jspPage.setMessage(String.format(Lang.as("该类别 %s 下没有其子类别"), PCode));
                }

                // 创建grid组件
                String moveUrl1 = moveUrl;
                // moveUrl and deleteUrl are reassigned in the branches above, so they are not
                // effectively final; these copies let the lambdas below capture them.
                String deleteUrl1 = deleteUrl;
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
                new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("分类代码"), "Code_", 4);
                StringField col2 = new StringField(grid, Lang.as("分类名称"), "Name_", 4);
                // Clicking a name reloads the area's moveCategory page one level down, with that
                // row's code as PCode.
                col2.createUrl((record, url) -> {
                    url.setSite(moveUrl1);
                    url.putParam("PCode", record.getString("Code_"));
                });
                StringField col3 = new StringField(grid, Lang.as("备注信息"), "Remark_", 4);
                StringField col4 = new StringField(grid, Lang.as("子分类数"), "Children_", 4);
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue(Lang.as("移动"));
                // The move link targets the same page with moveTag=true, which sends execute into
                // the move branch with the clicked code as the new PCode.
                opera.createUrl((record, url) -> {
                    url.setSite(moveUrl1);
                    url.putParam("PCode", record.getString("Code_"));
                    url.putParam("moveTag", "true");
                });

                OperaField opera1 = new OperaField(grid);
                opera1.setShortName("");
                opera1.setValue(Lang.as("删除分类"));
                // Deletion passes the row code as "code", the parameter that deleteCusObject
                // reads.
                opera1.createUrl((record, url) -> {
                    url.setSite(deleteUrl1);
                    url.putParam("code", record.getString("Code_"));
                });

                // The new category is created under the PCode currently shown, or with an empty
                // PCode at the root.
                footer.addButton(Lang.as("增加分类"),
                        String.format("%s?PCode=%s", appendUrl, PCode));
                // The parent is found by dropping the last four characters, so PCode "10010002"
                // returns to "1001". A non-empty PCode shorter than four characters would make
                // substring throw.
                if (!"".equals(PCode)) {
                    footer.addButton(Lang.as("返回上级"), String.format("%s?PCode=%s", moveUrl,
                            PCode.substring(0, PCode.length() - 4)));
                }

                // On phones the six columns are packed into three rows of two.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(col2, opera);
                    grid.addLine().addItem(col1, col4);
                    grid.addLine().addItem(col3, opera1);
                }
                // A message left in the buffer by deleteCusObject is shown once and then cleared,
                // so it does not reappear on the next listing.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * Shows a form for a new child category under PCode and saves it only when the request carries
     * a non-empty "opera" parameter.
     */
    public IPage appendCusObject() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIFooter footer = jspPage.getFooter();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.setPageTitle(Lang.as("增加分类"));
        setName(Lang.as("增加分类"));
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("增加分类"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmMoveCategory.moveCategory"})) {
            String PCode = jspPage.getValue(buff, "PCode");

            // categoryTag is read straight from the buffer here, so only a value already stored
            // there counts; a missing value selects the TFrmPartInfo target.
            String categoryTag = buff.getString("categoryTag");
            String appendUrl = "";
            if ("cus".equals(categoryTag)) {
                appendUrl = "TFrmCusInfo.appendCusObject";
            } else if ("sup".equals(categoryTag)) {
                appendUrl = "TFrmSupInfo.appendCusObject";
            } else if ("cusArea".equals(categoryTag)) {
                appendUrl = "TFrmCusArea.appendCusObject";
            } else if ("cus1".equals(categoryTag)) {
                appendUrl = "TFrmCusInfo1.appendCusObject";
            } else {
                appendUrl = "TFrmPartInfo.appendCusObject";
            }

            // 创建表单
            UIFormVertical form = jspPage.createForm();
            form.setAction(appendUrl);
            form.setId("appendCusObject");
            // The parent is labelled by its entity name, falling back to the raw PCode when no
            // ObjectTypeEntity matches.
            String objectName = (String) EntityQuery.findOne(this,
                            ObjectTypeEntity.class, PCode)
                    .map(ObjectTypeEntity::getName_).orElse(PCode);
            StringField fdParentName = new StringField(form, Lang.as("父阶分类"), "parentName");
            fdParentName.setReadonly(true);
            form.current().setValue(fdParentName.getField(), objectName);

            StringField fdName = new StringField(form, Lang.as("增加子类"), "name");
            StringField fdRemark = new StringField(form, Lang.as("备注说明"), "remark");
            form.readAll();

            footer.addButton(Lang.as("保存并返回"),
                    String.format("javascript:submitForm('%s')", form.getId()));

            // Without "opera" this is a first display, and nothing is saved.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit)) {
                return jspPage;
            }

            String name = fdName.getString();
            String remark = fdRemark.getString();
            ServiceSign svr = PdmServices.TAppObjType.Append.callLocal(this,
                    DataRow.of("PCode_", PCode, "Name_", name, "Remark_", remark));
            // A failed append keeps the user on the form and shows the service message.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            // After a successful save the user is sent back to the listing of the same area.
            return returnPage(categoryTag);
        }
    }

    /**
     * Deletes the category named by the "code" parameter and always redirects back to the listing,
     * passing the outcome along through the buffered "msg".
     */
    public IPage deleteCusObject() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmMoveCategory.moveCategory"})) {
            // 获取页面传递的参数
            String code = getRequest().getParameter("code");

            ServiceSign svr = PdmServices.TAppObjType.Delete.callLocal(this,
                    DataRow.of("Code_", code));

            // 判断是否删除成功
            if (svr.isFail()) {
                // The message goes into the buffer rather than onto a page, because the redirect
                // replaces this response; execute displays it and clears it.
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg",
                        String.format(Lang.as("分类%s删除成功！"), code));
            }
            // The tag again comes only from the buffer, so the redirect target follows whichever
            // area was last stored there.
            String categoryTag = buff.getString("categoryTag");
            return returnPage(categoryTag);
        }
    }

    /**
     * Maps a tag to its list form's moveCategory entry, with the same fallback to TFrmPartInfo as
     * the other tag branches.
     */
    private IPage returnPage(String categoryTag) {
        if ("cus".equals(categoryTag)) {
            return new RedirectPage(this, "TFrmCusInfo.moveCategory");
        } else if ("sup".equals(categoryTag)) {
            return new RedirectPage(this, "TFrmSupInfo.moveCategory");
        } else if ("cusArea".equals(categoryTag)) {
            return new RedirectPage(this, "TFrmCusArea.moveCategory");
        } else if ("cus1".equals(categoryTag)) {
            return new RedirectPage(this, "TFrmCusInfo1.moveCategory");
        } else {
            return new RedirectPage(this, "TFrmPartInfo.moveCategory");
        }
    }

    /**
     * Function-code dispatch is left to the base class default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
