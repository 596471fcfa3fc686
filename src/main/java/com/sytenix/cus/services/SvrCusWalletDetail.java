/*
 * Lists one customer's wallet detail entries between a start and an end date. The span may be at
 * most 365 days, and an optional text filter applies to the bill number, tc_no_ and subject. Each
 * matching entity becomes one output row, with its bill type converted to a display title and a
 * missing tc_no_ output as an empty string.
 */
package com.sytenix.cus.services;

import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CusinfoWalletDetailEntity;

@Component
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
@LastModified(name = "王五", date = "2024-01-31")
public class SvrCusWalletDetail extends CustomService {

    public DataSet download(IHandle handle, DataRow handIn) throws DataValidateException {
        DataSet dataSet = new DataSet();
        // Input fields use lower-case snake names, such as cus_code_ and start_date_, unlike the
        // other services.
        String cusCode = handIn.getString("cus_code_");
        FastDate startDate = handIn.getFastDate("start_date_");
        FastDate endDate = handIn.getFastDate("end_date_");

        // The span is endDate minus startDate in days. 365 days passes and 366 stops the call, and
        // an end date before the start gives a negative span, which passes.
        stopRun(Lang.as("只允许查询一年内的记录！"), endDate.subtract(Datetime.DateType.Day, startDate) > 365);
        stopRun(String.format(Lang.as("客户代码不允许为空！"), cusCode), Utils.isEmpty(cusCode));

        // Entries must match the customer, and tb_date_ must lie between the two dates. The search
        // text, if any, is added as one or-group over tb_no_, tc_no_ and subject_.
        EntityMany<CusinfoWalletDetailEntity> cusWallMany = EntityMany.open(handle, CusinfoWalletDetailEntity.class, where -> {
            where.eq("cus_code_", cusCode).
                    between("tb_date_", startDate, endDate);
            if (handIn.hasValue("search_text_")) {
                where.AND().
                        like("tb_no_", handIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All).or().
                        like("tc_no_", handIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All).or().
                        like("subject_", handIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
            }
        });

        // With no matching entries, a new empty DataSet is returned in the ok state.
        if (cusWallMany.isEmpty()) {
            return new DataSet().setOk();
        }

        for (CusinfoWalletDetailEntity cusItem : cusWallMany) {
            dataSet.append();
            dataSet.setValue("tb_date_", cusItem.getTb_date_());
            // The stored bill type code is converted through TBType to its title text.
            dataSet.setValue("tb_type_", TBType.of(cusItem.getTb_()).title());
            dataSet.setValue("tb_no_", cusItem.getTb_no_());
            dataSet.setValue("subject_", cusItem.getSubject_());
            dataSet.setValue("amount_", cusItem.getAmount_());
            dataSet.setValue("it_", cusItem.getIt_());
            // tc_no_ is optional on the entity; when it is absent the row gets an empty string.
            dataSet.setValue("tc_no_", cusItem.getTc_no_().isPresent() ? cusItem.getTc_no_().get() : "");
            dataSet.setValue("paid_finish_", cusItem.getPaid_finish_());
        }

        return dataSet.setOk();
    }
}
