// Stand-in for the framework's handle: whatever carries the signed-in session (forms, services, tokens).
package cn.cerc.db.core;

public interface IHandle {
    ISession getSession();

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }
}
