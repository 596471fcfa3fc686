// Stand-in for the platform's news entity: the news types offered per corp.
package site.diteng.common.crm.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "UID_"}, corpNo = true)
@Table(name = "journalism")
public class JournalismEntity extends CustomEntity {

    /** Type_, stored by ordinal. */
    public enum JournalismType {
        公司新闻, 行业资讯, 活动公告;

        /** value (ordinal) to name, in order. */
        public static Map<String, String> getOptionByHeritage() {
            Map<String, String> map = new LinkedHashMap<>();
            for (JournalismType item : values())
                map.put(String.valueOf(item.ordinal()), Lang.as(item.name()));
            return map;
        }
    }
}
