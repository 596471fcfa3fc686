// Stand-in for the platform's complaint service: lists complaint documents (t_customer_complaint_h) by date, status, customer and plan.
package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrTranKS extends CustomService {

    /** Rows tb_no_, tb_date_, part_code_ (with its Desc_, Spec_), cus_code_, cus_name_, src_no_. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select h.tb_no_,h.tb_date_,h.part_code_,pi.Desc_,pi.Spec_,h.cus_code_,c.ShortName_ as cus_name_,h.src_no_");
        query.add("from t_customer_complaint_h h");
        query.add("left join PartInfo pi on pi.CorpNo_=h.corp_no_ and pi.Code_=h.part_code_");
        query.add("left join cusinfo c on c.CorpNo_=h.corp_no_ and c.Code_=h.cus_code_");
        SqlWhere where = query.addWhere().eq("h.corp_no_", getCorpNo());
        if (headIn.hasValue("start_date_"))
            where.between("h.tb_date_", headIn.getFastDate("start_date_"), headIn.getFastDate("end_date_"));
        if (headIn.hasValue("status_"))
            where.eq("h.status_", headIn.getInt("status_"));
        if (headIn.hasValue("cus_code_"))
            where.eq("h.cus_code_", headIn.getString("cus_code_"));
        if (headIn.getValue("plan_") instanceof Enum<?> plan)
            where.eq("h.plan_", plan.ordinal());
        else if (headIn.hasValue("plan_"))
            where.eq("h.plan_", headIn.getInt("plan_"));
        if (headIn.hasValue("search_text_")) {
            where.AND().like("h.tb_no_", headIn.getString("search_text_")).or()
                    .like("h.part_code_", headIn.getString("search_text_")).or()
                    .like("c.ShortName_", headIn.getString("search_text_")).AND();
        }
        where.build();
        query.add("order by h.tb_date_,h.tb_no_");
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }
}
