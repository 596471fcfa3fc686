// Stand-in for the platform's corp agent: a corp's logo (ourinfo.Logo_), else the common no-logo image.
package site.diteng.common.admin.other;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.my.forms.ui.config.ImageConfig;

@Component
public class OurInfoAgent {

    public String getCorpLogo(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Logo_ from %s", "ourinfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.open();
        if (query.eof() || query.getString("Logo_").isEmpty())
            return SpringBean.get(ImageConfig.class).newDefaultCorpNoLogo();
        return query.getString("Logo_");
    }
}
