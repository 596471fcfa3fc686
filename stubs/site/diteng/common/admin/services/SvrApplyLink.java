// Stand-in for the platform's link applications: createApply files a pending link card (SCMNetAccredit, with its two passwords) from this corp to a customer's corp.
package site.diteng.common.admin.services;

import java.util.concurrent.ThreadLocalRandom;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.link.entity.LinkCardEntity.LinkCardType;

@Component
public class SvrApplyLink {

    public DataSet createApply(IHandle handle, DataRow headIn) {
        String corpNo = headIn.getString("CorpNo_");
        String cusCode = headIn.getString("CusCode_");
        DataSet result = new DataSet();
        if (corpNo.isEmpty() || cusCode.isEmpty())
            return result.setMessage(Lang.as("企业编号与客户代码不允许为空！"));
        if (corpNo.equals(handle.getCorpNo()))
            return result.setMessage(Lang.as("不允许与本帐套互联！"));
        MysqlQuery corp = new MysqlQuery(handle);
        corp.add("select CorpNo_ from %s", "ourinfo");
        corp.addWhere().eq("CorpNo_", corpNo).build();
        corp.open();
        if (corp.eof())
            return result.setMessage(String.format(Lang.as("帐套 %s 不存在"), corpNo));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "SCMNetAccredit");
        query.addWhere().eq("SupCode_", handle.getCorpNo()).eq("CusCode_", corpNo).build();
        query.open();
        if (!query.eof())
            return result.setMessage(String.format(Lang.as("与帐套 %s 已存在互联卡 %s"), corpNo, query.getString("CardNo_")));
        query.append();
        query.setValue("CardNo_", newCardNo(handle));
        query.setValue("SupCode_", handle.getCorpNo());
        query.setValue("CusCode_", corpNo);
        query.setValue("DownCusCode_", cusCode);
        query.setValue("UpSupCode_", "");
        query.setValue("Type_", LinkCardType.蓝卡.ordinal());
        query.setValue("Final_", false);
        query.setValue("CusUPLevel_", 0);
        query.setValue("CusPassword_", String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000)));
        query.setValue("SupPassword_", String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000)));
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
        result.head().setValue("CardNo_", query.getString("CardNo_"));
        return result.setState(DataSet.STATE_OK);
    }

    private String newCardNo(IHandle handle) {
        while (true) {
            String cardNo = String.valueOf(ThreadLocalRandom.current().nextLong(1000000000L, 10000000000L));
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select CardNo_ from %s", "SCMNetAccredit");
            query.addWhere().eq("CardNo_", cardNo).build();
            query.open();
            if (query.eof())
                return cardNo;
        }
    }
}
