// Stand-in for the supply chain module's supplier service: creates this corp's supplier records (supinfo) for its upstream corps, reads one, re-categorises suppliers.
package site.diteng.scm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

@Component
@Scope("prototype")
public class TAppSupInfo extends CustomService {

    /** Per row's upstream corp SupCode_: a supplier named after it (VineCorp_), set as UpSupCode_ on its link cards to this corp. */
    public boolean AppendSupInfoByCusVineCorp() throws DataValidateException {
        for (DataRow item : dataIn().records()) {
            String corpNo = item.getString("SupCode_");
            MysqlQuery corp = new MysqlQuery(this);
            corp.add("select ShortName_,Name_ from %s", "ourinfo");
            corp.addWhere().eq("CorpNo_", corpNo).build();
            DataValidateException.stopRun(String.format(Lang.as("帐套 %s 不存在"), corpNo), corp.openReadonly().eof());
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", "supinfo");
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("VineCorp_", corpNo).build();
            query.open();
            DataValidateException.stopRun(String.format(Lang.as("上游帐套 %s 已建立供应商资料 %s"), corpNo,
                    query.getString("Code_")), !query.eof());
            String code = nextCode();
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("Code_", code);
            query.setValue("ShortName_", corp.getString("ShortName_"));
            query.setValue("Name_", corp.getString("Name_"));
            query.setValue("VineCorp_", corpNo);
            query.setValue("Disable_", false);
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.post();

            MysqlQuery cards = new MysqlQuery(this);
            cards.add("select * from %s", "SCMNetAccredit");
            cards.addWhere().eq("SupCode_", corpNo).eq("CusCode_", getCorpNo()).AND().eq("UpSupCode_", "").or()
                    .isNull("UpSupCode_", true).build();
            cards.open();
            while (cards.fetch()) {
                cards.edit();
                cards.setValue("UpSupCode_", code);
                cards.post();
            }
        }
        return true;
    }

    /** This corp's supplier Code_: its supinfo row. */
    public boolean Download() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "supinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        DataValidateException.stopRun(String.format(Lang.as("供应商 %s 不存在"), code), query.openReadonly().eof());
        dataOut().appendDataSet(query);
        return true;
    }

    /** Moves every supplier of the rows (Code_) into the head's category ObjType_. */
    public boolean UpdateObjType() {
        for (DataRow item : dataIn().records()) {
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", "supinfo");
            query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", item.getString("Code_")).build();
            query.open();
            if (query.eof())
                return fail(String.format(Lang.as("找不到供应商 %s"), item.getString("Code_")));
            query.edit();
            query.setValue("ObjType_", dataIn().head().getString("ObjType_"));
            query.post();
        }
        return true;
    }

    private String nextCode() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        int max = 0;
        for (DataRow row : query.openReadonly().records()) {
            if (row.getString("Code_").matches("S\\d{5}"))
                max = Math.max(max, Integer.parseInt(row.getString("Code_").substring(1)));
        }
        return String.format("S%05d", max + 1);
    }
}
