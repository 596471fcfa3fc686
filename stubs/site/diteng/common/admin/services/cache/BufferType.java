// Stand-in for the platform's buffer types: the kinds of per-user buffer the pages keep.
package site.diteng.common.admin.services.cache;

public enum BufferType {
    getUserForm
}
