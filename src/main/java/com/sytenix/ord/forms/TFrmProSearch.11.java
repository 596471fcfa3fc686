package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.BlockAD;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {

    @Autowired
    private ImageConfig imageConfig;

    /**
     * Returns "" for null so callers can embed the result directly. Each of & < > " ' becomes an
     * entity, so record text cannot inject markup into the grid HTML.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private DataGrid getGrid(UIComponent owner, DataSet dataSet, String supCode) throws DataValidateException, SupNotFindException {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        // A page size of 5000 keeps an ordinary product list on a single grid page.
        grid.getPages().setPageSize(5000);
        // 序号资料
        ItField it = new ItField(grid);
        // 商品编号
        new StringField(grid, Lang.as("商品编号"), "Code_", 0).createText((record, html) -> {
            html.println(escapeHtml(record.getString("PartCode_")));
        });
        // 品名/规格
        var col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
        col1.setShortName("");
        col1.createText((record, html) -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmProSearch.productDetail");
            url.putParam("partCode", record.getString("PartCode_"));
            url.putParam("supCode", supCode);
            url.setTarget("_blank");
            // Desc_ and Spec_ are escaped before the markup below is added, so the grey wrapper
            // and promo badge stay live HTML while the record text does not.
            String desc = escapeHtml(record.getString("Desc_"));
            String spec = escapeHtml(record.getString("Spec_"));
            // The grey wrapper is only applied when the escaped spec is non-empty, so an empty
            // spec adds no empty tag.
            if (!"".equals(spec))
                spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
            // Rows with sales_ above 0 get a red "promo" badge in front of the name.
            if (record.getInt("sales_") > 0)
                desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>", Lang.as("促")) + desc;
            url.setName(desc);
            html.println("<a href=\"%s\" target=\"%s\">%s</a>，%s", url.getUrl(), url.getTarget(), url.getName(), spec);
        });
        // 商品类别
        AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class3_", 3);
        col2.createText((record, html) -> {
            String partClass1 = record.getString("Class1_");
            // Empty class levels are skipped, so Class1 "A", Class2 "" and Class3 "C" give "A-C".
            // Class1 is always included, even when empty.
            if (!"".equals(record.getString("Class2_")))
                partClass1 += "-" + record.getString("Class2_");
            if (!"".equals(record.getString("Class3_")))
                partClass1 += "-" + record.getString("Class3_");
            html.print(escapeHtml(partClass1));
        });
        // 包装量
        new StringField(grid, Lang.as("包装量"), "Rate1_", 0);
        // 单位
        new StringField(grid, Lang.as("单位"), "Unit_", 0);
        // 库存
        AbstractField col5 = new StringField(grid, Lang.as("库存"), "Stock_", 3);
        // Only the current (first) row is checked. If its Stock_ is empty the column is hidden
        // with width 0. An empty dataset keeps the column.
        if (!dataSet.eof() && "".equals(dataSet.getString(col5.getField()))) {
            col5.setWidth(0);
            col5 = null;
        }
        // 单价
        AbstractField col6 = new StringField(grid, Lang.as("进货价"), "OriUP_", 3);
        // The purchase price column is hidden when the supplier's corp has no link card.
        if ("".equals(getLinkCard(getSupCorpNo(supCode)))) {
            col6.setWidth(0);
            col6 = null;
        }
        AbstractField col7 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3);
        // 数量
        DoubleField col9 = new DoubleField(grid, Lang.as("数量"), "Num_", 6);
        col9.setReadonly(false).setAlign("center");
        // The phone layout replaces the name renderer set above, adds a selection checkbox and a
        // quantity stepper, and arranges the cells into four lines.
        if (getClient().isPhone()) {
            col1.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmProSearch.productDetail");
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("supCode", supCode);
                url.setTarget("_blank");
                String desc = escapeHtml(record.getString("Desc_"));
                String spec = escapeHtml(record.getString("Spec_"));
                if (!"".equals(spec))
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                if (record.getInt("sales_") > 0)
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>", Lang.as("促")) + desc;
                url.setName(desc);
                String link = String.format("<a href=\"%s\" target=\"%s\">%s</a>，%s", url.getUrl(), url.getTarget(), url.getName(), spec);
                // The role attribute carries the field name so phone scripts can locate the name
                // cell.
                html.println("<span role='%s'>%s</span>", col1.getField(), link);
            });
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                // The checkbox value is the escaped part code under the name chkPartCode, so the
                // selected parts are submitted together.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", escapeHtml(record.getString("PartCode_")));
            });
            col9.createText((record, html) -> {
                html.print("<div class='numChangeBox'>");
                html.print("<span class='numRed disable' onclick='redShop()'></span>");
                // The quantity input always starts at 1. The minus button starts with the disable
                // class.
                html.print("<input type=\"number\" name=\"num\" value=\"1\" style=\"width:5rem;\"/>");
                html.print("<span class='numAdd' onclick='addShop()'></span>");
                html.print("</div>");
            });
            grid.addLine().addItem(select, it, col1);
            grid.addLine().addItem(col6, col7).setTable(true);
            grid.addLine().addItem(col5).setTable(true);
            grid.addLine().addItem(col9).setTable(true);
        }
        return grid;
    }


    /**
     * 优惠券商品列表
     */
    public IPage useCoupon() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");
        jspPage.addCssFile("css/mallIndex.css");
        jspPage.addCssFile("js/swiper/swiper2.css");
        jspPage.addScriptFile("js/swiper/swiper2.min.js");
        jspPage.addScriptFile("jui/phone/phone-block.js");
        // header 加载菜单
        UIHeader header = jspPage.getHeader();
        // 左菜单
        header.addLeftMenu("FrmMyCoupon", Lang.as("我的优惠券"));
        // 标题
        header.setPageTitle(Lang.as("优惠券使用"));
        // 查询框
        UIGroupBox uiSearch = new UIGroupBox(jspPage.getContent());
        uiSearch.setCssClass("shopSearchBox");
        jspPage.addScriptCode(html -> {
            html.println("initSwiper();");
            html.println("$('.block601').css('position', 'relative');");
            html.println("setTimeout(function(){");
            html.println("  $('#rightSide').hide();");
            html.println("    $('.titel_top img').css('margin-left','6em');");
            html.println("    $('.logo_box').css('width','23.2em');");
            html.println("},200);");
        });
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        // A non-empty "code" parameter is saved as the default supplier before the current
        // supplier is read below.
        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !"".equals(newSupCode)) {
            ts.saveEasyDefaultBook(newSupCode);
        }
        String supCode = MallConfig.getSupCode(this);
        // If MallConfig yields no supplier, the default book is taken and set.
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }
        ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
        updateShop(jspPage, shop, supCode);
        // 记录当前购物单号
        ShoppingRecord record = shop.read(TBType.DE);
        // Stores the current DE order number in the user's TFrmTranDE.modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
            buff.setValue("tbNo", record.getTbNo());
        }
        // 商品分类
        UISpan uiSpan = new UISpan(uiSearch);
        uiSpan.setCssClass("commodityClassification");
        uiSpan.setText(Lang.as("商品分类"));
        UrlRecord url1 = new UrlRecord();
        url1.setSite("TFrmProSearch.commoditySearch");
        url1.putParam("code", supCode);
        uiSpan.setUrl(url1.getUrl());
        // This buffer is keyed "TFrmProSearch." and shared with the other search pages of this
        // form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.")) {
            String searchText = jspPage.getValue(buff, "searchBox");
            String submit = getRequest().getParameter("submit");
            // Any submit parameter saves the search text and redirects to commoditySearch. Nothing
            // below runs in that case.
            if (submit != null) {
                buff.setValue("searchBox", searchText);
                return new RedirectPage(this, String.format("TFrmProSearch.commoditySearch?code=%s&submit=true", supCode));
            }
            // 优惠券编号
            String couponCode = jspPage.getValue(buff, "couponCode");
            // 商品查询
            UIForm form1 = new UIForm(uiSearch);
            form1.setAction("TFrmProSearch.mallIndex");
            form1.setId("form2");
            var block104 = new Block104(form1);
            block104.getInput().setName("searchBox");
            // The box is always shown empty, even though a search text is held in the buffer.
            block104.getInput().setValue("");
            block104.getInput().setAutofocus(true);
            block104.getInput().setPlaceholder(Lang.as("请输入品名或规格进行搜索"));
            block104.getSubmit().setName("submit");
            block104.getSubmit().setValue("search");
            // 供应商促销广告
            UIGroupBox uiAd = new UIGroupBox(jspPage.getContent());
            uiAd.setCssClass("adBox");
            String supCorpNo = this.getSupCorpNo(supCode);
            ServiceSign svr = ScmServices.TAppSupInfo.getSupCorpNoAD.callLocal(this,
                    DataRow.of("Source_", "pc", "SupCorpNo_", supCorpNo, "SrcType_", 5));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // With no ads a default picture is shown. Otherwise up to 5 distinct images are
            // picked.
            if (dataOut.eof()) {
                var bk601 = new BlockAD(uiAd);
                bk601.setHeight(220);
                bk601.addImage(imageConfig.EASY_PIC_5_PC());
            } else {
                var bk601 = new BlockAD(uiAd);
                bk601.setHeight(220);
                for (int count = 0; count < 5 && dataOut.size() > 0; count++) {
                    // Record numbers start at 1, hence the +1. Each picked row is deleted so it
                    // cannot be drawn twice, which empties dataOut as it goes.
                    dataOut.setRecNo(Utils.random(dataOut.size()) + 1);
                    bk601.addImage(dataOut.getString("FileUrl_"));
                    dataOut.delete();
                }
            }
            // 切换供应商
            header.addRightMenu("TFrmProSearch", Lang.as("切换供应商"));
            // 取订单详细信息
            RemoteToken config = new RemoteToken(this, supCorpNo);
            String tbNo = shop.read(TBType.DE).getTbNo();
            svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            // CusType_ from the order head is passed to the part list below to select the
            // customer's pricing.
            int cusType = svr.dataOut().head().getInt("CusType_");
            // 获取优惠券商品
            svr = TradeServices.SvrCoupon.getMyCoupon.callRemote(config, DataRow.of("Code_", couponCode, "VineCorp_", this.getCorpNo()));
            DataSet dataCoupon = svr.dataOut();
            // No separate failure check is made here. An empty result, failed or not, is treated
            // as an unusable coupon.
            if (dataCoupon.eof()) {
                jspPage.setMessage(Lang.as("您无法使用此优惠券！"));
                return jspPage;
            }
            // Config_ holds the coupon's part list as JSON.
            String configStr = dataCoupon.getString("Config_");
            DataSet data = new DataSet().setJson(configStr);
            DataSet freeData = new DataSet();
            while (data.fetch()) {
                // freeData receives only the rows whose IsFree_ is false.
                if (!data.getBoolean("IsFree_")) {
                    freeData.append();
                    freeData.copyRecord(data.current());
                }
            }
            // Builds the search text as a bracketed list, e.g. P1 and P2 give "[P1,P2]" and one
            // code gives "[P1]". With no rows the text stays "".
            StringBuilder str = new StringBuilder();
            while (freeData.fetch()) {
                if (freeData.recNo() == 1)
                    str.append("[");
                str.append(freeData.getString("PartCode_"));
                if (freeData.recNo() == freeData.size()) {
                    str.append("]");
                } else {
                    str.append(",");
                }
            }
            // 读取商品信息
            svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, DataRow.of("SupCode_", supCode, "CusType_", cusType, "SearchText_", str.toString()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut3 = svr.dataOut();
            UIGroupBox uiItemBox = new UIGroupBox(jspPage.getContent());
            uiItemBox.setCssClass("commodityItemBox");
            UIGroupBox uiTitle = new UIGroupBox(uiItemBox);
            uiTitle.setCssClass("item-boxTitle");
            new UISpan(uiTitle).setText(Lang.as("限时优惠：") + dataCoupon.getString("Subject_"));
            // linkCard is true when the corp has no link card. In that case every row's GoodUP_ is
            // replaced with the "unauthorized" text, so no price is shown.
            boolean linkCard = "".equals(getLinkCard(supCorpNo));
            if (linkCard) {
                dataOut3.first();
                while (dataOut3.fetch())
                    dataOut3.setValue("GoodUP_", Lang.as("未授权"));
            }
            showProduct_pc(jspPage, supCode, dataOut3, uiItemBox, linkCard);
        }
        return jspPage;
    }

}
