// Stand-in for the office module's news (journalism): the corp's news in use (Status_ 0, 1), all, a page of six, or one by its title.
package site.diteng.oa;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppJournalism extends CustomService {
    private static final int PAGE_SIZE = 6;

    /** Rows Title_, NewsUrl_ (picture), LinkUrl_ (an outside page instead of the text). */
    public boolean searchAllNews() {
        dataOut().appendDataSet(news().openReadonly());
        return true;
    }

    /** Page PageNow (from 1) of six news, head count and pageCount. */
    public boolean searchMore() {
        MysqlQuery query = news().openReadonly();
        int count = query.size();
        int page = Math.max(dataIn().head().getInt("PageNow"), 1);
        dataOut().head().setValue("count", count).setValue("pageCount", (count + PAGE_SIZE - 1) / PAGE_SIZE);
        query.records().stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE)
                .forEach(row -> dataOut().append().current().copyValues(row));
        return true;
    }

    /** Head Title_, UpdateDate_, Value_ (the text) of the latest news titled Title_. */
    public boolean details() {
        String title = dataIn().head().getString("Title_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Title_,UpdateDate_,Value_ from %s", "journalism");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("Title_", title).in("Status_", "0,1").build();
        if (query.add("order by UpdateDate_ desc").openReadonly().eof())
            return fail(String.format(Lang.as("新闻 %s 不存在！"), title));
        dataOut().head().copyValues(query.current());
        return true;
    }

    private MysqlQuery news() {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Title_,NewsUrl_,LinkUrl_ from %s", "journalism");
        query.addWhere().eq("CorpNo_", getCorpNo()).in("Status_", "0,1").build();
        return query.add("order by Status_,UpdateDate_ desc");
    }
}
