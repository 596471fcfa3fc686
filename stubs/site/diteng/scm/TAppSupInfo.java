// Stand-in for the supply chain module's supplier service: creates this corp's supplier records (supinfo) for its upstream corps, reads one, re-categorises suppliers; the linked suppliers and their ads for the online mall.
package site.diteng.scm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.crm.utils.CrmTools;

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

    /** The corps this corp buys from by an effective link card: rows VineCorp_, ShortName_, iconImage_, readme_, attestCategory_. */
    public boolean getSupLink() {
        MysqlQuery query = corps("SCMNetAccredit", "SupCode_");
        query.addWhere().eq("a.CusCode_", getCorpNo()).eq("a.Final_", true).build();
        dataOut().appendDataSet(query.add("order by a.SupCode_").openReadonly());
        return true;
    }

    /** The corps of this corp's suppliers in use (supinfo.VineCorp_), with the columns of getSupLink. */
    public boolean getSupMail() {
        MysqlQuery query = corps("supinfo", "VineCorp_");
        query.addWhere().eq("a.CorpNo_", getCorpNo()).eq("a.Disable_", false).build();
        dataOut().appendDataSet(query.add("order by a.Code_").openReadonly());
        return true;
    }

    /** This corp's suppliers in use that have a corp: rows Code_, VineCorp_, ShortName_. */
    public boolean getSupList() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,VineCorp_,ShortName_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", false).neq("VineCorp_", "").build();
        dataOut().appendDataSet(query.add("order by Code_").openReadonly());
        return true;
    }

    /** Head VineCorp_, ShortName_ of the supplier SupCode_ (an empty head when there is none). */
    public boolean getSupInfo() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select VineCorp_,ShortName_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", dataIn().head().getString("SupCode_")).build();
        if (!query.openReadonly().eof())
            dataOut().head().copyValues(query.current());
        return true;
    }

    /** Head SupCode_: this corp's supplier of the corp SupCorpNo_, which must supply it by an effective link card. */
    public boolean validateSup() {
        String supCorpNo = dataIn().head().getString("SupCorpNo_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("VineCorp_", supCorpNo).eq("Disable_", false).build();
        if (query.openReadonly().eof())
            return fail(String.format(Lang.as("您还没有帐套 %s 的供应商资料！"), supCorpNo));
        if (CrmTools.getLinkCard(this, supCorpNo, getCorpNo()).isEmpty())
            return fail(String.format(Lang.as("你与上游 %s 互联的互联关系未生效！"), supCorpNo));
        dataOut().head().setValue("SupCode_", query.getString("Code_"));
        return true;
    }

    /** The ad pictures (SupCorpAD) the corp SupCorpNo_ shows on pages of Source_ and SrcType_: rows FileUrl_. */
    public boolean getSupCorpNoAD() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select FileUrl_ from %s", "SupCorpAD");
        query.addWhere().eq("CorpNo_", headIn.getString("SupCorpNo_")).eq("Source_", headIn.getString("Source_"))
                .eq("SrcType_", headIn.getInt("SrcType_")).build();
        dataOut().appendDataSet(query.add("order by It_").openReadonly());
        return true;
    }

    private MysqlQuery corps(String table, String corpField) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select o.CorpNo_ as VineCorp_,o.ShortName_,o.Logo_ as iconImage_,o.Readme_ as readme_,");
        query.add("o.AttestCategory_ as attestCategory_ from %s a inner join %s o on o.CorpNo_=a.%s", table, "ourinfo",
                corpField);
        return query;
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
