// Stand-in for the trade module's sign-off service: answers a document's waiting sign-off step and lists its steps (wf_flow).
package site.diteng.trade;

import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.sign.CrmServices;

@Component
public class SvrMyWorkFlow implements IService {
    /** Per document type: the call that makes an agreed document effective, and the one that takes it back to draft. */
    private static final Map<String, ServiceSign[]> FINISH = Map.of("CA",
            new ServiceSign[] { CrmServices.SvrCreditLimitApply.updateStatus, CrmServices.SvrCreditLimitApply.updateFlowH_B });

    /** Head IsAgree_, CheckRemark_, TB_; row TBNo_, It_: answers the step, then the document goes on or back. */
    public DataSet check(IHandle handle, DataSet dataIn) throws Exception {
        DataRow head = dataIn.head();
        DataRow row = dataIn.records().isEmpty() ? new DataRow() : dataIn.records().get(0);
        String tbNo = row.getString("TBNo_");
        MysqlQuery signers = new MysqlQuery(handle);
        signers.add("select Code_ from %s", "wf_flowusers");
        signers.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", head.getString("TB_")).build();
        signers.openReadonly();
        DataValidateException.stopRun(Lang.as("您不是此单据的签核人员！"),
                !signers.eof() && !signers.locate("Code_", handle.getUserCode()));
        MysqlQuery flow = new MysqlQuery(handle);
        flow.add("select * from %s", "wf_flow");
        flow.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", row.getInt("It_"))
                .eq("Status_", 0).build();
        DataValidateException.stopRun(Lang.as("找不到待签核的记录：") + tbNo, flow.open().eof());
        boolean agree = head.getBoolean("IsAgree_");
        flow.edit();
        flow.setValue("Status_", agree ? 1 : 2);
        flow.setValue("CheckUser_", handle.getUserCode());
        flow.setValue("CheckRemark_", head.getString("CheckRemark_"));
        flow.setValue("CheckTime_", new Datetime());
        flow.post();
        ServiceSign[] finish = FINISH.get(head.getString("TB_"));
        if (finish != null)
            (agree ? finish[0].callLocal(handle, DataRow.of("TBNo_", tbNo, "Status_", 1))
                    : finish[1].callLocal(handle, DataRow.of("TBNo_", tbNo))).isOkElseThrow();
        return new DataSet().setState(DataSet.STATE_OK).setMessage(agree ? Lang.as("签核通过！") : Lang.as("已拒签！"));
    }

    /** Head Subject_, Remark_ and Remark (the answers, one line each); an empty head when it never went to sign-off. */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery flow = new MysqlQuery(handle);
        flow.add("select * from %s", "wf_flow");
        flow.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", headIn.getString("TBNo_")).build();
        flow.add("order by It_");
        flow.openReadonly();
        DataSet dataOut = new DataSet().setState(DataSet.STATE_OK);
        if (flow.eof())
            return dataOut;
        UserList users = SpringBean.get(UserList.class);
        StringBuilder record = new StringBuilder();
        String[] answers = { Lang.as("待签核"), Lang.as("同意"), Lang.as("拒签") };
        for (DataRow row : flow.records())
            record.append(String.format("<p>%s %s %s %s</p>", row.getString("CheckTime_"),
                    users.getName(row.getString("CheckUser_")), answers[row.getInt("Status_")],
                    row.getString("CheckRemark_")));
        DataRow last = flow.records().get(flow.size() - 1);
        dataOut.head().setValue("Subject_", last.getString("Subject_"));
        dataOut.head().setValue("Remark_", last.getString("Remark_"));
        dataOut.head().setValue("Remark", record.toString());
        return dataOut;
    }
}
