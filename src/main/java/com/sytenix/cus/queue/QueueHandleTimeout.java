/*
 * Handles queued complaint-timeout messages by sending a notice with a link to the complaint sheet
 * to the sheet's creator. When the sheet's status is 2 and the company has workflow switched on
 * for complaint sheets, each workflow user for that sheet type is notified as well. Any failure is
 * logged, and execute still returns true.
 */
package com.sytenix.cus.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.cus.queue.data.HandleTimeoutData;

import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.my.utils.sender.MVNoticeSender;

@Component
@Description("客诉登记表超时处理通知")
@LastModified(main = "王五", name = "王五", date = "2024-02-26")
public class QueueHandleTimeout extends AbstractObjectQueue<HandleTimeoutData> {
    private Logger log = LoggerFactory.getLogger(QueueHandleTimeout.class);

    @Override
    public Class<HandleTimeoutData> getClazz() {
        return HandleTimeoutData.class;
    }

    @Override
    public boolean execute(IHandle handle, HandleTimeoutData data, MessageProps props) {
        CustomerComplaintHEntity entity = data.getEntity();
        // Both %s slots take the sheet number, once as the link's tbNo parameter and once as the
        // visible link text.
        String content = Lang.as("您有一个客诉登记单超时处理：") + "<a href='FrmTranKS.modify?tbNo=%s'>%s</a>";
        var msg = Lang.as("客诉单超时处理通知");
        try {
            new MVNoticeSender(entity.getCreate_user_(),
                    msg,
                    String.format(content,
                            entity.getTb_no_(),
                            entity.getTb_no_())
            ).send(handle);

            // 启用工作流时，同时通知流程用户
            if (entity.getStatus_() == 2 && isWorkFlowEnabled(handle, entity.getCorp_no_())) {
                // A creator who is also a workflow user receives two notices, one from each send.
                var users = getWorkFlowUsers(handle, entity.getCorp_no_());
                for (var user : users) {
                    new MVNoticeSender(user,
                            msg,
                            String.format(content,
                                    entity.getTb_no_(),
                                    entity.getTb_no_())
                    ).send(handle);
                }
            }
        } catch (Exception e) {
            // An exception here stops the remaining sends, so the users after the failed one are
            // not notified. The method still returns true.
            log.error(e.getMessage(), e);
        }
        return true;
    }

    public boolean isWorkFlowEnabled(IHandle handle, String corpNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select WorkFlowEnabled_ from %s", "TBOptions");
        ds.addWhere()
            .eq("CorpNo_", corpNo)
            .eq("TB_", TBType.KS.name())
        .build();
        ds.open();
        // A company with no TBOptions row for complaint sheets counts as workflow disabled.
        return !ds.eof() && ds.getBoolean("WorkFlowEnabled_");
    }

    public Set<String> getWorkFlowUsers(IHandle handle, String corpNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "wf_flowusers");
        ds.addWhere()
            .eq("CorpNo_", corpNo)
            .eq("TB_", TBType.KS.name())
        .build();
        ds.open();
        if (ds.eof()) {
            return Set.of();
        }
        // Collecting into a Set means a user code listed more than once is notified only once.
        return ds.records().stream().map(item -> item.getString("Code_")).collect(Collectors.toSet());
    }
}
