/*
 * Supplies a bar-chart card of how many customers fall into each price level for the current corp.
 * Sample data registered under CardCusUPLevel takes priority; otherwise rows come from
 * SvrCrmStatis.getLineData1 and are copied into key_/value_ pairs, with field display names taken
 * from BodyOutEntity.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("Crm")
@LastModified(name = "李华", date = "2023-09-25")
@Component
@Description("客户价格分布数据分析")
@Permission("sell.report.total")
@ServiceCache(expire = 1800L, level = ServiceCacheLevel.corp)
public class SvrCardCusUPLevel
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCusUPLevel.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "客户价格分布数据分析";

    /**
     * The column names declared here become the display names of key_ and value_ through
     * IVuiReport.buildFields.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "价别")
        String key_;
        @Column(length = 20, name = "数量")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // When sample data exists it is returned as it stands, and the statistics call is skipped.
        Optional<DataSet> sampleData = new SysMenuList().getSampleData(handle, "CardCusUPLevel");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }
        DataSet origin = new SvrCrmStatis().getLineData1(handle, DataRow.of());
        // An empty result is returned unchanged, so it carries getLineData1's own columns rather
        // than key_/value_ and gets no display names.
        if (origin.eof()) {
            return origin.setOk();
        }
        var dataOut = new DataSet().setMeta(true);
        // Each source row maps name_ to key_ and value_ to value_.
        while (origin.fetch()) {
            dataOut.append();
            dataOut.setValue("key_", origin.getString("name_"))
                   .setValue("value_", origin.getInt("value_"));
        }
        // Display names are added after the rows have been filled, so they apply to the columns
        // that the setValue calls already created.
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> dataOut.fields().add(field).setName(name));
        return dataOut.setOk();
    }
}
