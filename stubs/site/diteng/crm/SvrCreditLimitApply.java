// Stand-in for the CRM module's credit limit applications (TB CA): drafts, lines, status; made effective they set dated credit limits.
package site.diteng.crm;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.my.queue.data.MessageQueue;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CrmServices;

@Component
public class SvrCreditLimitApply implements IService {

    /** Heads by SearchText_, tbNo, CusCode_, dateFrom..dateTo, SalesCode_, Status_ (-2 = all but void). */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.*,c.ShortName_ as CusName_ from %s h", "CreditApplyH");
        query.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        SqlWhere where = query.addWhere().eq("h.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("tbNo"))
            where.like("h.TBNo_", headIn.getString("tbNo").trim());
        if (headIn.hasValue("CusCode_"))
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("SalesCode_"))
            where.eq("h.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("dateFrom"))
            where.between("h.TBDate_", headIn.getFastDate("dateFrom").getDate(), headIn.getFastDate("dateTo").getDate());
        if ("-2".equals(headIn.getString("Status_")))
            where.gt("h.Status_", -1);
        else if (headIn.hasValue("Status_"))
            where.eq("h.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            where.AND().like("h.TBNo_", text).or().like("c.ShortName_", text).or().like("h.Remark_", text).AND();
        }
        where.build();
        query.add("order by h.TBNo_ desc");
        query.openReadonly();
        DataSet dataOut = new DataSet().setState(DataSet.STATE_OK);
        UserList users = SpringBean.get(UserList.class);
        for (DataRow row : query.records()) {
            DataRow item = dataOut.append().current();
            item.copyValues(row);
            item.setValue("SalesName_", users.getName(row.getString("SalesCode_")));
            item.setValue("CheckRecord", row.getInt("Status_") == 2 ? Lang.as("签核中") : "");
        }
        return dataOut;
    }

