// Stand-in for the framework's system table names: the user table is s_userinfo here.
package cn.cerc.mis.core;

import org.springframework.stereotype.Component;

public interface ISystemTable {
    String getUserInfo();

    @Component
    class SystemTable implements ISystemTable {
        @Override
        public String getUserInfo() {
            return "s_userinfo";
        }
    }
}
