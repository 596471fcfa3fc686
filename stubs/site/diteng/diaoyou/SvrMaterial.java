// Stand-in for the fishing app's equipment register: the app users' fishing equipment at a shop and the points awarded for it (t_diaoyou_material).
package site.diteng.diaoyou;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.sign.DiaoyouServices;

@Component
@Scope("prototype")
public class SvrMaterial extends CustomService {

    /** Rows Code_, Name_, Mobile_, number_ (pieces of equipment) of the users of shop_no_, matched on SearchText_. */
    public boolean getShopMaterials() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select m.user_code_ as Code_,u.name_ as Name_,u.mobile_ as Mobile_,count(*) as number_");
        query.add("from %s m left join %s u on u.user_code_=m.user_code_", "t_diaoyou_material", "t_diaoyou_user");
        SqlWhere where = query.addWhere().eq("m.shop_no_", headIn.getString("shop_no_"));
        if (headIn.hasValue("SearchText_"))
            where.AND().like("m.user_code_", headIn.getString("SearchText_")).or()
                    .like("u.name_", headIn.getString("SearchText_")).or()
                    .like("u.mobile_", headIn.getString("SearchText_"));
        where.build();
        query.add("group by m.user_code_,u.name_,u.mobile_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** The equipment of user_code_, of class category_ when given, self-registered only when self_, matched on SearchText_. */
    public boolean listUserMaterials() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_diaoyou_material");
        SqlWhere where = query.addWhere().eq("shop_no_", headIn.getString("shop_no_"))
                .eq("user_code_", headIn.getString("user_code_"));
        if (headIn.hasValue("category_"))
            where.eq("category_", headIn.getString("category_"));
        if (headIn.getBoolean("self_"))
            where.eq("self_", true);
        if (headIn.hasValue("SearchText_"))
            where.AND().like("part_code_", headIn.getString("SearchText_")).or()
                    .like("desc_", headIn.getString("SearchText_")).or()
                    .like("spec_", headIn.getString("SearchText_"));
        where.build();
        query.add("order by UID_ desc");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** The equipment of shop_no_ not yet audited, of class category_ when given, with its owner's Name_ and Mobile_. */
    public boolean auditList() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select m.*,u.name_ as Name_,u.mobile_ as Mobile_");
        query.add("from %s m left join %s u on u.user_code_=m.user_code_", "t_diaoyou_material", "t_diaoyou_user");
        SqlWhere where = query.addWhere().eq("m.shop_no_", headIn.getString("shop_no_")).eq("m.final_", false);
        if (headIn.hasValue("category_"))
            where.eq("m.category_", headIn.getString("category_"));
        where.build();
        query.add("order by m.UID_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    /** Head: the equipment UID_ of user_code_ at shop_no_. */
    public boolean detail() {
        MysqlQuery query = find(dataIn().head());
        if (query.eof())
            return fail(Lang.as("装备记录不存在"));
        dataOut().head().copyValues(query.current());
        return true;
    }

    /** Audits the equipment and grants its owner integral_ points for it (at most 1000; a new audit replaces the grant). */
    public boolean audit() {
        DataRow headIn = dataIn().head();
        int integral = Utils.strToIntDef(headIn.getString("integral_"), -1);
        if (integral < 0 || integral > 1000)
            return fail(Lang.as("奖励积分须为 0 到 1000 的整数"));
        MysqlQuery query = find(headIn);
        if (query.eof())
            return fail(Lang.as("装备记录不存在"));
        query.edit();
        query.setValue("integral_", integral);
        query.setValue("final_", true);
        query.post();
        return !DiaoyouServices.SvrIntegral.append.callLocal(this, DataRow.of("shop_no_", headIn.getString("shop_no_"),
                "user_code_", headIn.getString("user_code_"), "order_sn_", "material_" + query.getString("UID_"),
                "integral_", integral, "remark_", Lang.as("装备登记"))).isFail(this::fail);
    }

    private MysqlQuery find(DataRow headIn) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_diaoyou_material");
        query.addWhere().eq("shop_no_", headIn.getString("shop_no_")).eq("user_code_", headIn.getString("user_code_"))
                .eq("UID_", headIn.getString("UID_")).build();
        query.open();
        return query;
    }
}
