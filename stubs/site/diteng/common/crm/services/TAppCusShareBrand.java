// Stand-in for the platform's brand-sharing service: the corp a customer is linked to, and the brands (SCMSupBrand) a link card's supplier grants its customer corp (CusShareBrand), a corp's favourite parts of a supplier (collect); the classes a supplier shows downstream.
package site.diteng.common.crm.services;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.crm.other.CusNotFindException;

@Component
@Scope("prototype")
public class TAppCusShareBrand extends CustomService {

    /** The customer's own corp (cusinfo.VineCorp_), "" when it has none. */
    public static String GetCusVineCorp(IHandle handle, String cusCode) throws CusNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", cusCode).build();
        query.open();
        if (query.eof())
            throw new CusNotFindException(cusCode);
        return query.getString("VineCorp_");
    }

    /** The supplier's brands (not disabled), each with Accredit_ true when granted to the card's customer corp. */
    public boolean getAccredit() throws DataValidateException {
        DataRow card = findCard(dataIn().head().getString("LinkCard_"));
        MysqlQuery granted = new MysqlQuery(this);
        granted.add("select Brand_ from %s", "CusShareBrand");
        granted.addWhere().eq("CorpNo_", card.getString("SupCode_")).eq("CusCode_", card.getString("CusCode_")).build();
        Set<String> brands = granted.openReadonly().records().stream().map(row -> row.getString("Brand_"))
                .collect(Collectors.toSet());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Brand_ from %s", "SCMSupBrand");
        query.addWhere().eq("CorpNo_", card.getString("SupCode_")).eq("Disable_", false).build();
        query.add("order by It_,Brand_");
        query.openReadonly();
        while (query.fetch())
            dataOut().append().setValue("Brand_", query.getString("Brand_")).setValue("Accredit_",
                    brands.contains(query.getString("Brand_")));
        return true;
    }

    /** Grants (Accredit_ true) or withdraws a brand of the card's supplier to its customer corp. */
    public boolean setAccredit() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataRow card = findCard(headIn.getString("CardNo_"));
        String brand = headIn.getString("Brand_");
        MysqlQuery exists = new MysqlQuery(this);
        exists.add("select Brand_ from %s", "SCMSupBrand");
        exists.addWhere().eq("CorpNo_", card.getString("SupCode_")).eq("Brand_", brand).build();
        DataValidateException.stopRun(String.format(Lang.as("品牌 %s 不存在"), brand), exists.open().eof());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "CusShareBrand");
        query.addWhere().eq("CorpNo_", card.getString("SupCode_")).eq("CusCode_", card.getString("CusCode_"))
                .eq("Brand_", brand).build();
        query.open();
        if (!headIn.getBoolean("Accredit_")) {
            while (!query.eof())
                query.delete();
        } else if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", card.getString("SupCode_"));
            query.setValue("CusCode_", card.getString("CusCode_"));
            query.setValue("Brand_", brand);
            query.setValue("Remark_", headIn.getString("Remark_"));
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.post();
        }
        return true;
    }

    /** This corp's first-level part classes: those shown downstream (SupShareClass) in their order with Authorize_, then the others. */
    public boolean getClassAccredit() {
        MysqlQuery shared = new MysqlQuery(this);
        shared.add("select Class1_ from %s", "SupShareClass");
        shared.addWhere().eq("CorpNo_", getCorpNo()).build();
        shared.add("order by It_");
        shared.openReadonly().forEach(row -> dataOut().append().setValue("Class1_", row.getString("Class1_"))
                .setValue("Authorize_", true));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct Class1_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).neq("Class1_", "").build();
        query.add("order by Class1_");
        for (DataRow row : query.openReadonly().records()) {
            if (!dataOut().locate("Class1_", row.getString("Class1_")))
                dataOut().append().setValue("Class1_", row.getString("Class1_")).setValue("Authorize_", false);
        }
        return true;
    }

    /** Shows (Accredit_ true, placed last) or hides the class Class1_ to downstream corps. */
    public boolean setClassAccredit() throws DataValidateException {
        String class1 = dataIn().head().getString("Class1_");
        DataValidateException.stopRun(Lang.as("授权大类不允许为空！"), class1.isEmpty());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "SupShareClass");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.open();
        int last = query.records().stream().mapToInt(row -> row.getInt("It_")).max().orElse(0);
        boolean found = query.locate("Class1_", class1);
        if (!dataIn().head().getBoolean("Accredit_")) {
            if (found)
                query.delete();
        } else if (!found) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("Class1_", class1);
            query.setValue("It_", last + 1);
            query.post();
        }
        return true;
    }

    /** Swaps the places of the shown classes SrcClass and TarClass (a class not shown keeps them as they are). */
    public boolean moveClass() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "SupShareClass");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        query.open();
        if (!query.locate("Class1_", dataIn().head().getString("TarClass")))
            return true;
        DataRow target = query.current();
        if (!query.locate("Class1_", dataIn().head().getString("SrcClass")))
            return true;
        int it = query.getInt("It_");
        query.edit();
        query.setValue("It_", target.getInt("It_"));
        query.post();
        query.locate("Class1_", target.getString("Class1_"));
        query.edit();
        query.setValue("It_", it);
        query.post();
        return true;
    }

    /** The link card (SCMNetAccredit) whose supplier or customer is this corp. */
    private DataRow findCard(String cardNo) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("互联卡号不允许为空！"), cardNo.isEmpty());
        MysqlQuery query = new MysqlQuery(this);
        query.add("select SupCode_,CusCode_ from %s", "SCMNetAccredit");
        query.addWhere().eq("CardNo_", cardNo).build();
        query.open();
        DataValidateException.stopRun(String.format(Lang.as("互联卡号 %s 不存在"), cardNo), query.eof()
                || !getCorpNo().equals(query.getString("SupCode_")) && !getCorpNo().equals(query.getString("CusCode_")));
        return query.current();
    }

    /** The parts of supplier SupCorpNo_ this corp keeps as favourites (collect, IsCollect_ 1): rows PartCode_. */
    public boolean getCollectPartList() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select PartCode_ from %s", "collect");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("SupCorpNo_", dataIn().head().getString("SupCorpNo_"))
                .eq("IsCollect_", 1).build();
        dataOut().appendDataSet(query.openReadonly());
        return true;
    }

    /** The first-level classes this corp shows its downstream corps (SupShareClass), in their order: rows Class1_. */
    public boolean getSupShareClass() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Class1_ from %s", "SupShareClass");
        query.addWhere().eq("CorpNo_", getCorpNo()).build();
        dataOut().appendDataSet(query.add("order by It_").openReadonly());
        return true;
    }

    /** The second-level classes of this corp's parts in use of head Class1_ and of the rows' brands (Brand_): rows Class2_. */
    public boolean getClass2List() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct Class2_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Class1_", dataIn().head().getString("Class1_")).lt("Used_", 2)
                .in("Brand_", dataIn().records().stream().map(row -> row.getString("Brand_")).toList()).build();
        dataOut().appendDataSet(query.add("order by Class2_").openReadonly());
        return true;
    }

    /** Answers ok when this corp keeps the part PartCode_ of the supplier corp SupCorpNo_ as a favourite. */
    public boolean collectDownload() {
        return collect().locate("IsCollect_", 1) || fail(Lang.as("该商品未收藏"));
    }

    @DataValidate(value = "PartCode_", name = "商品编号")
    public boolean addCollect() {
        return markCollect(1);
    }

    @DataValidate(value = "PartCode_", name = "商品编号")
    public boolean cancelCollect() {
        return markCollect(0);
    }

    private boolean markCollect(int isCollect) {
        MysqlQuery query = collect();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("SupCorpNo_", dataIn().head().getString("SupCorpNo_"));
            query.setValue("PartCode_", dataIn().head().getString("PartCode_"));
        } else
            query.edit();
        query.setValue("IsCollect_", isCollect);
        query.post();
        return true;
    }

    private MysqlQuery collect() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "collect");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("SupCorpNo_", dataIn().head().getString("SupCorpNo_"))
                .eq("PartCode_", dataIn().head().getString("PartCode_")).build();
        return query.open();
    }
}
