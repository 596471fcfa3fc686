// Stand-in for the platform's corp cache: the ourinfo row of a corp and the values read from it.
package site.diteng.common.admin.services.cache;

import java.util.Optional;

import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.task.ProducerHandle;

@Component
public class OurInfoList {

    public Optional<OurInfoEntity> get(String corpNo) {
        return EntityQuery.findOne(new ProducerHandle(), OurInfoEntity.class, corpNo);
    }

    public String getName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getName_).orElse("");
    }

    public String getShortName(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getShortName_).orElse(corpNo);
    }

    public String getIndustryCode(String corpNo) {
        return get(corpNo).map(OurInfoEntity::getIndustryCode_).orElse("");
    }

    /** The corp's account is in normal use (ourinfo.Status_ 1). */
    public boolean isPermit(String corpNo) {
        MysqlQuery query = new MysqlQuery(new ProducerHandle());
        query.add("select Status_ from %s", "ourinfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.open();
        return !query.eof() && query.getInt("Status_") == 1;
    }
}
