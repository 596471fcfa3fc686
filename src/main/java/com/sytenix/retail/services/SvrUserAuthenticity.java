/*
 * Looks up verification data by combining a remote integral service with local barcode rows. The
 * count method passes a company code straight to the remote service. The detail method fetches a
 * user's verification history remotely, loads the matching partbarcode rows and copies each
 * record's time and integral onto its barcode row. The barcode method loads verification records
 * and puts the product's Desc_ and Spec_ into the head.
 */
package com.sytenix.retail.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.sign.DiaoyouServices;

@Component
@Scope("prototype")
public class SvrUserAuthenticity extends CustomService {

    @Description("获取该帐套下的用户真伪验证次数")
    @DataValidate(value = "CorpNo_", name = "帐套")
    public DataSet getAuthenticityCount(IHandle handle, DataRow headIn) {
        // CorpNo_ is taken from the input, not the handle, so the caller chooses which company is
        // counted.
        String corpNo = headIn.getString("CorpNo_");
        ServiceSign svr = DiaoyouServices.ApiIntegral.getUserAuthenticityCount.callLocal(handle, DataRow.of("CorpNo_", corpNo));
        if (svr.isFail())
            return new DataSet().setMessage(svr.dataOut().message()).setState(0);
        DataSet dataSet = svr.dataOut();

        return dataSet.setState(1);
    }

    @Description("获取用户真伪验证明细")
    @DataValidates({
            @DataValidate(value = "CorpNo_", name = "帐套"),
            @DataValidate(value = "UserCode_", name = "用户编号"),
    })
    public DataSet getUserAuthenticityDeatail(IHandle handle, DataRow headIn) {
        String corpNo = headIn.getString("CorpNo_");
        String UserCode = headIn.getString("UserCode_");

        ServiceSign svr = DiaoyouServices.ApiIntegral.getUserVerifyHistory.callLocal(handle, DataRow.of("CorpNo_", corpNo, "UserCode_", UserCode));
        if (svr.isFail())
            return new DataSet().setMessage(svr.dataOut().message()).setState(0);
        DataSet dataSet = svr.dataOut();

        // Each history row's order_sn_ is used as a barcode for the partbarcode lookup.
        List<Object> values = new ArrayList<>();
        for (DataRow row : dataSet) {
            values.add(row.getString("order_sn_"));
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,Barcode_,PartCode_,Desc_,Spec_,Unit_ from %s", "partbarcode");
        query.addWhere().in("Barcode_", values).build();
        query.openReadonly();

        // When no barcode matches, the result is state 0 with a message naming the user, even
        // though the remote call succeeded.
        if (query.eof()) {
            query.setMessage(String.format(Lang.as("%s 会员没有验证信息"), UserCode));
            return query.setState(0);
        }

        // locate moves to the first barcode row equal to order_sn_. If one barcode appears in
        // several history rows, later rows overwrite create_time_ and integral_, and history rows
        // without a local barcode do not reach the output.
        while (dataSet.fetch()) {
            if (query.locate("Barcode_", dataSet.getString("order_sn_"))) {
                query.setValue("create_time_", dataSet.getString("create_time_"));
                query.setValue("integral_", dataSet.getString("integral_"));
            }
        }

        // Carries the remote result's head values over to the returned query's head.
        query.head().copyValues(dataSet.head());

        return query.setState(1);
    }
    @Description("得到防伪码验证记录")
    @DataValidate(value = "Barcode_", name = "防伪号")
    public DataSet getBarcodeDeatail(IHandle handle, DataRow headIn) {
        String Barcode_ = headIn.getString("Barcode_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Barcode_,No_,AppDate_ from %s","t_part_barcode_verify");
        query.addWhere().eq("Barcode_",Barcode_).build();
        // Ordering by UID_ descending lists the latest verification records first.
        query.add("order by UID_ desc");
        query.openReadonly();
        MysqlQuery mysqlQuery = new MysqlQuery(handle);
        mysqlQuery.add("select CorpNo_,Barcode_,PartCode_,Desc_,Spec_,Unit_ from %s", "partbarcode");
        mysqlQuery.addWhere().eq("Barcode_", Barcode_).build();
        // One product row is enough, since only its Desc_ and Spec_ are copied.
        mysqlQuery.setMaximum(1);
        mysqlQuery.openReadonly();
        // An unknown barcode fails even if verification records exist. A known barcode with no
        // records still succeeds, returning an empty set with the product fields in its head.
        if(mysqlQuery.eof()){
            mysqlQuery.setMessage(String.format(Lang.as("%s 商品防伪码不存在"), Barcode_));
            return mysqlQuery.setState(0);
        }
        DataRow head = query.head();
        head.setValue("Desc_",mysqlQuery.getString("Desc_"));
        head.setValue("Spec_",mysqlQuery.getString("Spec_"));
        return query.setState(1);
    }

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrUserAuthenticity.class);
    }

}
