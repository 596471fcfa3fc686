// Stand-in for the public API's geocoder: looks the address up in the place table (geo_place), fails for one it does not hold.
package site.diteng.papi;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class SvrGeocode extends CustomService {

    /** A row location_ "lng,lat" for head address_, with the lists' "(无)" and "请选择" left out. */
    public boolean execute() {
        String address = dataIn().head().getString("address_").replace("(无)", "").replace(Lang.as("请选择"), "");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select location_ from %s", "geo_place");
        query.addWhere().eq("address_", address).build();
        query.openReadonly();
        if (query.eof())
            return fail(String.format(Lang.as("找不到地址 %s 的坐标"), address));
        dataOut().append().setValue("location_", query.getString("location_"));
        return true;
    }
}