    /** Head only (CusCode_): a new draft of the customer, head TBNo_ out. Head TBNo_ and lines: saves the draft, lines numbered 1..n. */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow head = dataIn.head();
        if (!head.hasValue("TBNo_"))
            return append(handle, head.getString("CusCode_"));
        MysqlQuery h = openHead(handle, head.getString("TBNo_"));
        DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以修改！"), h.getInt("Status_") != 0);
        MysqlQuery b = openBody(handle, h.getString("TBNo_"));
        while (!b.eof())
            b.delete();
        double amount = 0;
        for (DataRow row : dataIn.records()) {
            b.append();
            b.setValue("CorpNo_", handle.getCorpNo());
            b.setValue("TBNo_", h.getString("TBNo_"));
            b.setValue("It_", b.size());
            b.setValue("StartDate_", row.getFastDate("StartDate_").getDate());
            b.setValue("EndDate_", row.getFastDate("EndDate_").getDate());
            b.setValue("Amount_", row.getDouble("Amount_"));
            b.setValue("Remark_", row.getString("Remark_"));
            b.post();
            amount += row.getDouble("Amount_");
        }
        h.edit();
        if (head.hasValue("TBDate_"))
            h.setValue("TBDate_", head.getFastDate("TBDate_").getDate());
        if (head.exists("Remark_"))
            h.setValue("Remark_", head.getString("Remark_"));
        h.setValue("Amount_", amount);
        stamp(handle, h);
        h.post();
        return new DataSet().setState(DataSet.STATE_OK);
    }

    private DataSet append(IHandle handle, String cusCode) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), cusCode.isEmpty());
        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select Code_,SalesCode_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        DataValidateException.stopRun(Lang.as("客户不存在：") + cusCode, cus.openReadonly().eof());
        MysqlQuery h = new MysqlQuery(handle);
        h.add("select * from %s where 1=2", "CreditApplyH");
        h.open();
        h.append();
        h.setValue("CorpNo_", handle.getCorpNo());
        h.setValue("TBNo_", BuildTBNo.CreateOfTB(handle, TBType.CA));
        h.setValue("TBDate_", new FastDate().getDate());
        h.setValue("CusCode_", cusCode);
        h.setValue("SalesCode_", cus.getString("SalesCode_"));
        h.setValue("Status_", 0);
        h.setValue("AppUser_", handle.getUserCode());
        h.setValue("AppDate_", new Datetime());
        stamp(handle, h);
        h.post();
        DataSet dataOut = new DataSet().setState(DataSet.STATE_OK);
        dataOut.head().setValue("TBNo_", h.getString("TBNo_"));
        return dataOut;
    }

    /** Head with CusName_, SalesName_, UpdateName_, AppName_; the lines by It_. */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery h = openHead(handle, headIn.getString("TBNo_"));
        UserList users = SpringBean.get(UserList.class);
        DataSet dataOut = new DataSet().setState(DataSet.STATE_OK);
        DataRow head = dataOut.head();
        head.copyValues(h.current());
        MysqlQuery cus = new MysqlQuery(handle);
        cus.add("select ShortName_ from %s", "cusinfo");
        cus.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", h.getString("CusCode_")).build();
        head.setValue("CusName_", cus.openReadonly().eof() ? h.getString("CusCode_") : cus.getString("ShortName_"));
        head.setValue("SalesName_", users.getName(h.getString("SalesCode_")));
        head.setValue("UpdateName_", users.getName(h.getString("UpdateUser_")));
        head.setValue("AppName_", users.getName(h.getString("AppUser_")));
        MysqlQuery b = openBody(handle, h.getString("TBNo_"));
        for (DataRow row : b.records())
            dataOut.append().current().copyValues(row);
        return dataOut;
    }

    /**
     * Status_ 1 makes a draft effective, or sends it for sign-off when the type's workflow is on (head WorkFlow_ out);
     * -1 voids a draft; 0 reverts a voided or effective one (effective credit limits of its lines are revoked).
     */
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws Exception {
        int status = headIn.getInt("Status_");
        MysqlQuery h = openHead(handle, headIn.getString("TBNo_"));
        int old = h.getInt("Status_");
        DataSet dataOut = new DataSet().setState(DataSet.STATE_OK);
        if (status == 1) {
            DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以生效！"), old != 0 && old != 2);
            boolean workflow = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                    DataRow.of("tb", TBType.CA.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workflow && !(old == 2 && flowAgreed(handle, h.getString("TBNo_")))) {
                DataValidateException.stopRun(Lang.as("单据正在签核中！"), old == 2);
                sendFlow(handle, h);
                dataOut.head().setValue("WorkFlow_", h.getString("TBNo_"));
                status = 2;
            } else
                setCredits(handle, h, true);
        } else if (status == -1)
            DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以作废！"), old != 0);
        else if (status == 0) {
            DataValidateException.stopRun(Lang.as("只有生效或作废的单据才可以撤销！"), old != 1 && old != -1);
            if (old == 1)
                setCredits(handle, h, false);
        } else
            DataValidateException.stopRun(Lang.as("错误的单据状态：") + status, true);
        h.edit();
        h.setValue("Status_", status);
        stamp(handle, h);
        h.post();
        return dataOut;
    }

    /** Takes a document in sign-off back to draft; its steps not yet answered are dropped. */
    public DataSet updateFlowH_B(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery h = openHead(handle, headIn.getString("TBNo_"));
        DataValidateException.stopRun(Lang.as("单据不在签核中！"), h.getInt("Status_") != 2);
        MysqlQuery flow = new MysqlQuery(handle);
        flow.add("select * from %s", "wf_flow");
        flow.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", h.getString("TBNo_")).eq("Status_", 0).build();
        flow.open();
        while (!flow.eof())
            flow.delete();
        h.edit();
        h.setValue("Status_", 0);
        stamp(handle, h);
        h.post();
        return new DataSet().setState(DataSet.STATE_OK);
    }

    /** Deletes the line It_ of a draft; the lines after it move up one number. */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataValidateException {
        MysqlQuery h = openHead(handle, headIn.getString("TBNo_"));
        DataValidateException.stopRun(Lang.as("只有草稿状态的单据才可以修改！"), h.getInt("Status_") != 0);
        MysqlQuery b = openBody(handle, h.getString("TBNo_"));
        DataValidateException.stopRun(Lang.as("找不到序号为 %s 的记录").formatted(headIn.getString("It_")),
                !b.locate("It_", headIn.getInt("It_")));
        b.delete();
        double amount = 0;
        for (b.first(); b.fetch();) {
            amount += b.getDouble("Amount_");
            b.edit();
            b.setValue("It_", b.recNo());
            b.post();
        }
        h.edit();
        h.setValue("Amount_", amount);
        stamp(handle, h);
        h.post();
        return new DataSet().setState(DataSet.STATE_OK);
    }

    /** Each line becomes an effective 增减 credit limit of the customer (on), or its credit limit is revoked (off). */
    private void setCredits(IHandle handle, MysqlQuery h, boolean on) throws Exception {
        MysqlQuery b = openBody(handle, h.getString("TBNo_"));
        while (b.fetch()) {
            if (on) {
                DataRow headOut = CrmServices.SvrCusCreditLimit.append.callLocal(handle, DataRow.of("CusCode_",
                        h.getString("CusCode_"), "Type_", 0, "EffectDate_", b.getFastDate("StartDate_").getDate(),
                        "EndDate_", b.getFastDate("EndDate_").getDate(), "AllowAmount_", b.getDouble("Amount_"),
                        "Remark_", h.getString("TBNo_") + " " + b.getString("Remark_"))).getHeadOutElseThrow();
                b.edit();
                b.setValue("CreditUID_", headOut.getString("UID_"));
                b.post();
            }
            if (on || !b.getString("CreditUID_").isEmpty())
                CrmServices.SvrCusCreditLimit.updateFinal.callLocal(handle, DataRow.of("UID_", b.getString("CreditUID_"),
                        "Final_", on, "EffectDate_", b.getFastDate("StartDate_"))).isOkElseThrow();
        }
    }

    /** A sign-off step for the document; its signers (wf_flowusers of CA) get a message linking to it. */
    private void sendFlow(IHandle handle, MysqlQuery h) {
        String tbNo = h.getString("TBNo_");
        MysqlQuery flow = new MysqlQuery(handle);
        flow.add("select * from %s", "wf_flow");
        flow.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        flow.open();
        int it = flow.records().stream().mapToInt(row -> row.getInt("It_")).max().orElse(0) + 1;
        String subject = String.format(Lang.as("信用额度申请单 %s 待签核"), tbNo);
        flow.append();
        flow.setValue("CorpNo_", handle.getCorpNo());
        flow.setValue("TB_", TBType.CA.name());
        flow.setValue("TBNo_", tbNo);
        flow.setValue("It_", it);
        flow.setValue("Subject_", subject);
        flow.setValue("Remark_", h.getString("Remark_"));
        flow.setValue("Status_", 0);
        flow.setValue("AppUser_", handle.getUserCode());
        flow.setValue("AppDate_", new Datetime());
        flow.post();
        MysqlQuery users = new MysqlQuery(handle);
        users.add("select Code_ from %s", "wf_flowusers");
        users.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", TBType.CA.name()).build();
        for (DataRow user : users.openReadonly().records()) {
            MessageQueue message = new MessageQueue(user.getString("Code_"));
            message.setSubject(subject);
            message.append("<a href=\"TFrmCusCreditLimit.creditApplyModify?tbNo=%s&flowIt=%s\">%s</a>", tbNo, it, tbNo);
            message.send(handle);
        }
    }

    private static boolean flowAgreed(IHandle handle, String tbNo) {
        MysqlQuery flow = new MysqlQuery(handle);
        flow.add("select Status_ from %s", "wf_flow");
        flow.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        flow.add("order by It_ desc");
        flow.setMaximum(1);
        return !flow.openReadonly().eof() && flow.getInt("Status_") == 1;
    }

    private static MysqlQuery openHead(IHandle handle, String tbNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("申请单号不允许为空！"), tbNo.isEmpty());
        MysqlQuery h = new MysqlQuery(handle);
        h.add("select * from %s", "CreditApplyH");
        h.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        DataValidateException.stopRun(Lang.as("找不到申请单：") + tbNo, h.open().eof());
        return h;
    }

    private static MysqlQuery openBody(IHandle handle, String tbNo) {
        MysqlQuery b = new MysqlQuery(handle);
        b.add("select * from %s", "CreditApplyB");
        b.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        b.add("order by It_");
        return b.open();
    }

    private static void stamp(IHandle handle, MysqlQuery h) {
        h.setValue("UpdateUser_", handle.getUserCode());
        h.setValue("UpdateDate_", new Datetime());
    }
}
