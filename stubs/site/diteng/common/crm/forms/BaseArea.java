// Stand-in for the platform's address areas: provinces and the cities, districts and streets under each (base_area).
package site.diteng.common.crm.forms;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.ssr.form.VuiForm;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;

@Component
@Scope("prototype")
public class BaseArea implements IHandle {
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    /** "请选择", then the areas under a key: "Area1_" for the provinces, else "P", "P`C" or "P`C`D". */
    public List<String> getBaseArea(String key) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select name_ from base_area");
        query.addWhere().eq("parent_", "Area1_".equals(key) ? "" : key).build();
        query.add("order by UID_");
        query.open();
        List<String> items = new ArrayList<>(List.of(Lang.as("请选择")));
        while (query.fetch())
            items.add(query.getString("name_"));
        return items;
    }

    /** Gives the form's city, district and street lists the areas under the record's province, city and district. */
    public void downloadArea(VuiForm form, DataRow record, BaseArea base) {
        String[] keys = areaKeys(record);
        String[] blocks = { "城市", "县区", "街道" };
        for (int i = 0; i < blocks.length; i++) {
            String key = keys[i];
            if (key != null)
                form.onGetHtml(blocks[i], ssr -> base.getBaseArea(key).forEach(ssr::toList));
        }
    }

    /** Fills the lower option fields with the areas under the record's choices and sets the form's values. */
    public void downloadArea(UIFormVertical form, DataRow record, BaseArea base, OptionField area1, OptionField area2,
            OptionField area3, OptionField area4) {
        String[] keys = areaKeys(record);
        OptionField[] fields = { area2, area3, area4 };
        for (int i = 0; i < fields.length; i++) {
            if (keys[i] == null)
                continue;
            for (String item : base.getBaseArea(keys[i]))
                fields[i].put(item, item);
            form.current().setValue(fields[i].getField(), record.getString(fields[i].getField()));
        }
    }

    /** The keys of the city, district and street lists (null where the level above is not chosen). */
    private static String[] areaKeys(DataRow record) {
        String[] keys = new String[3];
        String key = "";
        for (int i = 0; i < 3; i++) {
            String area = record.getString("Area" + (i + 1) + "_");
            if (area.isEmpty())
                break;
            key = key.isEmpty() ? area : key + "`" + area;
            keys[i] = key;
        }
        return keys;
    }
}
