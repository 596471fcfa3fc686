/*
 * Serves option rows of ObjptionsEntity, keyed by obj_code_ and code_, for customers and
 * suppliers. The two search methods each pass a marker interface to objOption. objOption finds
 * every Spring bean of that type and inserts a row with the bean's key, title and default value
 * for each option the object still lacks. It then returns the object's rows with translated names,
 * sorted by code_. ownerModify changes the value of one existing row and then passes the request
 * to each registered Plugin_SvrObjOption_ownerModify; saveOption adds a single row and refuses one
 * that already exists.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.LangGroupConfig;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.ObjptionsEntity;
import site.diteng.common.crm.other.option.ICusOption;
import site.diteng.common.crm.other.option.IObjOption;
import site.diteng.common.crm.other.option.ISupOption;

@LastModified(name = "张三", date = "2023-10-31")
@Component
public class SvrObjOption implements IService {
    /**
     * Supplies the options_title language group that objOption uses to look up display names for
     * option codes.
     */
    @Autowired
    private LangGroupConfig langGroupConfig;

    /**
     * 获取所有注册在Spring容器里面，且实现了ICusOption的bean
     */
    @DataValidate(value = "obj_code_", message = "客户代码不允许为空！")
    public DataSet searchCusOption(IHandle handle, DataRow headIn) throws WorkingException {
        // Passing ICusOption makes objOption create missing rows only from customer option beans.
        return objOption(handle, headIn, ICusOption.class);
    }

    /**
     * 获取所有注册在Spring容器里面，且实现了ISupOption的bean
     */
    @DataValidate(value = "obj_code_", message = "供应商代码不允许为空！")
    public DataSet searchSupOption(IHandle handle, DataRow headIn) throws WorkingException {
        // Same flow as the customer search, but only beans of type ISupOption supply the options.
        return objOption(handle, headIn, ISupOption.class);
    }

    /**
     * @param objType 对象类型
     */
    private <T> DataSet objOption(IHandle handle, DataRow headIn, Class<T> objType) throws WorkingException {
        ApplicationContext context = SpringBean.context();
        String[] beanNames = null;
        // 对象代码
        String objCode = headIn.getString("obj_code_");

        // Spring bean names are unique, so each option bean appears once in the map built below.
        beanNames = context.getBeanNamesForType(objType);
        if (beanNames == null)
            throw new WorkingException(Lang.as("对象类型不允许为空！"));

        // 按bean名称建立映射
        Map<String, IObjOption> map = new LinkedHashMap<>();
        for (String beanName : beanNames) {
            // Each bean found for objType must also implement IObjOption, otherwise Spring's typed
            // getBean throws instead of returning it.
            IObjOption bean = context.getBean(beanName, IObjOption.class);
            map.put(beanName, bean);
        }

        // 读取客户的已安装的选项
        EntityMany<ObjptionsEntity> cusOptionsMany = EntityMany.open(handle, ObjptionsEntity.class, where -> {
            where.eq("obj_code_", objCode);
            // When code_ is given, only that one option row is loaded, and the loop below applies
            // the same restriction.
            if (headIn.hasValue("code_"))
                where.eq("code_", headIn.getString("code_"));
        });

        // New rows are collected first and inserted in one call after the loop, in the bean order
        // kept by the LinkedHashMap.
        List<ObjptionsEntity> list = new ArrayList<>();
        map.keySet().forEach(code -> {
            IObjOption option = map.get(code);
            // Only that option's row was read when code_ is given, so only its bean may add one.
            if (headIn.hasValue("code_") && !option.getKey().equals(headIn.getString("code_")))
                return;
            // The rows were already filtered by obj_code_, so this match really tests whether the
            // option key already has a row; for example, with beans for keys A and B and only A
            // stored, just B is added.
            if (!cusOptionsMany.dataSet().locate("obj_code_;code_", objCode, option.getKey())) {
                var newItem = new ObjptionsEntity();
                newItem.setCorp_no_(handle.getCorpNo());
                newItem.setObj_code_(objCode);
                newItem.setCode_(option.getKey());
                newItem.setName_(option.getTitle());
                // The initial value comes from the bean for the current handle, so it can differ
                // between corporations.
                newItem.setValue_(option.getObjDefault(handle));
                list.add(newItem);
            }
        });
        // The list may be empty when every option already exists.
        cusOptionsMany.insert(list);

        DataSet dataSet = cusOptionsMany.dataSet();
        // Storage is turned off before name_ is rewritten, so the translated titles below are
        // meant only for the returned rows.
        dataSet.disableStorage();
        dataSet.forEach(item -> {
            // 按语言翻译参数名称
            item.setValue("name_", Lang.get(langGroupConfig.options_title, item.getString("code_"), item.getString("name_")));
        });
        return dataSet.setSort("code_").setOk();
    }

    @DataValidates({
            @DataValidate(value = "obj_code_", message = "客户代码不允许为空！"),
            @DataValidate(value = "code_", message = "参数代码不允许为空！")
    })
    public DataSet ownerModify(IHandle handle, DataRow headIn) throws WorkingException {
        // Only an existing row can be modified; if no row matches obj_code_ and code_, a
        // WorkingException naming the code is thrown.
        EntityOne<ObjptionsEntity> cusOne = EntityOne.open(handle, ObjptionsEntity.class, where -> {
            where.eq("obj_code_", headIn.getString("obj_code_"));
            where.eq("code_", headIn.getString("code_"));
        }).isEmptyThrow(() -> new WorkingException(String.format(Lang.as("参数%s不存在"),
                headIn.getString("code_"))));
        // value_ is not validated, so the request may set it to whatever headIn carries for that
        // field.
        cusOne.update(item -> {
            item.setValue_(headIn.getString("value_"));
        });

        // 触发插件，通知更新子表中的资料
        PluginFactory.getPlugins(handle, Plugin_SvrObjOption_ownerModify.class)
                .forEach(item -> item.syncToSubsidiary(handle, headIn));
        // Plugins run only after the row is updated, and each one receives the unchanged request
        // head.
        return new DataSet().setOk();
    }

    @Description("添加参数")
    @DataValidates({
            @DataValidate(value = "obj_code_", name = "对象代码", message = "%s 不能为空"),
            @DataValidate(value = "code_", name = "参数代码", message = "%s 不能为空"),
            @DataValidate(value = "name_", name = "参数名称", message = "%s 不能为空")
    })
    public boolean saveOption(IHandle handle, DataRow headIn) throws WorkingException {

        // Inserts only when no row with the same obj_code_ and code_ exists; a duplicate raises
        // WorkingException, so true is returned only after a successful insert.
        EntityOne.open(handle, ObjptionsEntity.class, where -> {
                    where.eq("obj_code_", headIn.getString("obj_code_"));
                    where.eq("code_", headIn.getString("code_"));
                }).isPresentThrow(() -> new WorkingException(Lang.as("已经存在该参数")))
                .orElseInsert(item -> {
                    item.setObj_code_(headIn.getString("obj_code_"));
                    item.setCode_(headIn.getString("code_"));
                    item.setName_(headIn.getString("name_"));
                    // value_ is optional here, unlike the three validated fields.
                    item.setValue_(headIn.getString("value_"));
                });
        return true;
    }

    /**
     * Extension point found through PluginFactory; implementations copy a changed option value to
     * related records after ownerModify saves it.
     */
    public interface Plugin_SvrObjOption_ownerModify extends Plugin {
        void syncToSubsidiary(IHandle handle, DataRow headIn);
    }
}
