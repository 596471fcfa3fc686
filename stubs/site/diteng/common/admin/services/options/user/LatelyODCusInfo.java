// Stand-in for the platform's last-ordering-customer option: its key, under which the chosen customer is saved.
package site.diteng.common.admin.services.options.user;

import org.springframework.stereotype.Component;

@Component
public class LatelyODCusInfo {

    public String getKey() {
        return LatelyODCusInfo.class.getSimpleName();
    }
}
