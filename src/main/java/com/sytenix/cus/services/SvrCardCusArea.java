/*
 * Card service that returns customer-by-region pie data. process calls SvrCrmStatis.getPieData1
 * with an empty row and maps each name_/value_ row to a key/value row that matches BodyOutEntity.
 * The annotations cache results per account for 3600 seconds and require the sell.base.manage
 * permission.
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
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

/**
 * 客户地区分布数据分析，返回饼图数据
 */
@CardGroup("Crm")
@LastModified(name = "王五", date = "2023-09-26")
@Component
@Description("客户地区分布数据分析")
@Permission("sell.base.manage")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.corp)
public class SvrCardCusArea
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardCusArea.BodyOutEntity>
        implements IVuiReportPie {

    /**
     * Card title, the same text as the class description.
     */
    public static final String title = "客户地区分布数据分析";

    // 输出实体类
    public static class BodyOutEntity extends CustomEntity {
        /**
         * The column names serve as display labels: key holds the region name and value its
         * customer count.
         */
        @Column(length = 10, name = "地区")
        String key;
        @Column(length = 20, name = "数量")
        Integer value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 调用之前的方法
        DataSet origin = new SvrCrmStatis().getPieData1(handle, DataRow.of());

        DataSet dataOut = new DataSet();
        // An empty source still returns an empty DataSet marked OK.
        if (!origin.eof()) {
            while (origin.fetch()) {
                // Renames each row's fields: name_ becomes key and value_ becomes the integer
                // value.
                dataOut.append().setValue("key", origin.getString("name_")).setValue("value", origin.getInt("value_"));
            }
        }
        return dataOut.setOk();

    }
}
