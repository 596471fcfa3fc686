/*
 * Keeps a customer's contact rows, each keyed by customer code plus the sequence number It_ within
 * the current corp. download_1 lists the rows, append inserts one, modify rewrites one, and delete
 * removes one and renumbers the rest. Whenever the contact at sequence 1 is written or becomes
 * first, updateCusInfo copies its name, mobile and email into the customer's cusinfo row and logs
 * name and mobile changes to history. Plugins registered for the two nested interfaces are called
 * inside the append and modify callbacks, after the built-in fields are set, and receive the
 * entity plus the CorporateCard_ input value.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.WebService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;

import org.springframework.context.annotation.Scope;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CuscontactEntity;
import site.diteng.common.crm.other.CusNotFindException;

@Scope("prototype")
@LastModified(name = "张三", date = "2023-10-09")
@WebService(describe = "客户联系人管理")
public class TAppCusContact extends CustomService {

    /**
     * Returns every contact of the customer given in the head, or only the one whose It_ is given;
     * the query result is appended to dataOut as is.
     */
    public boolean download_1() {
        DataRow headIn = dataIn().head();
        String CusCode = headIn.getString("CusCode");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s ", "CusContact");
        // CusCode is escaped before it goes into the SQL text, e.g. O'Neil becomes O''Neil, so a
        // quote in a code cannot end the literal.
        cdsTmp.add("where CorpNo_='%s' and CusCode_='%s' ", getCorpNo(), escapeSqlText(CusCode));

        if (headIn.hasValue("It_")) {
            // It_ goes through getInt, so it is formatted as a number and needs no quoting.
            cdsTmp.add("and It_=%s", headIn.getInt("It_"));
        }
        cdsTmp.open();

        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * The customer code comes from the head, but It_ and every field value are read from the
     * current body row of dataIn.
     */
    public boolean append() throws CusNotFindException, DataValidateException, ServiceExecuteException, WorkingException {
        DataSet dataIn = dataIn();
        String cusCode = dataIn.head().getString("CusCode");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), Utils.isEmpty(cusCode));

        // 预留外部插件计算公式（外部可依次进入）
        List<Plugin_TAppCusContact_Append> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppCusContact_Append.class);
        // The lookup key is customer code plus It_; the lambda fills the entity for the insert
        // case.
        EntityOne.open(this, CuscontactEntity.class, new String[]{cusCode, dataIn.getString("It_")})
                .orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setCusCode_(cusCode);
                    item.setIt_(dataIn.getInt("It_"));
                    item.setContact_(dataIn.getString("Contact_"));
                    item.setEmail_(dataIn.getString("Email_"));
                    item.setQQ_(dataIn.getString("QQ_"));

                    // An empty Birthday_ stores null instead of being parsed as a date.
                    if (!"".equals(dataIn.getString("Birthday_")))
                        item.setBirthday_(dataIn.getFastDate("Birthday_"));
                    else
                        item.setBirthday_(null);

                    // 提醒功能
                    item.setReminderType_(dataIn.getInt("ReminderType_"));
                    // A missing reminder type is stored as 0, so the column never holds null.
                    if (item.getReminderType_() == null)
                        item.setReminderType_(0);
                    String inputBirthday = dataIn.getString("InputBirthday_");
                    item.setInputBirthday_(inputBirthday);
                    // substring(5) drops the first five characters, so a value in "yyyy-MM-dd"
                    // form keeps only "MM-dd"; a non-empty value shorter than five characters
                    // throws.
                    if (!"".equals(inputBirthday))
                        // 截取月份与日期
                        item.setReminderBirthday_(inputBirthday.substring(5));
                    else
                        item.setReminderBirthday_("");
                    // 提醒功能 e

                    item.setMobile_(dataIn.getString("Mobile_"));
                    item.setRemark_(dataIn.getString("Remark_"));

                    // 预留外部插件计算公式（外部可依次进入） e
                    for (Plugin_TAppCusContact_Append plugins : pluginsList) {
                        // Plugins run in the order PluginFactory returns them, each one seeing the
                        // changes made by the ones before it.
                        plugins.Append_data(item, dataIn.getString("CorporateCard_"));
                    }
                });

        // 第一联系人写入客户基本资料中
        if (dataIn.getInt("It_") == 1) {
            updateCusInfo(cusCode, dataIn.getString("Contact_"), dataIn.getString("Mobile_"), dataIn.getString("Email_"));
        }

        return true;
    }

    /**
     * Unlike append, both the customer code and It_ come from the head, while the new field values
     * come from the current body row.
     */
    public boolean modify() throws CusNotFindException, DataValidateException, ServiceExecuteException, WorkingException {
        DataSet dataIn = dataIn();
        String cusCode = dataIn.head().getString("CusCode");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), Utils.isEmpty(cusCode));

        String it = dataIn.head().getString("It_");
        // It_ is parsed with Integer.parseInt after the update, so a non-numeric value throws at
        // that point.
        DataValidateException.stopRun(Lang.as("序不允许为空"), Utils.isEmpty(it));

        // 预留外部插件计算公式（外部可依次进入）
        List<Plugin_TAppCusContact_Modify> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppCusContact_Modify.class);

        EntityOne.open(this, CuscontactEntity.class, new String[]{cusCode, it})
                .update(item -> {
                    item.setContact_(dataIn.getString("Contact_"));
                    item.setEmail_(dataIn.getString("Email_"));
                    item.setQQ_(dataIn.getString("QQ_"));

                    if (!"".equals(dataIn.getString("Birthday_")))
                        item.setBirthday_(dataIn.getFastDate("Birthday_"));
                    else
                        item.setBirthday_(null);

                    // 提醒功能
                    item.setReminderType_(dataIn.getInt("ReminderType_"));
                    if (item.getReminderType_() == null)
                        item.setReminderType_(0);
                    String inputBirthday = dataIn.getString("InputBirthday_");
                    item.setInputBirthday_(inputBirthday);
                    if (!"".equals(inputBirthday))
                        item.setReminderBirthday_(inputBirthday.substring(5));  // 截取月份与日期
                    else
                        item.setReminderBirthday_("");
                    // 提醒功能 e

                    item.setMobile_(dataIn.getString("Mobile_"));
                    item.setRemark_(dataIn.getString("Remark_"));

                    // 预留外部插件计算公式（外部可依次进入） e
                    for (Plugin_TAppCusContact_Modify plugins : pluginsList) {
                        plugins.Modify_data(item, dataIn.getString("CorporateCard_"));
                    }

                });

        // 第一联系人写入客户基本资料中
        if (Integer.parseInt(it) == 1) {
            updateCusInfo(cusCode, dataIn.getString("Contact_"), dataIn.getString("Mobile_"), dataIn.getString("Email_"));
        }

        return true;
    }

    /**
     * Extension point for append: implementations get the entity that is about to be inserted.
     */
    public interface Plugin_TAppCusContact_Append extends Plugin {
        void Append_data(CuscontactEntity item, String CorporateCard);
    }

    /**
     * Extension point for modify: implementations get the entity that is being updated.
     */
    public interface Plugin_TAppCusContact_Modify extends Plugin {
        void Modify_data(CuscontactEntity item, String CorporateCard);
    }

    /**
     * Removes one contact, then renumbers the remaining contacts of the customer so their It_
     * values run from 1 with no gaps.
     */
    public boolean delete() throws CusNotFindException, DataValidateException, ServiceExecuteException, WorkingException {
        String cusCode = dataIn().head().getString("CusCode");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), Utils.isEmpty(cusCode));

        String it = dataIn().head().getString("It_");
        DataValidateException.stopRun(Lang.as("序不允许为空"), Utils.isEmpty(it));

        EntityOne.open(this, CuscontactEntity.class, new String[]{cusCode, it}).delete();

        // 修改客戶信息中的联系资料
        EntityMany<CuscontactEntity> cdsTmp = EntityMany.open(this, CuscontactEntity.class, new String[]{cusCode});
        for (CuscontactEntity item : cdsTmp) {
            // Each remaining row gets its position in the set; for example, deleting It_ 2 from
            // rows 1, 2 and 3 leaves rows 1 and 3, and row 3 becomes 2.
            item.setIt_(cdsTmp.findRecNo(item));
            item.post();

            // 如果重新排序后为第一联系人时写入客户档案中
            if (cdsTmp.findRecNo(item) == 1) {
                updateCusInfo(cusCode, item.getContact_(), item.getMobile_(), item.getEmail_());
            }
        }

        return true;
    }

    // 更新客户基本资料中的联系资料
    private void updateCusInfo(String cusCode, String contact, String mobile, String email) throws CusNotFindException, ServiceExecuteException, DataValidateException {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", getCorpNo(), escapeSqlText(cusCode));
        cdsTmp.open();
        if (cdsTmp.eof())
            throw new CusNotFindException(cusCode);

        // The exact comparison decides whether to write, and the trimmed comparisons decide what
        // is logged. A change to email alone writes without a history entry. A difference only in
        // whitespace writes without a history entry.
        if (!contact.equals(cdsTmp.getString("Contact_")) || !mobile.equals(cdsTmp.getString("Mobile_"))
                || !cdsTmp.getString("Email_").equals(email)) {
            // 记录修改联系人内容
            if (!contact.trim().equals(cdsTmp.getString("Contact_").trim())) {
                String tempStr = String.format(Lang.as("将客户 %s 联系人 %s 改为了 %s "), cusCode, cdsTmp.getString("Contact_"), contact);
                HistoryLevel.General.append(this, tempStr);
            }

            // 记录修改手机号码内容
            if (!mobile.trim().equals(cdsTmp.getString("Mobile_").trim())) {
                String tempStr = String.format(Lang.as("将客户 %s 手机号码 %s 改为了 %s "), cusCode, cdsTmp.getString("Mobile_"), mobile);
                HistoryLevel.General.append(this, tempStr);
            }
            // 记录修改完成

            cdsTmp.edit();
            // Contact and mobile are stored trimmed, while email is stored exactly as given.
            cdsTmp.setValue("Contact_", contact.trim());
            cdsTmp.setValue("Mobile_", mobile.trim());
            cdsTmp.setValue("Email_", email);
            cdsTmp.post();
        }
    }

    /**
     * Backslashes are doubled first and quotes second, e.g. a\'b becomes a\\''b; null is returned
     * unchanged.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
