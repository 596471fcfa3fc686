// Stand-in for the platform's currencies: the corp's currencies (s_currency) and its default one (CNY when none is set).
package site.diteng.common.cash.other;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class CurrencyRate {

    private MysqlQuery open(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,Default_ from %s", "s_currency");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by Default_ desc,Code_");
        query.open();
        return query;
    }

    public String getDefaultCurrency(IHandle handle) {
        MysqlQuery query = open(handle);
        return !query.eof() && query.getBoolean("Default_") ? query.getString("Code_") : "CNY";
    }

    public Map<String, String> getCurrencyMap(IHandle handle) {
        Map<String, String> items = new LinkedHashMap<>();
        MysqlQuery query = open(handle);
        while (query.fetch())
            items.put(query.getString("Code_"), query.getString("Name_"));
        items.putIfAbsent(getDefaultCurrency(handle), Lang.as("人民币"));
        return items;
    }
}
