// Stand-in for the framework's session: the corp, user code and user name of the signed-in user.
package cn.cerc.db.core;

public interface ISession {
    String getCorpNo();

    String getUserCode();

    String getUserName();

    /** The session token; a sign-in from the settings carries none. */
    default String getToken() {
        return "";
    }
}
