// Stand-in for the platform's chart of accounts: the standard account codes the documents post to.
package site.diteng.common.accounting.config;

import cn.cerc.db.core.IHandle;

public class AccBaseFactory {

    public static AccBaseFactory get(IHandle handle) {
        return new AccBaseFactory();
    }

    /** 营业收入-主营业外收入 */
    public String ACC_5100_1030() {
        return "5100-1030";
    }
}
