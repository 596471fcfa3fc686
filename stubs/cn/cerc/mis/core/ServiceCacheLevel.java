// Stand-in for the framework's service cache levels: whose answers a cached service shares.
package cn.cerc.mis.core;

public enum ServiceCacheLevel {
    corp
}
