// Stand-in for the platform's upstream supplier info: the supplier's corp, and this corp's customer code, discount and price level in the supplier's book.
package site.diteng.common.crm.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.scm.other.SupNotFindException;

public class MySupCorpInfo {
    private final IHandle handle;
    private String supCorpNo = "";
    private String cusCode = "";
    private double discount = 1;
    private int outUPLevel = CusInfoEntity.OutUPLevelEnum.零售价.ordinal();

    public MySupCorpInfo(IHandle handle) {
        this.handle = handle;
    }

    /** The corp (supinfo.VineCorp_) of the supplier supCode of corpNo. */
    public static String getSupCorpNo(IHandle handle, String corpNo, String supCode) throws SupNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", supCode).build();
        query.open();
        if (query.eof())
            throw new SupNotFindException(supCode);
        return query.getString("VineCorp_");
    }

    public void open(String supCode) throws SupNotFindException {
        open(supCode, -1);
    }

    /** Reads this corp's customer record in the supplier's book, preferring the one of sales mode cusType. */
    public void open(String supCode, int cusType) throws SupNotFindException {
        supCorpNo = getSupCorpNo(handle, handle.getCorpNo(), supCode);
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Discount_,OutUPLevel_,SalesMode_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", supCorpNo).eq("VineCorp_", handle.getCorpNo()).eq("Disable_", false).build();
        query.open();
        if (query.eof())
            return;
        while (query.fetch()) {
            if (query.getInt("SalesMode_") == cusType)
                break;
        }
        if (query.eof())
            query.first();
        cusCode = query.getString("Code_");
        discount = query.current().hasValue("Discount_") ? query.getDouble("Discount_") : 1;
        outUPLevel = query.getInt("OutUPLevel_");
    }

    public String getSupCorpNo() {
        return supCorpNo;
    }

    public String getCusCode() {
        return cusCode;
    }

    public double getDiscount() {
        return discount;
    }

    public int getOutUPLevel() {
        return outUPLevel;
    }
}
