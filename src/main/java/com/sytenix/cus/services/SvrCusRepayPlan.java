/*
 * Manages customer repayment plans stored in t_cus_repay_plan, each identified by Code_ within the
 * corp. search joins plans with their customers and adds salesperson names. append, modify,
 * delete, updateFinal and updateFinish each open one plan by Code_, and updateFinish repeats this
 * for every row of a body. updateRepayPlan marks due, unfinished plans finished when the effective
 * receipts for that customer on the pay date add up to the plan amount. Every method returns a
 * DataSet in state 1 when it completes.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusRepayPlanEntity;

@Component
public class SvrCusRepayPlan implements IService {
    /**
     * Used only by search, to turn each row's SalesCode_ into a display name.
     */
    @Autowired
    private UserList userList;

    /**
     * 查询回款计划表
     *
     * @param handle 工作处理器
     * @param headIn 请求文档头
     * @return 返回文档数据集
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);

        ds.add("select r.Code_,r.CusCode_,r.PayDate_,r.Summary_,r.Amount_,r.Remark_,r.Finish_,r.Final_,");
        ds.add("c.ShortName_ as CusName_,c.SalesCode_");
        ds.add("from %s r", "t_cus_repay_plan");
        // An inner join, so plans whose customer code has no cusinfo row in the same corp are left
        // out of the result.
        ds.add("inner join %s c on c.CorpNo_=r.CorpNo_ and c.Code_=r.CusCode_", "cusinfo");

        // setDataRow lets the field-only eq calls take their values from headIn. The corp
        // condition is always given an explicit value.
        SqlWhere where = ds.addWhere();
        where.setDataRow(headIn);
        where.eq("r.CorpNo_", handle.getCorpNo()).eq("r.Code_").eq("r.CusCode_");

        // Both bounds give a between; one bound alone gives an open-ended range on that side.
        if (headIn.hasValue("PayFrom_") && headIn.hasValue("PayTo_")) {
            where.between("r.PayDate_", headIn.getFastDate("PayFrom_"), headIn.getFastDate("PayTo_"));
        } else if (headIn.hasValue("PayFrom_")) {
            where.gte("r.PayDate_", headIn.getFastDate("PayFrom_"));
        } else if (headIn.hasValue("PayTo_")) {
            where.lte("r.PayDate_", headIn.getFastDate("PayTo_"));
        }

        where.eq("c.SalesCode_").eq("r.Finish_").eq("r.Final_");

        // The six like conditions are joined by or and added as one group under AND, so any one
        // match is enough.
        if (headIn.hasValue("SearchText_")) {
            String searchText = headIn.getString("SearchText_");
            where.AND()
                    .like("r.CusCode_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("r.Summary_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("r.Remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.ShortName_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.ERPCode_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("c.PYCode_", searchText, SqlWhere.LinkOptionEnum.All);
        }

        where.build();

        // Sorted by customer, then pay date, then amount, so each customer's plans appear together
        // in date order.
        ds.add("order by r.CusCode_,r.PayDate_,r.Amount_");

        ds.openReadonly();

        ds.first();
        //获取营销人员名字
        while (ds.fetch()) {
            // SalesName_ is filled per row from the user cache.
            ds.setValue("SalesName_", userList.getName(ds.getString("SalesCode_")));
        }

        return ds.setState(1).disableStorage();
    }

    /**
     * 插入回款计划表
     *
     * @param handle 工作处理器
     * @param headIn 请求文档头
     * @return 返回文档数据集
     * @throws WorkingException
     */
    @DataValidates({
            @DataValidate(value = "CusCode_", message = "客户代码不允许为空！"),
            @DataValidate(value = "PayDate_", message = "回款日期不允许为空！"),
            @DataValidate(value = "Summary_", message = "摘要不允许为空！"),
    })
    public DataSet append(IHandle handle, DataRow headIn) throws WorkingException {
        // A random 10-character code forced to lower case becomes the new plan's key.
        String code = Utils.getStrRandom(10).toLowerCase();

        // If a plan already has the generated code, the call fails and asks for the save to be
        // retried instead of overwriting that plan.
        EntityOne.open(handle, CusRepayPlanEntity.class, code).
                isPresentThrow(() -> new WorkingException(Lang.as("自动生成代码已存在，请尝试重新保存！"))).
                orElseInsert(item -> {
                    item.setCorpNo_(handle.getCorpNo());
                    item.setCode_(code);
                    item.setCusCode_(headIn.getString("CusCode_"));
                    item.setPayDate_(headIn.getFastDate("PayDate_"));
                    item.setSummary_(headIn.getString("Summary_"));
                    item.setAmount_(headIn.getDouble("Amount_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setFinal_(headIn.getBoolean("Final_"));
                    // New plans always start as 未完成 (unfinished); only updateFinish or
                    // updateRepayPlan set them to finished.
                    item.setFinish_(CusRepayPlanEntity.FinishEnum.未完成);
                });

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Code_", code);
        return dataOut.setState(1);
    }

    /**
     * 修改回款计划表
     *
     * @param handle 工作处理器
     * @param headIn 请求文档头
     * @return 返回文档数据集
     * @throws WorkingException
     */
    @DataValidates({
            @DataValidate("Code_"),
            @DataValidate(value = "CusCode_", message = "客户代码不允许为空！"),
            @DataValidate(value = "PayDate_", message = "回款日期不允许为空！"),
            @DataValidate(value = "Summary_", message = "摘要不允许为空！")
    })
    public DataSet modify(IHandle handle, DataRow headIn) throws WorkingException {
        // modify rewrites customer, date, summary, remark and amount. Final_ and Finish_ are left
        // as they are and change only through updateFinal, updateFinish and updateRepayPlan.
        String code = headIn.getString("Code_");

        EntityOne.open(handle, CusRepayPlanEntity.class, code).
                isEmptyThrow(() -> new WorkingException(Lang.as("代码不存在，请检查！"))).
                update(item -> {
                    item.setCusCode_(headIn.getString("CusCode_"));
                    item.setPayDate_(headIn.getFastDate("PayDate_"));
                    item.setSummary_(headIn.getString("Summary_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setAmount_(headIn.getDouble("Amount_"));
                });

        return new DataSet().setState(1);
    }

    /**
     * 删除回款计划表
     *
     * @param handle 工作处理器
     * @param headIn 请求文档头
     * @return 返回文档数据集
     * @throws WorkingException
     */
    @DataValidate("Code_")
    public DataSet delete(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");

        EntityOne.open(handle, CusRepayPlanEntity.class, code).
                isEmptyThrow(() -> new WorkingException(Lang.as("代码不存在，请检查！"))).
                delete();

        return new DataSet().setState(1);
    }

    /**
     * 修改回款计划最终状态
     *
     * @param handle 工作处理器
     * @param headIn 请求文档头
     * @throws WorkingException
     */
    @DataValidate("Code_")
    public DataSet updateFinal(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");

        EntityOne.open(handle, CusRepayPlanEntity.class, code).
                isEmptyThrow(() -> new WorkingException(Lang.as("代码不存在，请检查！"))).
                update(item -> {
                    // Only the Final_ flag changes; every other column is kept.
                    item.setFinal_(headIn.getBoolean("Final_"));
                });

        return new DataSet().setState(1);
    }

    /**
     * 修改回款计划为已完成
     *
     * @param handle 工作处理器
     * @param dataIn 请求文档数据集
     * @throws WorkingException
     */
    public DataSet updateFinish(IHandle handle, DataSet dataIn) throws WorkingException {
        // Each body row names one plan to mark as 已完成 (finished). The loop stops with an exception
        // at the first code that is not found.
        while (dataIn.fetch()) {
            String code = dataIn.getString("Code_");

            EntityOne.open(handle, CusRepayPlanEntity.class, code).
                    isEmptyThrow(() -> new WorkingException(Lang.as("代码不存在，请检查！"))).
                    update(item -> {
                        item.setFinish_(CusRepayPlanEntity.FinishEnum.已完成);
                    });
        }

        return new DataSet().setState(1);
    }

    /**
     * 判断回款日期不晚于当前日期的回款完成状态
     *
     * @param handle 工作处理器
     * @param headIn 请求文档头
     */
    public DataSet updateRepayPlan(IHandle handle, DataRow headIn) {
        MysqlQuery dsR = new MysqlQuery(handle);
        MysqlQuery ds = new MysqlQuery(handle);
        dsR.add("select * from %s", "t_cus_repay_plan");
        // Picks unfinished plans whose pay date is on or before the current moment.
        dsR.add("where CorpNo_='%s' and Finish_=0 and PayDate_<='%s'", handle.getCorpNo(), new Datetime());
        dsR.open();
        dsR.first();

        while (dsR.fetch()) {
            ds.clear();
            // Sums OriAmount_ over the effective ARCashH documents whose ObjCode_ is the plan's
            // customer and whose TBDate_ equals the plan's pay date.
            ds.add("select sum(OriAmount_) as AmountAR from %s", "ARCashH");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).
                    eq("ObjCode_", dsR.getString("CusCode_")).
                    eq("TBDate_", dsR.getString("PayDate_")).
                    eq("Status_", TBStatusEnum.已生效).
                    build();
            ds.openReadonly();
            // The test is exact double equality. A plan of 500 with receipts of 300 and 200 that
            // day is finished, while receipts of 499.99 leave it open.
            if (dsR.getDouble("Amount_") == ds.getDouble("AmountAR")) {
                dsR.edit();
                // dsR was opened for editing, so edit and post write Finish_ = 1 back to that plan
                // row.
                dsR.setValue("Finish_", 1);
                dsR.post();
            }
        }


        return new DataSet().setState(1);
    }

    /**
     * Running this calls ServiceSign.buildSourceCode with this class.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrCusRepayPlan.class);
    }
}
