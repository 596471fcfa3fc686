/*
 * Serves news items from the journalism table to guest callers. download returns one item matched
 * by account and UID_. loadAllType returns type options, but only for the one account compared in
 * the code. searchByPage returns one page of items, with HTML tags stripped from the content and
 * the text cut to 50 characters, plus the total count and page figures in the head. Each method
 * opens its own query through the handle and returns its DataSet with state 1, and nothing is
 * shared between calls apart from the two constants.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.Permission;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.crm.entity.JournalismEntity;

@Component
@Permission("guest")
@Scope("prototype")
public class ApiJournalism implements IService {
    // 截取字符长度
    private static final int RETURN_LENGTH = 50;

    // 分页每页默认
    private static final int PAGE_SIZE = 6;

    /**
     * 获取新闻详情
     *
     * @param handle 栈
     * @param headIn UID_:内码，CorpNo_：帐套
     * @return 新闻详情
     */
    @Description("获取新闻详情")
    @DataValidates({@DataValidate(value = "CorpNo_", name = "帐套"),
            @DataValidate(value = "UID_", name = "id")})
    public DataSet download(IHandle handle, DataRow headIn) {
        String id = headIn.getString("UID_");
        MysqlQuery query = new MysqlQuery(handle);
        // query.add fills %s with the table name; this detail query selects Remark_, which the
        // page query does not.
        query.add("select UID_,CorpNo_,Title_,Value_,Remark_,Status_,NewsUrl_,LinkUrl_,UpdateDate_ from %s",
                "journalism");
        // Both the account and the id must match, so an id that belongs to another account returns
        // no rows.
        query.addWhere()
                .eq("CorpNo_", headIn.getString("CorpNo_"))
                .eq("UID_", id)
                .build();
        query.openReadonly();
        return query.setState(1);
    }

    @Description("获取所有新闻类型")
    @DataValidate(value = "CorpNo_", name = "帐套")
    public DataSet loadAllType(IHandle handle, DataRow headIn) {
        // map stays null for every account except the one compared below, so all other accounts
        // get an empty DataSet with state 1.
        Map<String, String> map = null;
        if ("224018".equals(headIn.getString("CorpNo_"))) {
            map = JournalismEntity.JournalismType.getOptionByHeritage();
        }
        DataSet dataSet = new DataSet();
        if (map != null) {
            // Each map entry becomes one row, with the key in value_ and the label in name_, in
            // the map's own iteration order.
            map.forEach((value, name) -> {
                dataSet.append().setValue("value_", value).setValue("name_", name);
            });
        }
        return dataSet.setState(1);
    }

    /**
     * 新闻分页查询
     *
     * @param handle 栈
     * @param headIn CurrentPage_: 当前页数 PageSize_: 每页个数
     */
    @Description("新闻分页查询")
    @DataValidates({@DataValidate(value = "CorpNo_", name = "帐套"),
            @DataValidate(value = "CurrentPage_", name = "当前页")})
    public DataSet searchByPage(IHandle handle, DataRow headIn) {
        // 当前页
        int currentPage = headIn.getInt("CurrentPage_") - 1;
        // 每页数量
        int pageSize = headIn.getInt("PageSize_");
        // A PageSize_ of 0 falls back to PAGE_SIZE, so a request that sends only CurrentPage_ gets
        // 6 rows per page.
        if (pageSize == 0) {
            pageSize = PAGE_SIZE;
        }
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_,CorpNo_,Title_,Value_,Status_,NewsUrl_,LinkUrl_,AppDate_,UpdateDate_ from %s",
                "journalism");
        // Only rows with Status_ 0 or 1 are listed, and the count query below repeats this filter
        // so that the totals match the listed rows.
        SqlWhere where = query.addWhere()
                .eq("CorpNo_", headIn.getString("CorpNo_"))
                .in("Status_", "0,1");
        // A negative Type_, or no Type_ at all, lists every type; any other value restricts the
        // list to that type.
        if (headIn.hasValue("Type_") && headIn.getInt("Type_") >= 0) {
            where.eq("Type_", headIn.getInt("Type_"));
        }
        where.build();
        // 置顶数据在前
        query.add("order by Status_,UpdateDate_ desc");
        // 页面条数
        query.setMaximum(pageSize);
        // currentPage is already reduced by 1, so CurrentPage_=3 with pageSize 6 gives offset 12
        // and returns rows 13 to 18.
        query.sql().setOffset(currentPage * pageSize);
        query.openReadonly();
        // Rewrites each fetched row in place: the regex removes every <...> tag, then the text is
        // cut to RETURN_LENGTH, so a 120-character body keeps its first 50 characters and shorter
        // text is kept whole.
        while (query.fetch()) {
            // 清空html
            String content = query.getString("Value_").replaceAll("<[^>]+>", "");
            query.setValue("Value_",
                    content.substring(0, (content.length() > RETURN_LENGTH) ? RETURN_LENGTH : content.length()));
        }
        // Moves the cursor back to the first row after the rewriting loop, so the caller reads
        // from the start.
        query.first();

        // 获取 总条数
        MysqlQuery queryTotal = new MysqlQuery(handle);
        queryTotal.add("select count(*) total_ from %s", "journalism");
        // Builds the same WHERE as the page query, with no limit or offset, to count every
        // matching row.
        SqlWhere totalWhere = queryTotal.addWhere()
                .eq("CorpNo_", headIn.getString("CorpNo_"))
                .in("Status_", "0,1");
        if (headIn.hasValue("Type_") && headIn.getInt("Type_") >= 0) {
            totalWhere.eq("Type_", headIn.getInt("Type_"));
        }
        totalWhere.build();
        queryTotal.openReadonly();
        // 总条数
        int pageTotal = queryTotal.getInt("total_");
        // 总页数
        int pages;
        // Ceiling division: 13 rows at 6 per page gives 13/6=2, plus 1 for the remainder, so 3
        // pages; 12 rows gives exactly 2.
        if (pageTotal % pageSize != 0) {
            pages = (pageTotal / pageSize) + 1;
        } else {
            pages = pageTotal / pageSize;
        }

        // pageNow holds the 0-based index computed above, not the CurrentPage_ value the caller
        // sent.
        query.head().setValue("count", pageTotal);
        query.head().setValue("pageCount", pages);
        query.head().setValue("pageNow", currentPage);

        return query.setState(1);
    }

    /**
     * Running the class directly only calls ServiceSign.buildSourceCode for it; the service
     * methods never use main.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(ApiJournalism.class);
    }
}
