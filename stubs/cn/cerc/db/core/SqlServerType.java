// Stand-in for the framework's database kinds: this build has MySQL (MariaDB) only.
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql
}
