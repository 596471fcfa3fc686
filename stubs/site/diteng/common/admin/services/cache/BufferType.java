// Stand-in for the platform's buffer types: the kinds of per-user buffer the pages keep (exportKey: the dataIn of an exportable search).
package site.diteng.common.admin.services.cache;

public enum BufferType {
    getUserForm, exportKey
}
