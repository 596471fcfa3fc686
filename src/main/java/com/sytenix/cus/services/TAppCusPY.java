/*
 * Shows and applies price changes from an upstream account's price-adjustment notice. search reads
 * the notice header (TranP1H) and lines (TranP1B). It finds this account's customer code in the
 * upstream account, then maps each upstream part to one local PartInfo row through part_cus. It
 * returns old price, new price and difference per matched part. synSupPY takes such rows back,
 * writes the chosen price type onto the local part and logs a PriceChange row. The static pi map
 * links price-type numbers 0 to 3 to PartInfo price columns, matching the switch cases in
 * update_cusPrice.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TAppCusPY extends CustomService {

    /**
     * Keys are PriceType_ values; search uses the mapped column name to read the local old price
     * from cdsCus.
     */
    public static Map<Integer, String> pi = new HashMap<Integer, String>();

    static {
        pi.put(0, "InUP_");
        pi.put(1, "OutUP_");
        pi.put(2, "OutUP2_");
        pi.put(3, "ListUP_");
    }

    /**
     * 根据上游客户的调价通知单号，显示本地客户的调价资料
     */
    public boolean search() throws DataValidateException {
        DataRow dataIn = this.dataIn().head();
        DataSet dataOut = this.dataOut();
        var supCorpNo = dataIn.getString("SupCorpNo_");
        var tbNo = dataIn.getString("TBNo_");
        // Only an empty supplier account is rejected here; a notice number that matches nothing is
        // stopped by openDetail's header check.
        DataValidateException.stopRun(Lang.as("上游调价通知单不允许为空！"), "".equals(supCorpNo));
        // 获取数据，调价通知单
        var cdsTranH = new MysqlQuery(this);
        var cdsTranB = new MysqlQuery(this);
        var cdsCus = new MysqlQuery(this);
        // Must run before the header copy below, because openDetail stops the call when no header
        // row exists, so cdsTranH.current() is always a real row here.
        this.openDetail(cdsTranH, cdsTranB, supCorpNo, tbNo);
        // 传递给主档
        var fields = new String[] { "TBDate_", "TBNo_", "Remark_" };
        dataOut.head().copyValues(cdsTranH.current(), fields);
        // 取得本帐套在上游帐套中的客户代码
        var cusCode = this.getMyCusCode(supCorpNo);
        // 根据通知单中的商品代号，得到不同的客户品名规格，访单价
        while (cdsTranB.fetch()) {
            // 生成临时数据集 1.品名 2.规格 3.定价方式 4.旧单价 5.新单价 6.调整金额
            var priceType = cdsTranB.getInt("PriceType_");
            var supPart = cdsTranB.getString("PartCode_");
            // The query is rebuilt for every line, so it is cleared first; otherwise the SQL text
            // added by openCusPart would pile up across lines.
            cdsCus.clear();
            this.openCusPart(cdsCus, supCorpNo, supPart, cusCode);
            // 如果没有找到客户的商品，就跳至下一笔
            if (cdsCus.eof()) {
                continue;
            }
            // 找到客户商品，就加进dataOut
            dataOut.append();
            // It_ follows dataOut's record number, so skipped lines leave no gaps: two matches out
            // of five lines give 1 and 2.
            dataOut.setValue("It_", dataOut.recNo());
            dataOut.setValue("SupPart_", supPart);
            dataOut.setValue("PartCode_", cdsCus.getString("Code_"));
            dataOut.setValue("Desc_", cdsCus.getString("Desc_"));
            dataOut.setValue("Spec_", cdsCus.getString("Spec_"));
            dataOut.setValue("PriceType_", priceType);
            dataOut.setValue("OldPrice_", cdsCus.getDouble(pi.get(priceType)));
            dataOut.setValue("NewPrice_", cdsTranB.getDouble("NewPrice_"));
            dataOut.setValue("Remark_", cdsTranB.getString("Remark_"));
            // Rounded to four decimals, e.g. new 12.5 and old 10.3333 give 2.1667; a negative
            // value means a price cut.
            dataOut.setValue("AdjPrice_", Utils.roundTo(cdsTranB.getDouble("NewPrice_") - cdsCus.getDouble(pi.get(priceType)), -4)); // 调价；

            dataOut.post();
        }
        return true;
    }

    // 打开客商品号关连表，并且判断得出商品代号
    private void openCusPart(MysqlQuery cdsCus, String supCorpNo, String supPart, String cusCode)
            throws DataValidateException {
        // 打开代码对照
        var ds = new MysqlQuery(this);
        // The mapping lives in the upstream account's rows, keyed by this account's customer code
        // there and the upstream part code.
        ds.add("select CusPart_ from %s", "part_cus");
        ds.add("where CorpNo_='%s' and CusCode_='%s' and PartCode_='%s'", supCorpNo, cusCode, supPart);
        ds.open();
        // Several mappings stop the call; none is allowed and leaves cdsCus unopened.
        DataValidateException
                .stopRun(String.format(Lang.as("调用错误，上游料号 %s 不能与本地的多个商品进行对照！"), supPart), ds.size() > 1);
        if (ds.eof()) {
            return;
        }
        // 得到了客商品号
        var cusPart = ds.getString("CusPart_");
        cdsCus.add("select pi.Desc_,pi.Spec_,pi.Code_,pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_");
        cdsCus.add("from %s pi", "PartInfo");
        // Unlike the mapping, the part details come from the current account.
        cdsCus.add("where pi.CorpNo_='%s' and pi.Code_='%s'", getCorpNo(), cusPart);
        cdsCus.open();
        // 检查 pi 是否有品名规格
        DataValidateException
                .stopRun(String.format(Lang.as("调用错误，商品料号 %s 存在对应多个品名规格"), cusPart), cdsCus.size() > 1);
        // Together with the check above, exactly one local part row is required once a mapping
        // exists.
        DataValidateException
                .stopRun(String.format(Lang.as("调用错误，商品料号 %s 不存在品名规格"), cusPart), cdsCus.eof());
    }

    private void openDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String supCorpNo, String tbNo)
            throws DataValidateException {
        // 用主档号来打开缓存
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranP1H", supCorpNo, tbNo);
        cdsTranH.open();
        DataValidateException.stopRun(String.format(Lang.as("传入的调价通知单号 %s 不存在！"), tbNo), cdsTranH.eof());
        // 用主档号来打开缓存
        cdsTranB.clear();
        cdsTranB.add("select * from %s pb ", "TranP1B");
        // The inner join drops notice lines whose part code has no PartInfo row in the upstream
        // account.
        cdsTranB.add("inner join %s pi on pi.CorpNo_=pb.CorpNo_ and pi.Code_=pb.PartCode_", "PartInfo");
        cdsTranB.add("where pb.CorpNo_='%s' and pb.TBNo_='%s'", supCorpNo, tbNo);
        cdsTranB.open();
    }

    private String getMyCusCode(String supCorpNo) throws DataValidateException {
        // 在上游帐套的客户资料中，查找关联到本帐套的客户代码
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select Code_ from %s", "cusinfo");
        // Only enabled customer records linked to the current account count; when several match,
        // the first row's code is used.
        cdsTmp.add("where CorpNo_='%s' and VineCorp_='%s' and Disable_=0", supCorpNo, getCorpNo());
        cdsTmp.open();
        DataValidateException.stopRun(String.format(Lang.as("没有找到指定的供应商帐套: %s"), supCorpNo), cdsTmp.eof());
        return cdsTmp.getString("Code_");
    }

    /**
     * 对上游客户的定价方式进行调价
     */
    public boolean synSupPY() throws DataValidateException, PartNotFindException, WorkingException {
        // Rows are handled one by one; an exception stops the loop, and rows already processed
        // stay posted.
        while (dataIn().fetch()) {
            update_cusPrice(dataIn().current());
        }
        return true;
    }

    private void update_cusPrice(DataRow dataIn)
            throws DataValidateException, PartNotFindException, WorkingException {
        var partCode = dataIn.getString("PartCode_");
        int priceType = dataIn.getInt("PriceType_");
        // A missing local part aborts with PartNotFindException before anything is written.
        var entity = EntityOne.open(this, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new PartNotFindException(partCode))
                .get();
        // 新单价
        var newPrice = dataIn.getDouble("NewPrice_");

        // 找旧的数据进行对比
        double partPrice = 0;
        // An unknown price type leaves partPrice at 0. If newPrice is also 0 the row is silently
        // skipped; otherwise it reaches the default branch below and throws.
        switch (priceType) {
        case 0: // 进价
            partPrice = entity.getInUP_();
            break;
        case 1: // 定价类型_销售定价
            partPrice = entity.getOutUP_();
            break;
        case 2: // 定价类型_销售定价2
            partPrice = entity.getOutUP2_();
            break;
        case 3: // 定价类型_标准定价
            partPrice = entity.getListUP_();
            break;
        }
        // 当发现新的单价与资料库中一致，就不继续往下
        if (newPrice == partPrice) {
            return;
        }
        // 旧的单价
        var cdsPrice = new MysqlQuery(this);
        cdsPrice.add("select * from %s ", "PriceChange");
        // Maximum 0 loads no rows, only the table structure needed to append a new history record.
        cdsPrice.setMaximum(0);
        cdsPrice.open();
        cdsPrice.append();

        // 更新商品单价的变更历史
        cdsPrice.setValue("CorpNo_", getCorpNo());
        cdsPrice.setValue("PartCode_", partCode);
        cdsPrice.setValue("OldInUP_", entity.getInUP_());
        cdsPrice.setValue("OldOutUP_", entity.getOutUP_());
        cdsPrice.setValue("OldOutUP2_", entity.getOutUP2_());
        cdsPrice.setValue("OldListUP_", entity.getListUP_());

        // 新的单价
        cdsPrice.setValue("NewInUP_", entity.getInUP_());
        cdsPrice.setValue("NewOutUP_", entity.getOutUP_());
        cdsPrice.setValue("NewOutUP2_", entity.getOutUP2_());
        cdsPrice.setValue("NewListUP_", entity.getListUP_());
        // 策略修改
        switch (priceType) {
        case 0:
            // 进价
            cdsPrice.setValue("NewInUP_", newPrice);
            entity.setInUP_(newPrice);
            break;
        case 1:
            // 定价
            cdsPrice.setValue("NewOutUP_", newPrice);
            entity.setOutUP_(newPrice);
            break;
        case 2:
            // 定价2
            cdsPrice.setValue("NewOutUP2_", newPrice);
            entity.setOutUP2_(newPrice);
            break;
        case 3:
            // 标准定价
            cdsPrice.setValue("NewListUP_", newPrice);
            entity.setListUP_(newPrice);
            break;
        default:
            throw new WorkingException(Lang.as("错误的调用方式，NewPricType = ") + Utils.intToStr(priceType));
        }
        // The part is saved here, before the history row, which is posted only at the end of the
        // method.
        entity.post();

        // 更新单价异动记录
        cdsPrice.setValue("UpdateUser_", this.getUserCode());
        cdsPrice.setValue("UpdateDate_", new Datetime());
        cdsPrice.setValue("AppUser_", this.getUserCode());
        cdsPrice.setValue("AppDate_", new Datetime()); // 等与系统的时间
        // No source document number exists, so a fresh GUID serves as the record's key.
        cdsPrice.setValue("UpdateKey_", Utils.newGuid()); // 没有单据号
        cdsPrice.post();
    }
}
