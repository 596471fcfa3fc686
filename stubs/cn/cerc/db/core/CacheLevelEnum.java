// Stand-in for the framework's entity cache levels: where an entity's rows may be cached.
package cn.cerc.db.core;

public enum CacheLevelEnum {
    Disabled, Redis
}
