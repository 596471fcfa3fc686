// Stand-in for the fishing app's message push: keeps a shop's message to its app users (t_diaoyou_message).
package site.diteng.diaoyou;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class ApiUserMessagePush extends CustomService {

    /** Pushes title_ and message_ about activity activityId_ to the app users of shop shop_no_. */
    public boolean activity() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_diaoyou_message");
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("shop_no_", headIn.getString("shop_no_"));
        query.setValue("title_", headIn.getString("title_"));
        query.setValue("message_", headIn.getString("message_"));
        query.setValue("activity_id_", headIn.getString("activityId_"));
        query.setValue("create_time_", new Datetime());
        query.post();
        return true;
    }
}
