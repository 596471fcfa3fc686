/*
 * Maintains per-customer product listing permissions in PartAreaD. Each row ties a customer, that
 * customer's sales area and a part code to a boolean Control_ flag, and the class also serves the
 * queries used to pick parts and areas. Append, Delete and SaveAreaByCus write rows, taking the
 * customer from the input head and one part per detail row; Append looks up the customer's area
 * through GetCusAreaCode only when it inserts a row. DownloadAreaDetail lists existing permission
 * rows joined with product data, while Search_Detail_OD and Search_Detail_AG list distinct parts
 * from the customer's finalized order and sales documents. Download_Area and searchArea read
 * SalesArea for area drill-down and text search, and values built into query text pass through
 * safeValue.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.csp.api.ApiCusArea;

/*
 * 按客户区域控制产品上架
 */
@Component
@Scope("prototype")
public class TAppCusArea implements ApiCusArea {

    /** 追加（或更新） */
    @Override
    public DataSet Append(IHandle handle, DataSet dataIn) {
        // The head carries the customer code and one Control_ value that is applied to every
        // detail row, and each detail row names one part. The result is an ok DataSet after all
        // rows are handled, or a message when the customer code is empty or the customer cannot be
        // found.
        DataRow headIn = dataIn.head();

        boolean WhileFlag = headIn.getBoolean("Control_"); // 是否指定上架
        String cusCode = headIn.getString("CusCode_"); // 客户编号
        // 先可以做一些其它的“判断”，如果不通过则返回相关错误
        if ("".equals(cusCode)) // 错误是客户编号为空
            return new DataSet().setMessage(Lang.as("客户代码不允许为空!"));

        // 将本次写入的数据逐一写入区域权限表
        dataIn.first();
        // Each part gets its own query keyed by corp, customer and part, so there is one round
        // trip per detail row. An empty detail set writes nothing and still returns ok.
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_"); // 产品型号
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s where CorpNo_='%s' and CusCode_='%s' and PartCode_='%s'", "PartAreaD",
                    handle.getCorpNo(), safeValue(cusCode), safeValue(partCode));
            cdsTmp.open();
            if (!cdsTmp.eof()) { // 如果有数据，则做更新操作
                // An unchanged flag leaves AppUser_ and AppDate_ as they are, so those fields keep
                // the user and time of the last real change.
                if (cdsTmp.getBoolean("Control_") == WhileFlag)
                    continue; // 如果已经相同则不予更新
                cdsTmp.edit();
                cdsTmp.setValue("Control_", WhileFlag); // 此时表示通过该区域权限可以看到产品信息权限
                cdsTmp.setValue("AppUser_", handle.getUserCode());
                cdsTmp.setValue("AppDate_", new Datetime());
                cdsTmp.post();
            } else {
                cdsTmp.append();
                cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                cdsTmp.setValue("PartCode_", partCode);
                // An unknown customer ends the whole call at once with the exception's message,
                // and later detail rows are not processed.
                try {
                    // 得到客户的区域编号，如果是新行，则要在此时查询
                    String AreaCode = this.GetCusAreaCode(handle, cusCode);
                    cdsTmp.setValue("AreaCode_", AreaCode);
                } catch (CusNotFindException e) {
                    return new DataSet().setMessage(e.getMessage());
                }
                cdsTmp.setValue("CusCode_", cusCode);
                cdsTmp.setValue("Control_", WhileFlag);
                cdsTmp.setValue("AppUser_", handle.getUserCode());
                cdsTmp.setValue("AppDate_", new Datetime());
                // UpdateKey_ is set to a new GUID only on insert; the update branch above keeps
                // the existing key.
                cdsTmp.setValue("UpdateKey_", Utils.newGuid());
                cdsTmp.post();
            }
        }
        return new DataSet().setOk();
    }

    /** 删除项目 */
    @Override
    public DataSet Delete(IHandle handle, DataSet dataIn) {
        // Uses the same corp, customer and part lookup as Append, but removes the matching row
        // instead of writing one.
        DataRow headIn = dataIn.head();

        String cusCode = headIn.getString("CusCode_"); // 客户编号
        if ("".equals(cusCode)) // 错误是客户编号为空
            return new DataSet().setMessage(Lang.as("客户代码不允许为空!"));

        // 将本次的数据逐一删除
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s where CorpNo_='%s' and CusCode_='%s' and PartCode_='%s'", "PartAreaD",
                    handle.getCorpNo(), safeValue(cusCode), safeValue(partCode));
            cdsTmp.open();
            // The first part code with no matching row ends the call with that code in the
            // message, and parts after it are not processed.
            if (cdsTmp.eof())
                return new DataSet().setMessage(String.format(Lang.as("没有找到此商品料号: %s"), partCode));
            cdsTmp.delete();
        }
        return new DataSet().setOk();
    }

    /*
     * 打开指定客户下的商品权限信息，并关联相关产品资料
     */
    @Override
    public DataSet DownloadAreaDetail(IHandle handle, DataRow headIn) {
        // Each optional filter is added only when its head field is present. When Control_ is
        // absent, both allowed and denied rows come back.
        BuildQuery f = new BuildQuery(handle);
        f.byField("pa.CorpNo_", handle.getCorpNo());
        f.byField("pa.CusCode_", headIn.getString("CusCode_")); // 客户编号
        if (headIn.hasValue("Control_"))
            f.byField("pa.Control_", headIn.getBoolean("Control_")); // 显示允许或删除掉商品数据
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_")); // 品牌
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_")); // 一级分类
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_")); // 二级分类
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_")); // 三级分类
        if (headIn.hasValue("PushMonth_"))
            f.byField("pi.PushMonth_", headIn.getInt("PushMonth_")); // 是否推荐
        // MaxRecord_ caps the number of rows returned.
        if (headIn.hasValue("MaxRecord_")) // 取最大笔数
            f.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("SearchText_")) // 搜索输入框
            f.byLink(
                    new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                            "pi.PYCode_", "pi.Spec_", "pi.Barcode_", "pi.IDCode_", "pi.BoxCode_", "pi.OldBarcode_" },
                    headIn.getString("SearchText_"));
        // When user accreditation is enabled, a part is kept only if its ObjType_ starts with one
        // of the current user's ObjCode_ values. For example, ObjCode_ "01" admits ObjType_ "0102"
        // but not "0201".
        if (PdmTools.enableUserAccredit(handle)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }

        f.add("select pa.CorpNo_,pi.Code_,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,");
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pa.CusCode_,pa.Control_ ");
        f.add("from %s pa ", "PartAreaD");
        // The inner join drops permission rows whose part has no PartInfo row. The left join keeps
        // parts whose brand has no SCMSupBrand row, leaving br.It_ null for them.
        f.add("inner join %s pi on pa.CorpNo_=pi.CorpNo_ and pa.PartCode_=pi.Code_", "PartInfo");
        f.add("left join %s br on pi.CorpNo_=br.CorpNo_ and pi.Brand_=br.Brand_", "SCMSupBrand");
        // Rows sort by the brand sequence first and then by brand and class names converted to
        // GBK, so Chinese text orders by its GBK encoding rather than by the column's own
        // collation.
        f.setOrderText(
                "order by br.It_,convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),pi.Code_");
        MysqlQuery cdsTmp = f.open();
        return cdsTmp.disableStorage().setOk();
    }

    /* 得到客户的销售区域 */
    public String GetCusAreaCode(IHandle handle, final String ACusCode) throws CusNotFindException {
        // Returns the customer's SalesArea_ as stored, which may be empty. It throws
        // CusNotFindException only when no cusinfo row exists for the corp and code.
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select SalesArea_ from %s where CorpNo_='%s' and Code_='%s'", "cusinfo",
                handle.getCorpNo(), safeValue(ACusCode));
        cdsTmp.open();
        if (cdsTmp.eof())
            throw new CusNotFindException(ACusCode);
        return cdsTmp.getString("SalesArea_");
    }

    /* 客户历史采购商品权限 */
    @Override
    public DataSet Search_Detail_OD(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("CusCode_"); // 客户编号
        // 先可以做一些其它的“判断”，如果不通过则返回相关错误
        if ("".equals(cusCode)) // 错误是客户编号为空
            return new DataSet().setMessage(Lang.as("客户代码不允许为空!"));

        // Only finalized order headers for this customer count. The distinct select collapses a
        // part that appears on several lines or orders into one row.
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.Final_", true);
        f.byField("h.CusCode_", cusCode); // 客户编号
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_")); // 单据号码
        if (headIn.hasValue("CusOrdNo_"))
            f.byField("h.CusOrdNo_", headIn.getString("CusOrdNo_")); // 客户订单号
        // When TBDateFm_ is present, TBDateTo_ is read as well, so callers should send both bounds
        // together.
        if (headIn.hasValue("TBDateFm_"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDateFm_"), headIn.getFastDate("TBDateTo_")); // 单据日期
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_")); // 品牌
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_")); // 一级分类
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_")); // 二级分类
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_")); // 三级分类
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                            "pi.PYCode_", "pi.Spec_", "pi.Barcode_", "pi.IDCode_", "pi.BoxCode_", "pi.OldBarcode_" },
                    headIn.getString("SearchText_")); // 搜索输入框
        if (headIn.hasValue("PushMonth_"))
            f.byField("pi.PushMonth_", headIn.getString("PushMonth_")); // 是否推荐
        if (headIn.hasValue("MaxRecord_")) // 取最大笔数
            f.setMaximum(headIn.getInt("MaxRecord_"));

        if (PdmTools.enableUserAccredit(handle)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }
        f.add("select distinct %s pi.CorpNo_,pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ ");
        // Headers join to their lines by corp and document number, and lines join to product data
        // by part code. A line whose part is missing from PartInfo therefore contributes nothing.
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH", "OrdB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("left join %s br on pi.CorpNo_=br.CorpNo_ and pi.Brand_=br.Brand_", "SCMSupBrand");
        f.setOrderText(
                "order by br.It_,convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),pi.Code_");
        MysqlQuery cdsTmp = f.open();
        return cdsTmp.disableStorage().setOk();
    }

    /* 客户历史采售 商品权限 */
    @Override
    public DataSet Search_Detail_AG(IHandle handle, DataRow headIn) {
        String cusCode = headIn.getString("CusCode_"); // 客户编号
        // 先可以做一些其它的“判断”，如果不通过则返回相关错误
        if ("".equals(cusCode)) // 错误是客户编号为空
            return new DataSet().setMessage(Lang.as("客户代码不允许为空!"));

        // Builds the same query as Search_Detail_OD, but reads the TranB2H/TranB2B header and line
        // tables instead of the order tables.
        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());
        f.byField("h.Final_", true);
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", cusCode); // 客户编号
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_")); // 单据号码
        if (headIn.hasValue("CusOrdNo_"))
            f.byField("h.CusOrdNo_", headIn.getString("CusOrdNo_")); // 客户订单号
        if (headIn.hasValue("TBDateFm_"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDateFm_"), headIn.getFastDate("TBDateTo_")); // 单据日期
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_")); // 品牌
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_")); // 一级分类
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_")); // 二级分类
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_")); // 三级分类
        if (headIn.hasValue("SearchText_"))
            f.byLink(
                    new String[] { "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_",
                            "pi.PYCode_", "pi.Spec_", "pi.Barcode_", "pi.IDCode_", "pi.BoxCode_", "pi.OldBarcode_" },
                    headIn.getString("SearchText_")); // 搜索输入框
        if (headIn.hasValue("MaxRecord_")) // 取最大笔数
            f.setMaximum(headIn.getInt("MaxRecord_"));

        if (headIn.hasValue("PushMonth_"))
            f.byField("pi.PushMonth_", headIn.getString("PushMonth_")); // 是否推荐
        if (PdmTools.enableUserAccredit(handle)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        }

        f.add("select distinct %s pi.CorpNo_,pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2H", "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("left join %s br on pi.CorpNo_=br.CorpNo_ and pi.Brand_=br.Brand_", "SCMSupBrand");
        f.setOrderText(
                "order by br.It_,convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),pi.Code_");
        MysqlQuery cdsTmp = f.open();
        return cdsTmp.disableStorage().setOk();
    }

    /*
     * Control=2 表示允许，Control=1 表示禁止，Control<=0 则删除已有记录
     */
    @Override
    public DataSet SaveAreaByCus(IHandle handle, DataSet dataIn) {
        // The whole batch runs in one transaction that is committed only after every detail row is
        // handled. Existing rows for this area and customer are loaded once, and each input part
        // is then matched in memory with locate.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head(); // 标头资料

            String cusCode = headIn.getString("CusCode_"); // 客户编号
            String areaCode = headIn.getString("AreaCode_"); // 区域

            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s where CorpNo_='%s' and AreaCode_='%s' and CusCode_='%s'", "PartAreaD",
                    handle.getCorpNo(), safeValue(areaCode), safeValue(cusCode));
            cdsTmp.open();
            dataIn.first();
            while (!dataIn.eof()) {
                String PartCode = dataIn.getString("PartCode_");
                // The detail field is Control, without the underscore used in the head of Append.
                // Worked values: 2 stores true, 1 stores false, and 0 or below deletes the row;
                // any other positive value such as 3 also stores false, since only 2 maps to true.
                if (dataIn.getInt("Control") > 0) {
                    boolean Val = (dataIn.getInt("Control") == 2);
                    if (cdsTmp.locate("PartCode_", PartCode)) {
                        if (cdsTmp.getBoolean("Control_") != Val) {
                            cdsTmp.edit();
                            cdsTmp.setValue("Control_", Val);
                            cdsTmp.setValue("AppUser_", handle.getUserCode());
                            cdsTmp.setValue("AppDate_", new Datetime());
                            cdsTmp.post();
                        }
                    } else {
                        // A new row takes AreaCode_ from the input head, not from the customer's
                        // stored sales area as Append does.
                        cdsTmp.append();
                        cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                        cdsTmp.setValue("PartCode_", PartCode);
                        cdsTmp.setValue("AreaCode_", areaCode);
                        cdsTmp.setValue("CusCode_", cusCode);
                        cdsTmp.setValue("Control_", Val);
                        cdsTmp.setValue("AppUser_", handle.getUserCode());
                        cdsTmp.setValue("AppDate_", new Datetime());
                        cdsTmp.setValue("UpdateKey_", Utils.newGuid());
                        cdsTmp.post();
                    }
                } else {
                    // When the part has no existing row, nothing happens for it.
                    if (cdsTmp.locate("PartCode_", PartCode))
                        cdsTmp.delete();
                }
                // The loop tests eof instead of using fetch, so it advances here explicitly;
                // without this line it would never end.
                dataIn.next();
            }

            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Returns the next area level below the deepest one given in the head. For example, Area1_ "A"
     * and Area2_ "B" with no Area3_ returns the distinct Area3_ values under A/B, and an empty
     * head returns all distinct Area1_ values.
     */
    @Override
    public DataSet Download_Area(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        // Limits the rows to the two listed BrandCorpNo_ values: the fixed code and the current
        // corp.
        f.byRange("BrandCorpNo_", new String[] { "000000", handle.getCorpNo() });

        String areaField;

        if (headIn.hasValue("Area3_")) {
            areaField = "Area4_";
            f.byField("Area1_", headIn.getString("Area1_"));
            f.byField("Area2_", headIn.getString("Area2_"));
            f.byField("Area3_", headIn.getString("Area3_"));
        } else if (headIn.hasValue("Area2_")) {
            areaField = "Area3_";
            f.byField("Area1_", headIn.getString("Area1_"));
            f.byField("Area2_", headIn.getString("Area2_"));
        } else if (headIn.hasValue("Area1_")) {
            areaField = "Area2_";
            f.byField("Area1_", headIn.getString("Area1_"));
        } else {
            areaField = "Area1_";
        }

        // Blank values of the returned level are excluded, so areas with no deeper level add no
        // empty entry.
        f.byParam(String.format("%s != ''", areaField));

        f.add("select distinct %s from %s ", areaField, "SalesArea");
        MysqlQuery cdsTmp = f.open();

        return cdsTmp.disableStorage().setOk();
    }

    @Override
    public DataSet searchArea(IHandle handle, DataSet dataIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byLink(new String[] { "Area1_", "Area2_", "Area3_" }, dataIn.head().getString("SearchText_"));
        f.add(
                "select distinct concat(Area1_,'/',Area2_,(case when ifnull(area3_,'')='' then '/*' else concat('/',Area3_) end)) as Area_");
        f.add("from %s", "SalesArea");
        return f.openReadonly().disableStorage().setOk();
    }

    /* 转义写入 SQL 字符串字面量的值 */
    private static String safeValue(String value) {
        // Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal,
        // and null passes through unchanged. For example, O'Neil becomes O''Neil and a\b becomes
        // a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
