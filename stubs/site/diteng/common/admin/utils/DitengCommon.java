// Stand-in for the platform's common helpers: group/service-center checks, the cloud-warehouse link check, code lists and the workflow notice.
package site.diteng.common.admin.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.my.forms.ui.UICustomPage;

public class DitengCommon {

    /** The corp is the service center (head) of a group of companies. */
    public static boolean isServiceCenter(IHandle handle) {
        return new CompanyGroupInfo(handle).isGroupCorp();
    }

    /** The companies of the group headed by corpNo: corp number to short name (a map the caller may extend). */
    public static Map<String, String> getCorpMap(IHandle handle, String corpNo) {
        return CompanyGroupInfo.getChildCorps(handle, corpNo);
    }

    /** The corp has an effective link card with a cloud-warehouse corp (industry code csm). */
    public static boolean checkCsmVerify(IHandle handle) {
        String[][] sides = {{"SupCode_", "CusCode_"}, {"CusCode_", "SupCode_"}};
        for (String[] side : sides) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select count(*) as num_ from %s a join %s o on o.CorpNo_=a.%s", "SCMNetAccredit", "ourinfo",
                    side[0]);
            query.addWhere().eq("a." + side[1], handle.getCorpNo()).eq("a.Final_", 1).eq("o.IndustryCode_", "csm")
                    .build();
            query.open();
            if (query.getInt("num_") > 0)
                return true;
        }
        return false;
    }

    /** A list of codes, "[P1,P2]" or "[P1]" (or P1,P2 without brackets), as its items; other text gives an empty list. */
    public static List<String> stringAsList(String text) {
        List<String> items = new ArrayList<>();
        boolean bracketed = text != null && text.length() > 2 && text.startsWith("[") && text.endsWith("]");
        if (bracketed)
            text = text.substring(1, text.length() - 1);
        else if (text == null || !(text.contains(",") || text.contains("，")))
            return items;
        for (String item : text.split("[,，]")) {
            if (!item.trim().isEmpty())
                items.add(item.trim());
        }
        return items;
    }

    /** After a workflow signing (buffer flag work_flow_), shows the notice once instead of the document. */
    public static IPage workFlowAltert(UICustomPage page, MemoryBuffer buff) {
        if (!"true".equals(buff.getString("work_flow_")))
            return null;
        buff.setValue("work_flow_", "");
        return page.setMessage(Lang.as("签核已完成"));
    }
}
