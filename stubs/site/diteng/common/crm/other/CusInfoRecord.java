// Stand-in for the platform's customer record: one customer row as read by a page, with its category shown by name.
package site.diteng.common.crm.other;

import cn.cerc.db.core.DataRow;

public class CusInfoRecord {
    private String objType;

    public CusInfoRecord init(DataRow row) {
        this.objType = row.getString("ObjType_");
        return this;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }
}
