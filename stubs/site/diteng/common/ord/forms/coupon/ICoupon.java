// Stand-in for the platform's coupon type: a bean per type that names, checks and applies its coupons.
package site.diteng.common.ord.forms.coupon;

import cn.cerc.db.core.DataSet;

public interface ICoupon {
    String getSubject();

    boolean pass(String code, DataSet tranB);

    String getCouponConfigInfo(String config);

    void process(String code, int it, String subject, String config, String tbNo);
}
