// Stand-in for the framework's menu groups: the groups the pages name.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    日常操作
}
