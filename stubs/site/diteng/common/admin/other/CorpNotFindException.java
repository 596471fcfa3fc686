// Stand-in for the platform's missing-corp error: names the corp number that was not found.
package site.diteng.common.admin.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class CorpNotFindException extends DataException {

    public CorpNotFindException(String corpNo) {
        super(String.format(Lang.as("帐套 %s 不存在"), corpNo));
    }
}
