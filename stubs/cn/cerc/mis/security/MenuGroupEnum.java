// Stand-in for the framework's menu groups: the groups the pages name.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    日常操作, 其它工具, 基本设置, 管理报表, 管理模组, 定制菜单, 选购菜单
}
