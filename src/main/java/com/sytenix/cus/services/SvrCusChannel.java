/*
 * Manages the channel suppliers attached to a customer: it lists them, offers candidate suppliers,
 * adds them in batches, edits one, and deletes them in batches, with rows stored in t_cus_channel
 * keyed by customer code plus a per-customer sequence it_. Each write method runs inside its own
 * Transaction, appends a yearly history message, and calls updateCusChannelCostRate before commit.
 * That call re-sums the percentage rates and throws if a total passes 100%, so commit is reached
 * only when the totals stay within range. A supplier may be linked to one customer once per
 * AllocationType.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.HistoryType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusChannelEntity;
import site.diteng.common.crm.entity.CusChannelEntity.AllocationType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;

@Component
@Scope("prototype")
public class SvrCusChannel implements IService {

    @Description("查询")
    @DataValidate(value = "cus_code_", name = "客户代码")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Supplier descriptive columns come from supinfo, all channel columns come from channel,
        // and the account type name comes from acctype2.
        query.add("select sup.code_,sup.shortname_,sup.name_,contact_,mobile_,address_,channel.*,acc.Name_ as acc_name from %s sup", "supinfo");
        // The inner join drops suppliers that have no channel row, so only suppliers already
        // linked to this customer are returned.
        query.add("inner join %s channel on  sup.CorpNo_=channel.corp_no_ and channel.channel_code_ = sup.code_", "t_cus_channel");
        // A left join keeps channel rows whose acc_code_ has no matching account type; their
        // acc_name is null.
        query.add("left join acctype2 acc on acc.CorpNo_=channel.corp_no_ and acc.Code_=channel.acc_code_ ");
        query.addWhere().eq("channel.corp_no_", handle.getCorpNo())
                .eq("channel.cus_code_", headIn.getString("cus_code_"))
                .build();
        // Sorting by supplier and then allocation type keeps each supplier's rows next to each
        // other.
        query.add("order by channel.channel_code_,channel.profit_allocation_type_");
        return query.openReadonly().setState(1);
    }

    @Description("查询客户可添加的渠道供应商")
    @DataValidate(value = "cus_code_", name = "客户代码")
    public DataSet searchChannel(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "supinfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("SupType_", SupInfoEntity.SupType.渠道供应商.ordinal());
        if (headIn.hasValue("Code_")) {
            where.like("Code_", headIn.getString("Code_"));
        }
        // The single Name_ input is matched against both the short name and the full name.
        if (headIn.hasValue("Name_")) {
            where.like("ShortName_", headIn.getString("Name_"))
                    .like("Name_", headIn.getString("Name_"));
        }
        where.build();
        // 排除该客户已用完所有分润类别的渠道供应商
        SqlText sql = new SqlText(SqlServerType.Mysql);
        // This is appended after the built WHERE, so the leading "and" adds one more condition to
        // it.
        sql.add("and code_ not in (select channel_code_ from %s", "t_cus_channel");
        SqlWhere sqlWhere = sql.addWhere();
        sqlWhere.eq("corp_no_", handle.getCorpNo())
                .eq("cus_code_", headIn.getString("cus_code_"));
        sqlWhere.build();
        // A supplier is hidden only after it has at least as many rows for this customer as there
        // are AllocationType values. With N types, a supplier holding N rows is excluded, while
        // one holding N-1 rows still appears.
        sql.add("group by channel_code_ having count(*)>=%d", AllocationType.values().length);
        sql.add(")");
        query.add(sql.text());
        return query.openReadonly().setState(1);
    }

    @Description("批量添加供应商渠道")
    public boolean appendCusChannel(IHandle handle, DataSet dataIn) throws WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String cusCode = dataIn.getString("cus_code_");
            // The customer must exist; its name is used in the history message and its AccCode_
            // seeds each new row.
            EntityOne<CusInfoEntity> cusinfo = EntityOne.open(handle, CusInfoEntity.class, cusCode)
                    .isEmptyThrow(() -> new WorkingException(cusCode + Lang.as("客户不存在")));

            List<Object> supCodes = dataIn.records().stream()
                    .filter(row -> row.hasValue("channel_code_"))
                    .map(row -> row.getValue("channel_code_"))
                    .toList();
            // Supplier names are loaded in one query so the history message can show names instead
            // of codes.
            Map<String, String> map = EntityMany
                    .open(handle, SupInfoEntity.class, where -> where.in("Code_", supCodes))
                    .stream().collect(Collectors.toMap(SupInfoEntity::getCode_, SupInfoEntity::getName_));
            // Numbering continues from the current row count. For example, with 3 existing rows,
            // new rows get it_ 4, 5 and so on. This depends on cancelCusChannel keeping it_
            // contiguous.
            int size = EntityMany.open(handle, CusChannelEntity.class, cusCode).size();
            AtomicInteger it = new AtomicInteger(size);
            StringBuffer msg = new StringBuffer(String.format(Lang.as("%s 添加了："), cusinfo.get().getName_()));
            while (dataIn.fetch()) {
                String channelCode = dataIn.getString("channel_code_");
                // The rows already held for this customer and supplier pair decide which
                // allocation type is still free.
                EntityMany<CusChannelEntity> many = EntityMany.open(handle, CusChannelEntity.class,
                        where -> where.eq("cus_code_", cusCode).eq("channel_code_", channelCode));

                Set<AllocationType> set = many.stream().map(CusChannelEntity::getProfit_allocation_type_).collect(Collectors.toSet());
                // The first unused type in enum declaration order is chosen. For example, if only
                // the first constant is taken, the second is used.
                AllocationType type = Stream.of(AllocationType.values()).filter(item -> !set.contains(item))
                        .findFirst().orElse(null);
                // Reaching this point means the pair already holds every type. Throwing here
                // abandons the whole batch, because commit is never reached.
                if (type == null) {
                    throw new WorkingException(Lang.as("添加失败，原因：所有分润类别已经存在"));
                }
                many.insert(item -> {
                    item.setIt_(it.addAndGet(1));
                    item.setCusCode_(cusCode);
                    item.setChannelCode_(channelCode);
                    // A fixed amount defaults to 1. Percentage types default to 0.01, meaning 1%,
                    // which matches the fraction form that modify stores.
                    if (type == AllocationType.固定金额) {
                        item.setCostRate_(1D);
                    } else {
                        item.setCostRate_(0.01);
                    }
                    item.setProfit_allocation_type_(type);
                    item.setAcc_code_(cusinfo.get().getAccCode_());
                });
                msg.append(String.format(Lang.as("渠道供应商：%s,分润类别：%s "), map.get(channelCode), type.name()));
            }
            HistoryLevel.Year1.append(handle, HistoryType.客户管理, msg.toString());
            // This recheck runs after all inserts. If the new defaults push a percentage total
            // over 100%, it throws before commit.
            updateCusChannelCostRate(handle, cusCode);
            tx.commit();
        }
        return true;
    }

    @Description("修改供应商渠道")
    @DataValidates({
            @DataValidate(value = "cus_code_", name = "客户代码", message = "%s 不能为空"),
            @DataValidate(value = "it_", name = "渠道供应商代码", message = "%s 不能为空"),
            @DataValidate(value = "profit_allocation_type_", name = "分润类别", message = "%s 不能为空"),
            @DataValidate(value = "cost_rate_", name = "费用比率", message = "%s 不能为空"),
    })
    public boolean modify(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        final double costRate = headIn.getDouble("cost_rate_");
        final AllocationType profitAllocationType = headIn.getEnum("profit_allocation_type_", AllocationType.class);
        final String cusCode = headIn.getString("cus_code_");
        String it = headIn.getString("it_");

        // stopRun throws when its condition is true, so negative rates are rejected before any
        // database work.
        DataValidateException.stopRun(Lang.as("费用比率不能为负数"), costRate < 0);

        try (Transaction tx = new Transaction(handle)) {
            // The row is located by its composite key of customer code and it_.
            EntityOne<CusChannelEntity> one = EntityOne.open(handle, CusChannelEntity.class, cusCode, it)
                    .isEmptyThrow(() -> new WorkingException(Lang.as("数据已被删除或未进行设置")));
            // This rejects the change if another row of the same customer and supplier already
            // uses the requested type. Excluding this row's own it_ lets the type stay unchanged.
            EntityOne.open(handle, CusChannelEntity.class,
                            where -> where.eq("cus_code_", cusCode)
                                    .eq("channel_code_", one.get().getChannelCode_())
                                    .eq("profit_allocation_type_", profitAllocationType.ordinal())
                                    .neq("it_", it))
                    .isPresentThrow(() -> new WorkingException(String.format(Lang.as("保存失败，原因：%s分润类别为%s已经存在"),
                            one.get().getChannelCode_(), profitAllocationType.name())));

            StringBuffer msg = new StringBuffer(Lang.as("修改了："));
            if (profitAllocationType != one.get().getProfit_allocation_type_()) {
                msg.append(String.format(Lang.as("利润分配类型：%s->%s "), one.get().getProfit_allocation_type_().name(), profitAllocationType.name()));
            }
            // Percentage types are entered as whole percents and stored as fractions rounded to 4
            // decimals, so 12.5 becomes 0.125. Fixed amounts are stored as entered.
            final double storedRate = profitAllocationType != AllocationType.固定金额
                    ? Utils.roundTo(costRate / 100, -4) : costRate;
            // The comparison uses the converted value, so an unchanged percentage does not produce
            // a history entry.
            if (storedRate != one.get().getCostRate_()) {
                msg.append(String.format(Lang.as("分润数值：%s->%s "), one.get().getCostRate_(), storedRate));
            }
            one.update(item -> {
                item.setCostRate_(storedRate);
                item.setProfit_allocation_type_(profitAllocationType);
                // acc_code_ is overwritten from the input on every save.
                item.setAcc_code_(headIn.getString("acc_code_"));
            });
            HistoryLevel.Year1.append(handle, HistoryType.客户管理, msg.toString());

            // The new rate may push a percentage total past 100%; in that case this throws and
            // commit is skipped.
            updateCusChannelCostRate(handle, cusCode);
            tx.commit();
        }
        return true;
    }

    @Description("批量删除供应商渠道")
    @DataValidate(value = "cus_code_", name = "客户代码", message = "%s 不能为空")
    public boolean cancelCusChannel(IHandle handle, DataSet dataIn) throws WorkingException {
        try (Transaction tx = new Transaction(handle)) {
            String cusCode = dataIn.head().getString("cus_code_");
            StringBuffer msg = new StringBuffer(Lang.as("删除了："));
            while (dataIn.fetch()) {
                String it = dataIn.getString("it_");
                // delete returns the removed entity, so its supplier code and type are still
                // available for the message.
                CusChannelEntity delete = EntityOne.open(handle, CusChannelEntity.class, cusCode, it)
                        .delete();
                String supName = EntityOne
                        .open(handle, SupInfoEntity.class, delete.getChannelCode_()).get().getShortName_();
                msg.append(String.format(Lang.as("渠道供应商：%s,分润类别：%s "), supName, delete.getProfit_allocation_type_().name()));
            }
            // Totals are recomputed only after every listed row has been removed.
            updateCusChannelCostRate(handle, cusCode);
            // After deletes, it_ is renumbered by record position so the sequence stays gapless.
            // For example, deleting row 2 of rows 1, 2 and 3 leaves rows 1 and 2. appendCusChannel
            // relies on this when it numbers new rows from the row count.
            EntityMany.open(handle, CusChannelEntity.class, cusCode)
                    .updateAll(item -> {
                        item.setIt_(item.findRecNo());
                    });
            HistoryLevel.Year1.append(handle, HistoryType.客户管理, msg.toString());
            tx.commit();
        }
        return true;
    }

    @Description("更新客户渠道总费率")
    private void updateCusChannelCostRate(IHandle handle, String cusCode) throws WorkingException {
        EntityMany<CusChannelEntity> many = EntityMany.open(handle, CusChannelEntity.class, cusCode);
        double rate = many.stream().filter(row -> row.getProfit_allocation_type_() == CusChannelEntity.AllocationType.成交额百分比)
                .mapToDouble(CusChannelEntity::getCostRate_).sum();
        double rate2 = many.stream().filter(row -> row.getProfit_allocation_type_() == CusChannelEntity.AllocationType.利差百分比)
                .mapToDouble(CusChannelEntity::getCostRate_).sum();
        if (rate * 100 > 100) {
            throw new WorkingException(Lang.as("总成交额不能大于百分比"));
        }
        if (rate2 * 100 > 100) {
            throw new WorkingException(Lang.as("总利差不能大于百分比"));
        }
        // The customer must still exist; otherwise this throws and the caller's commit is skipped.
        EntityOne.open(handle, CusInfoEntity.class, cusCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("不存在 %s 客户"), cusCode)))
                .update(item -> {
                    item.setChannelCostRate_(Utils.roundTo((rate + rate2), -4));
                });
    }

    public static void main(String[] args) {
        // Passes this class to ServiceSign.buildSourceCode when run directly.
        ServiceSign.buildSourceCode(SvrCusChannel.class);
    }

}
