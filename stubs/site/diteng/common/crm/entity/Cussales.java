// Stand-in for the platform's customer salesman entity: the CusSales row and its status and source.
package site.diteng.common.crm.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

@Entity
@EntityKey(fields = {"CorpNo_", "CusCode_", "SalesCode_"}, corpNo = true)
@Table(name = "cussales")
public class Cussales extends CustomEntity {

    /** Status_, stored by ordinal; 1 is what an added salesman gets. */
    public enum CusSalesStatus {
        待授权, 已授权, 已停用
    }

    /** Source_, stored by ordinal. */
    public enum CusSalesSource {
        业务人员
    }
}
