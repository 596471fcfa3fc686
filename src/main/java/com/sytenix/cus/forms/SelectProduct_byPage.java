/*
 * Builds two product-picking pages from settings kept in a per-user memory buffer. The buffer
 * supplies the title, the back link and the target address. A search panel collects brand, class
 * path, text filters and a record limit into its current record. That record goes to the local
 * SelectProduct stock service, and the returned rows fill a grid. execute gives each row a
 * "select" link carrying the product and supplier codes to the target. selectPart instead renders
 * checkboxes inside a form that a footer button posts to the target. Each method uses its own
 * buffer key, and each shows a pending "msg" once and then clears it.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.AliyunOssProcess;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.StockServices;

@Webform(module = "my", name = "选择商品", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-03-11")
public class SelectProduct_byPage extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        // 页面动态配置
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                String.format("SelectProduct_byPage"))) {
            // 页面动态配置
            String selectTitle = jspPage.getValue(buff, "selectTitle");
            // 上一页
            String proirPage = jspPage.getValue(buff, "proirPage");
            // 选择后去向路径
            String selectTarget = jspPage.getValue(buff, "selectTarget");

            // 页面标题
            header.setPageTitle(selectTitle);
            // The back link goes to whatever page the buffer holds under proirPage, so the caller
            // must store it before opening this page.
            header.addLeftMenu(proirPage, Lang.as("返回"));

            // The buffer is passed to the search panel here, while selectPart calls createSearch()
            // with no argument.
            var search = jspPage.createSearch(buff);
            // 商品品牌
            var fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_")
                    .setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击选择商品品牌"));
            // 商品类别
            var fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            // The class can only be filled through the product-class dialog, and its value is a
            // "->"-joined path that is split into levels below.
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            // 商品查询
            var fdSearchText = new StringField(search, Lang.as("商品查询"), "SearchText_");
            // The text box takes focus only on non-phone clients, so phones don't pop up the
            // keyboard on load.
            fdSearchText.setAutofocus(!isPhone());
            // 品名搜索
            new StringField(search, Lang.as("品名搜索"), "Desc_");
            // 规格搜索
            new StringField(search, Lang.as("规格搜索"), "Spec_");
            // 载入笔数
            var fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // The limit of 500 is set before readAll, so it is the default that values read into
            // the search record can replace.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 商品类别
            String[] partClass = fdPartClass.getString().split("->");
            // headIn is the same record readAll filled, so the class levels added here reach the
            // service together with brand, texts and limit. For example, "A->B->C" sets Class1_=A,
            // Class2_=B and Class3_=C, while "A->B" sets only the first two. An empty class still
            // splits into one empty element, so Class1_ is set to "".
            var headIn = search.current();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            // Only three levels are mapped, so in "A->B->C->D" the level D is dropped.
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            // On failure the page carries only the service message, and no grid is built.
            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            var dataOut = svr.dataOut();
            var form = new UIForm(jspPage.getContent());
            var grid = jspPage.createGrid(form, dataOut);
            var itField = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
            // The image column exists only when the corp setting enables it. One resize setting
            // (width 200, quality 80) is built here and shared by every row's image.
            if (CorpConfig.showPartImage(this)) {
                // 图片
                var process = new AliyunOssProcess().setWidth(200).setQuality(80);
                var col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    // A row with an empty ImgUrl_ gets an empty cell instead of an image tag.
                    if (!"".equals(url)) {
                        var image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            var col10 = new StringField(grid, Lang.as("商品料号"), "Code_", 6);
            var col2 = new DescSpecField(grid, Lang.as("商品名称"), "Code_");
            AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            AbstractField col3;
            // Both branches bind Stock_, and only the column header changes with the
            // available-stock option.
            if (AvailableStockOption.isOn(this)) {
                col3 = new DoubleField(grid, Lang.as("可用库存"), "Stock_", 3);
            } else {
                col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
            }
            AbstractField col4 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
            AbstractField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);


            // col8 stays null unless the default-storage option is on, and the phone layout checks
            // for null before adding it.
            AbstractField col8 = null;
            if (CorpConfig.showPartDefaultCW(this)) {
                col8 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 3);
            }

            // 选择
            AbstractField col9 = new OperaField(grid).setValue(Lang.as("选择"))
                    .createUrl((ds, url) -> {
                        // Each row links to selectTarget with partCode from Code_ and supCode from
                        // SupCode_, so the target page must read those two parameters.
                        url.setSite(selectTarget)
                                .putParam("partCode", ds.getString("Code_"))
                                .putParam("supCode", ds.getString("SupCode_"));
                    });

            // 提示信息
            String msg = buff.getString("msg");
            // The message is cleared after it is shown, so it appears only on the next load after
            // it was set.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // On phones the columns are grouped into stacked lines. The storage column is appended
            // to the pack-quantity line only when it was created.
            if (isPhone()) {
                grid.addLine().addItem(itField);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                var line = grid.addLine().addItem(col5).setTable(true);
                if (col8 != null)
                    line.addItem(col8);
                grid.addLine().addItem(col7, col9).setTable(true);
                grid.addLine().addItem(col10);
            }

        }
        return jspPage;
    }

    public IPage selectPart() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        var footer = jspPage.getFooter();

        // This puts a trCheck() call into the page's script code.
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        // 页面动态配置
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "SelectProduct_byPage.selectPart")) {
            // 页面动态配置
            String selectTitle = jspPage.getValue(buff, "selectTitle");
            // 上一页
            String proirPage = jspPage.getValue(buff, "proirPage");
            // 选择后去向路径
            String selectTarget = jspPage.getValue(buff, "selectTarget");

            // 页面标题
            header.setPageTitle(selectTitle);
            header.addLeftMenu(proirPage, Lang.as("返回"));

            // Unlike execute, this search panel is created without the buffer.
            var search = jspPage.createSearch();
            // 商品品牌
            var fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_")
                    .setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击选择商品品牌"));
            // 商品类别
            var fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            // 商品查询
            var fdSearchText = new StringField(search, Lang.as("商品查询"), "SearchText_");
            fdSearchText.setAutofocus(!isPhone());
            // 品名搜索
            new StringField(search, Lang.as("品名搜索"), "Desc_");
            // 规格搜索
            new StringField(search, Lang.as("规格搜索"), "Spec_");
            // 载入笔数
            var fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // The class path is split into Class1_..Class3_ as in execute.
            String[] partClass = fdPartClass.getString().split("->");
            var headIn = search.current();
            // Math.min caps the mapping at three levels and also stops early for shorter paths,
            // matching execute's three if-checks.
            for (int i = 0; i < Math.min(3, partClass.length); i++)
                headIn.setValue("Class" + (i + 1) + "_", partClass[i]);
            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            var dataOut = svr.dataOut();
            var form = new UIForm(jspPage.getContent());
            // The id "form2" is what the footer button submits, and the action is selectTarget, so
            // the checked codes post there.
            form.setId("form2");
            form.setAction(selectTarget);
            var grid = jspPage.createGrid(form, dataOut);
            // 选择
            var fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
            // Every row's checkbox has the same name, checkBoxName, and holds the row's Code_ as
            // its value. The target therefore receives one checkBoxName value per checked product,
            // and the footer's check-all finds them by that name.
            fdSelect.setAlign("center")
                    .setShortName("")
                    .createText((record, html) -> {
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>",
                                record.getString("Code_")
                        );
                    });
            var itField = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 6);
            if (CorpConfig.showPartImage(this)) {
                // 图片
                var process = new AliyunOssProcess().setWidth(200).setQuality(80);
                var col17 = new StringField(grid, Lang.as("商品图片"), "ImgUrl_", 5);
                col17.createText((record, html) -> {
                    String url = record.getString("ImgUrl_");
                    if (!"".equals(url)) {
                        var image = new UIImage();
                        image.setProcess(process);
                        image.setSrc(url).setWidth("100").setHeight("100");
                        image.output(html);
                    } else {
                        html.print("");
                    }
                });
            }
            var col9 = new StringField(grid, Lang.as("商品编号"), "Code_", 5);
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            AbstractField col3;
            if (AvailableStockOption.isOn(this)) {
                col3 = new DoubleField(grid, Lang.as("可用库存"), "Stock_", 3);
            } else {
                col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3);
            }
            AbstractField col4 = new StringField(grid, Lang.as("包装单位"), "Unit1_", 4);
            AbstractField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 3);
            AbstractField col8 = null;
            if (CorpConfig.showPartDefaultCW(this)) {
                col8 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 3);
            }

            footer.setCheckAllTargetId("checkBoxName");
            // The button's script passes form.getId(), so it stays tied to the id set above.
            footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s')", form.getId()));
            // On phones the checkbox, row number and name share the first line, so the checkbox
            // stays next to the product it selects.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdSelect, itField, col2);
                var line = grid.addLine().addItem(col1).setTable(true);
                if (col8 != null)
                    line.addItem(col8);
                grid.addLine().addItem(col3, col7).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }

            // This shows any pending message once and then blanks it, the same as in execute.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // All function calls go through the base class's default handler.
        return super.callDefault(funcId);
    }
}
