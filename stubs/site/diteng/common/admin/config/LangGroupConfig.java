// Stand-in for the platform's translation groups: the group names passed to Lang.get.
package site.diteng.common.admin.config;

import org.springframework.stereotype.Component;

@Component
public class LangGroupConfig {
    public final String options_title = "options_title";
}
