package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.phone.Block601;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.EasyDetail_Recoder;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.FinanceServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {
    @Autowired
    private OurInfoList ourInfoList;

    @Override
    public void build(Object obj, DataRow row) {
        EasyDetail_Recoder item = (EasyDetail_Recoder) obj;
        item.setPartCode(row.getString("PartCode_"));
        item.setDesc(row.getString("Desc_"));
        item.setSpec(row.getString("Spec_"));
        item.setOriup(row.getString("OriUP_"));
        item.setGoodUP(row.getString("GoodUP_"));
        item.setOutup2(row.getString("OutUP2_"));
        item.setListup(row.getString("ListUP_"));
        item.setStock(row.getString("Stock_"));
        item.setBrand(row.getString("Brand_"));
        item.setClass1(row.getString("Class1_"));
        item.setClass2(row.getString("Class2_"));
        item.setClass3(row.getString("Class3_"));
        item.setUnit(row.getString("Unit_"));
        item.setUnit1(row.getString("Unit1_"));
        item.setBoxNum(row.getString("Rate1_"));
        item.setOwnCode(row.getString("Code_"));
        item.setOwnStock(row.getDouble("OwnStock_"));
        item.setImgUrl(row.getString("ImgUrl_"));
        item.setNewProductImg(row.getInt("SalesStatus_") == 1);
        item.setHeatSale(row.getInt("SalesStatus_") == 2);
        item.setSpecialOffer(row.getInt("SalesStatus_") == 3);
        item.setClassic(row.getInt("SalesStatus_") == 4);
        item.setPromotion(!"".equals(row.getString("TBNo_")));
        item.setLowerShelf(row.getBoolean("LowerShelf_"));
        item.setSales(row.getInt("sales_") > 0);
        item.setClassify(row.getInt("Classify_"));
    }

    public IPage showOurInfo() throws DataValidateException, ServiceExecuteException, CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        //Header
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("企业信息"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("返回"), "javascript:history.go(-1);");
        String corpNo = getRequest().getParameter("corpNo");
        if (!this.getCorpNo().equals(corpNo)) {
            footer.addButton(Lang.as("进入商城"), String.format("TFrmProSearch.selectSup?supCorpNo=%s", corpNo));
        }

        OurInfoEntity ourinfo = this.ourInfoList.get(corpNo)
                .orElseThrow(() -> new CorpNotFindException(corpNo));
        List<String> ourImages = new ArrayList<>();
        //公司证件照片：读取公司证照图片
        MyOss myOss = new MyOss(this);
        DataSet setCorpFile = myOss.getFileLinkList(corpNo, null, corpNo, null, "ourImages", true,
                null, null, "", null);
        while (setCorpFile.fetch()) {
            ourImages.add(setCorpFile.getString("url_"));
        }



        //公司信息
        Block102 title1 = new Block102(jspPage.getContent());
        title1.getTitle().setText(Lang.as("企业信息"));
        Block106 bk106_1 = new Block106(jspPage.getContent());
        bk106_1.getContent().setText(String.format(Lang.as("企业简称: %s"), ourinfo.getShortName_()));
        Block106 bk106_2 = new Block106(jspPage.getContent());
        bk106_2.getContent().setText(String.format(Lang.as("企业全称: %s"), ourinfo.getName_()));
        Block106 bk106_3 = new Block106(jspPage.getContent());
        bk106_3.getContent().setText(String.format(Lang.as("联系人: %s"), ourinfo.getContact_()));
        Block106 bk106_4 = new Block106(jspPage.getContent());
        bk106_4.getContent().setText(String.format(Lang.as("联系地址: %s"), ourinfo.getAddress_()));
        Block106 bk106_5 = new Block106(jspPage.getContent());
        bk106_5.getContent().setText(String.format(Lang.as("联系电话: %s"), ourinfo.getTel_()));
        Block106 bk106_6 = new Block106(jspPage.getContent());
        if (ourinfo.getAuthentication_())
            bk106_6.getContent().setText(Lang.as("企业认证: 已认证"));
        else
            bk106_6.getContent().setText(Lang.as("企业认证: 未认证"));

        //证件信息
        if (ourImages != null && ourImages.size() > 0) {
            Block102 title2 = new Block102(jspPage.getContent());
            title2.getTitle().setText(Lang.as("证件信息"));
            Block601 bk601_2 = new Block601(jspPage.getContent());
            for (String item : ourImages) {
                bk601_2.addImage(item);
            }
        }

        return jspPage;
    }


    public IPage checkBill() throws DataValidateException, DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线订货"));
        header.setPageTitle(Lang.as("对账单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看与供应商的对账单"));
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.checkBill");
        try {
            String supCode = jspPage.getValue(buff, "supCode");
            String supCorpNo = this.getSupCorpNo(supCode);
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);
            MySupCorpInfo my = new MySupCorpInfo(this);
            my.open(supCode);
            String cusCode = my.getCusCode();

            // 输入框
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmProSearch.checkBill");

            // 输入起始年月
            StringField fdYMFrom = new StringField(search, Lang.as("起始年月"), "YMFrom");
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());

            // 输入终止年月
            StringField fdYMTo = new StringField(search, Lang.as("截止年月"), "YMTo");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), new FastDate().getYearMonth());

            StringField fdSupName = new StringField(search, Lang.as("上游供应商"), "SupName");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supName);
            search.getBuffer().setValue(fdSupName.getField(), supName);

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", supCorpNo);
            headIn.setValue("YMFrom_", fdYMFrom.getString());
            headIn.setValue("YMTo_", fdYMTo.getString());
            headIn.setValue("CusCode_", cusCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callRemote(config, headIn);
            if (svr.isFail(msg -> jspPage.setMessage(msg)))
                return jspPage;

            // 显示结果
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            DoubleField col1 = new DoubleField(grid, Lang.as("上月余额"), "InitAmount_", 4);
            DoubleField col2 = new DoubleField(grid, Lang.as("本月发货"), "AddAmount_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("本月退货"), "BackAmount_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("本月汇款"), "ActualAmount_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("本月调整"), "AdjAmount_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("当前余额"), "EndAmount_", 4);
            col6.createUrl((record, url) -> {
                url.setSite("TFrmProSearch.showBillDetail");
                url.putParam("cusCode", cusCode);
                url.putParam("supCorpNo", supCorpNo);
                url.putParam("ymFrom", fdYMFrom.getString());
                url.putParam("ymTo", fdYMTo.getString());
                if (!getClient().isPhone())
                    url.setTarget("_blank");
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{col1, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }


    public IPage showBillDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线订货"));
        header.addLeftMenu("TFrmProSearch.checkBill", Lang.as("对账单"));
        header.setPageTitle(Lang.as("对账明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看与供应商的对账明细"));
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.showBillDetail");
        try {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            if (Utils.isEmpty(ymFrom))
                ymFrom = new Datetime().getYearMonth();

            if (Utils.isEmpty(ymTo))
                ymTo = new Datetime().getYearMonth();

            // 输入框
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmProSearch.showBillDetail");

            // 输入起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            search.current().setValue(fdDateFrom.getField(), new Datetime(ymFrom).toMonthBof().getDate());
            search.getBuffer().setValue(fdDateFrom.getField(), new Datetime(ymFrom).toMonthBof().getDate());

            // 输入截止日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime(ymTo).toMonthEof().getDate());
            search.getBuffer().setValue(fdDateTo.getField(), new Datetime(ymTo).toMonthEof().getDate());

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询
            DataRow head = new DataRow();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", fdDateFrom.getDate());
            head.setValue("TBDate_To", fdDateTo.getDate());
            head.setValue("AdjAmountTag", true);

            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = FinanceServices.TAppCusBook.get_custrade_history.callRemote(config, head);
            if (svr.isFail(msg -> jspPage.setMessage(msg)))
                return jspPage;

            DataSet dataOut = svr.dataOut();

            // 最后一行为合计行，取出后从明细中删除
            double Amount1 = 0, Amount5 = 0, Amount4 = 0, Amount2 = 0, Amount3 = 0;
            dataOut.last();
            Amount1 = dataOut.getDouble("Amount1");
            Amount5 = dataOut.getDouble("Amount5");
            Amount4 = dataOut.getDouble("Amount4");
            Amount2 = dataOut.getDouble("Amount2");
            Amount3 = dataOut.getDouble("Amount3");
            dataOut.delete();
            dataOut.first();

            // 显示结果
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            grid.getPages().setPageSize(1000);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
            StringField col3 = new StringField(grid, Lang.as("单据类型"), "TBName", 6);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("发货额"), "Amount1", 4);
            DoubleField col12 = new DoubleField(grid, Lang.as("退货额"), "Amount5", 4);
            DoubleField col11 = new DoubleField(grid, Lang.as("调整额"), "Amount4", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("汇款额"), "Amount2", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("应付账款"), "Amount3", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(new AbstractField[]{it, col1, col3});
                grid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col12}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col11, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("销售额")).setValue(Amount1);
            new StrongItem(section2).setName(Lang.as("退货额")).setValue(Amount5);
            new StrongItem(section2).setName(Lang.as("调整额")).setValue(Amount4);
            new StrongItem(section2).setName(Lang.as("收款额")).setValue(Amount2);
            new StrongItem(section2).setName(Lang.as("应付账款")).setValue(Amount3);
        } finally {
            buff.close();
        }
        return jspPage;
    }
}
