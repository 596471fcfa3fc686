// Stand-in for the platform's operation-log types: stored as the ordinal in s_history.Type_.
package site.diteng.common.admin.entity;

public enum HistoryType {
    客户管理
}
