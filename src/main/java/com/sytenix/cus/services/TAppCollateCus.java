/*
 * Keeps the mapping between this company's part codes and a downstream customer company's part
 * codes in part_cus, and keeps a matching row in the customer's part_sup table. getPartInfo reads
 * the customer's part from that company's PartInfo rows and, when a part_cus mapping exists, also
 * returns our mapped part. append checks both parts, rejects duplicates and parts with
 * Classify_=1, inserts part_cus, then asks the customer company's remote service to add part_sup
 * under the supplier code it holds for us. delete removes the part_cus row and any matching
 * part_sup row inside one transaction.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.sign.PdmServices;
import site.diteng.trade.api.ApiSupInfo;

@Component
@Scope("prototype")
public class TAppCollateCus extends CustomService {
    /**
     * 用于数据对照，获取下游的对应企业编号，下游料号，及带出相关参考信息
     */
    public boolean getPartInfo() {
        // Only CusPart_ is checked below; an empty CusCorpNo_ or CusCode_ goes straight into the
        // queries as a filter value.
        DataRow headIn = this.dataIn().head();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        String cusCode = headIn.getString("CusCode_");
        String cusPart = headIn.getString("CusPart_");
        if ("".equals(cusPart)) {
            return this.fail(Lang.as("客户料号不允许为空!"));
        }
        BuildQuery f1 = new BuildQuery(this);
        // The customer's part is looked up under the customer's own company number, not ours, so
        // the row must exist in that company's PartInfo.
        f1.byField("CorpNo_", cusCorpNo);
        f1.byField("Code_", cusPart);
        f1.setMaximum(1);
        f1.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
        f1.add("from %s", "PartInfo");
        MysqlQuery cdsTmp1 = f1.open();
        if (cdsTmp1.eof()) {
            return this.fail(String.format(Lang.as("找不到下游料号 %s 的商品信息！"), cusPart));
        }

        DataRow record = this.dataOut().head();
        record.setValue("CusPart_", cdsTmp1.getString("Code_"));
        String desc_Cus = cdsTmp1.getString("Desc_");
        String spec_Cus = cdsTmp1.getString("Spec_");
        // Description and spec are joined with an underscore: Desc_ "Bolt" and Spec_ "M6" give
        // "Bolt_M6", while an empty spec leaves "Bolt".
        if (!"".equals(spec_Cus)) {
            desc_Cus += "_" + spec_Cus;
        }
        record.setValue("CusDesc_", desc_Cus);
        record.setValue("CusBrand_", cdsTmp1.getString("Brand_"));
        record.setValue("CusUnit_", cdsTmp1.getString("Unit_"));
        String class_Cus = cdsTmp1.getString("Class1_");
        String class2_Cus = cdsTmp1.getString("Class2_");
        String class3_Cus = cdsTmp1.getString("Class3_");
        // Classes join with hyphens and skip empty levels: Class1_ "A", Class2_ "" and Class3_ "C"
        // give "A-C".
        if (!"".equals(class2_Cus)) {
            class_Cus += "-" + class2_Cus;
        }
        if (!"".equals(class3_Cus)) {
            class_Cus += "-" + class3_Cus;
        }
        record.setValue("CusClass_", class_Cus);

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("CusCorpNo_", cusCorpNo);
        f2.byField("CusCode_", cusCode);
        f2.byField("CusPart_", cusPart);
        // No maximum is set here, and only the first matching mapping row is read below.
        f2.add("select * from %s", "part_cus");
        // 找不到对照关系时，返回未对照
        MysqlQuery cdsTmp2 = f2.open();
        // A missing mapping is still a success with the customer fields filled, so callers must
        // read CollateCus_ to tell mapped from unmapped.
        if (cdsTmp2.eof()) {
            record.setValue("CollateCus_", false);
            return true;
        }
        String partCode = cdsTmp2.getString("PartCode_");
        BuildQuery f3 = new BuildQuery(this);
        f3.byField("CorpNo_", this.getCorpNo());
        f3.byField("Code_", partCode);
        f3.setMaximum(1);
        f3.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
        f3.add("from %s", "PartInfo");
        MysqlQuery cdsTmp3 = f3.open();
        // Fails when the mapping points at a part code that has no PartInfo row under our company,
        // even though the customer fields are already in the output head.
        if (cdsTmp3.eof()) {
            return this.fail(String.format(Lang.as("找不到商品料号 %s 的商品信息！"), partCode));
        }

        record.setValue("CollateCus_", true);
        record.setValue("SupPart_", cdsTmp3.getString("Code_"));
        String desc_Sup = cdsTmp3.getString("Desc_");
        String spec_Sup = cdsTmp3.getString("Spec_");
        if (!"".equals(spec_Sup)) {
            desc_Sup += "_" + spec_Sup;
        }
        record.setValue("SupDesc_", desc_Sup);
        record.setValue("SupBrand_", cdsTmp3.getString("Brand_"));
        record.setValue("SupUnit_", cdsTmp3.getString("Unit_"));
        String class_Sup = cdsTmp3.getString("Class1_");
        String class2_Sup = cdsTmp3.getString("Class2_");
        String class3_Sup = cdsTmp3.getString("Class3_");
        if (!"".equals(class2_Sup)) {
            class_Sup += "-" + class2_Sup;
        }
        if (!"".equals(class3_Sup)) {
            class_Sup += "-" + class3_Sup;
        }
        record.setValue("SupClass_", class_Sup);

        return true;
    }

    /**
     * 删除客户料号对照，并删除下游企业中对应的供应商料号对照
     */
    public boolean delete() throws DataValidateException {

        // commit is reached only after both deletions finish; a stopRun exception leaves the
        // method before it.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", this.getCorpNo());
            f.byField("PartCode_", headIn.getString("PartCode_"));
            f.byField("CusCorpNo_", headIn.getString("CusCorpNo_"));
            f.byField("CusCode_", headIn.getString("CusCode_"));
            f.byField("CusPart_", headIn.getString("CusPart_"));
            f.add("select * from %s", "part_cus");
            MysqlQuery cdsTmp = f.open();
            // stopRun throws when its condition is true, so an unmatched key of all four customer
            // fields plus PartCode_ ends the call here.
            DataValidateException.stopRun(Lang.as("调用错误，找不到对照关系，无法删除！"), cdsTmp.eof());
            cdsTmp.delete();

            // 删除PART_SUP,只能删除自己添加的对照
            String cusCorpNo = headIn.getString("CusCorpNo_");
            // The names swap sides here: in the customer's part_sup row their own part is
            // PartCode_ (our CusPart_) and our part is SupPart_ (our PartCode_), with our company
            // as SupCorpNo_.
            String partCode = headIn.getString("CusPart_");
            String supPart = headIn.getString("PartCode_");

            MysqlQuery cdsSup = new MysqlQuery(this);
            cdsSup.add("select * from %s ", "part_sup");
            cdsSup.add("where CorpNo_='%s' and SupCorpNo_='%s' ", Utils.safeString(cusCorpNo), this.getCorpNo());
            cdsSup.add("and PartCode_='%s' and SupPart_='%s' ", Utils.safeString(partCode),
                    Utils.safeString(supPart));
            cdsSup.open();
            // A missing part_sup row is tolerated; the part_cus deletion still commits.
            if (!cdsSup.eof()) {
                cdsSup.delete();
            }
            tx.commit();
        }
        return true;
    }

    public boolean append() throws DataValidateException, WorkingException {

        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String cusCorpNo = headIn.getString("CusCorpNo_");
            String cusCode = headIn.getString("CusCode_");
            String cusPart = headIn.getString("CusPart_");

            // 判断对方料号是否存在PartInfo中
            BuildQuery f1 = new BuildQuery(this);
            f1.byField("CorpNo_", cusCorpNo);
            f1.byField("Code_", cusPart);
            f1.setMaximum(1);
            f1.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
            f1.add("from %s", "PartInfo");
            MysqlQuery cdsTmp1 = f1.open();
            if (cdsTmp1.eof()) {
                return this.fail(String.format(Lang.as("找不到客户料号 %s 的商品信息！"), cusPart));
            }

            String partCode = headIn.getString("PartCode_");
            // The empty check on our part code runs only after the customer part has been found.
            DataValidateException.stopRun(Lang.as("调用错误，商品料号不允许为空！"), "".equals(partCode));

            // 判断我方料号是否存在PartInfo中
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("Code_", partCode);
            f2.setMaximum(1);
            f2.add("select Code_,Desc_,Spec_,Brand_,Class1_,Class2_,Class3_,Unit_ ");
            f2.add("from %s", "PartInfo");
            MysqlQuery cdsTmp2 = f2.open();
            if (cdsTmp2.eof()) {
                return this.fail(String.format(Lang.as("找不到商品料号 %s 的商品信息！"), partCode));
            }

            // 检查我方料号是否已与该客户建立对照
            BuildQuery f4 = new BuildQuery(this);
            // The duplicate check keys on our part, not the customer part, so each of our parts
            // can map to at most one part for a given customer company and customer code.
            f4.byField("CorpNo_", this.getCorpNo());
            f4.byField("CusCorpNo_", cusCorpNo);
            f4.byField("CusCode_", cusCode);
            f4.byField("PartCode_", partCode);
            f4.add("select * from %s", "part_cus");

            // cdsTmp4 应该找不到对照关系
            MysqlQuery cdsTmp4 = f4.open();
            if (!cdsTmp4.eof()) {
                return this.fail(String.format(Lang.as("当前料号【%s】已经与下游料号【%s】建立对照，不允许重复对照！"), partCode,
                        cdsTmp4.getString("CusPart_")));
            }
            // 上游料号存在PartInfo中，且Classify不为1
            MysqlQuery dsPrior = new MysqlQuery(this);
            dsPrior.add("select * from %s ", "PartInfo");
            // Parts with Classify_=1 are refused on our side; the next query applies the same rule
            // to the customer's part.
            dsPrior.add("where CorpNo_='%s' and Code_='%s' and Classify_=1", this.getCorpNo(),
                    Utils.safeString(partCode));
            dsPrior.open();
            if (!dsPrior.eof()) {
                return this.fail(String.format(Lang.as("上游料号 %s 为型号商品，不允许设置对照关系"), partCode));
            }
            // 下游料号存在PartInfo中，且Classify不为1
            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select * from %s ", "PartInfo");
            ds1.add("where CorpNo_='%s' and Code_='%s' and Classify_=1", Utils.safeString(cusCorpNo),
                    Utils.safeString(cusPart));
            ds1.open();
            if (!ds1.eof()) {
                return this.fail(String.format(Lang.as("商品料号 %s 为型号商品，不允许设置对照关系"), cusPart));
            }

            // 新增本级part_cus
            this.appendToPartCus(headIn, cusCorpNo, cusCode, cusPart, partCode);

            // 调用 ApiCusPart.appendPart_Sup，请求下游企业生成 part_sup 对照关系
            this.appendToPartSup(headIn, cusCorpNo, cusPart, partCode);

            tx.commit();
        }

        return true;
    }

    private void appendToPartCus(DataRow headIn, String cusCorpNo, String cusCode, String cusPart, String partCode) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "part_cus");
        // A maximum of zero opens an empty result so that append can add a new row to part_cus
        // without loading any existing rows.
        cdsTmp.setMaximum(0);
        cdsTmp.open();
        cdsTmp.append();
        cdsTmp.setValue("CorpNo_", this.getCorpNo());

        cdsTmp.setValue("PartCode_", partCode);
        cdsTmp.setValue("CusCorpNo_", cusCorpNo);
        cdsTmp.setValue("CusCode_", cusCode);
        cdsTmp.setValue("CusPart_", cusPart);
        cdsTmp.setValue("Remark_", headIn.getString("Remark_"));
        cdsTmp.setValue("AppUser_", this.getUserCode());
        // AppDate_ and UpdateDate_ each get their own new Datetime, so both hold the time of
        // insertion.
        cdsTmp.setValue("AppDate_", new Datetime());
        cdsTmp.setValue("UpdateUser_", this.getUserCode());
        cdsTmp.setValue("UpdateDate_", new Datetime());
        cdsTmp.post();
    }

    private void appendToPartSup(DataRow headIn, String cusCorpNo, String cusPart, String partCode)
            throws WorkingException {
        DataRow svrHeadIn = new DataRow();
        // getSupCode throws before the request is built when the customer company has no supplier
        // record for us, so no remote append is attempted then.
        svrHeadIn.setValue("SupCode_", this.getSupCode(cusCorpNo));
        svrHeadIn.setValue("SupCorpNo_", this.getCorpNo());
        svrHeadIn.setValue("PartCode_", cusPart);
        svrHeadIn.setValue("SupPart_", partCode);
        svrHeadIn.setValue("Remark_", headIn.getString("Remark_"));
        // The token is bound to cusCorpNo, so the call runs in the customer company's context,
        // where the part_sup row belongs.
        ServiceSign svr = PdmServices.ApiCusPart.appendPart_Sup.callRemote(new RemoteToken(this, cusCorpNo),
                svrHeadIn);
        if (svr.isFail()) {
            // A remote failure becomes a WorkingException carrying the remote message, which
            // propagates out of append.
            throw new WorkingException(svr.message());
        }
    }

    private String getSupCode(String cusCorpNo) throws WorkingException {
        // 调用下游企业的远程服务，取得本公司在其中的供应商代码
        ApiSupInfo server = ErpServer.target(ApiSupInfo.class, cusCorpNo);
        // The customer company is searched by our company number as SupCorpNo_ to find the
        // supplier record it keeps for us.
        DataSet cdsTmp = server.getSupInfoBySupCorpNo(this, DataRow.of("SupCorpNo_", this.getCorpNo()));
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }
        if (cdsTmp.eof()) {
            throw new WorkingException(Lang.as("未找到上游供应商代码"));
        }
        // When several supplier records match, only the first row's Code_ is used.
        return cdsTmp.getString("Code_");
    }

}
