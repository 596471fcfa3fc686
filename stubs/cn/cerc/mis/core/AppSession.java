// Stand-in for the platform's sign-in: the session of the app.corpNo/app.userCode/app.userName settings.
package cn.cerc.mis.core;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import jakarta.servlet.http.HttpServletRequest;

public class AppSession implements ISession {
    private final String corpNo;
    private final String userCode;
    private final String userName;
    // the request of a web call (multipart uploads are read from it)
    private HttpServletRequest request;

    public AppSession(String corpNo, String userCode, String userName) {
        this.corpNo = corpNo;
        this.userCode = userCode;
        this.userName = userName;
    }

    public static AppSession signIn() {
        return new AppSession(ServerConfig.getProperty("app.corpNo", ""), ServerConfig.getProperty("app.userCode", ""),
                ServerConfig.getProperty("app.userName", ""));
    }

    public AppSession setRequest(HttpServletRequest request) {
        this.request = request;
        return this;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    @Override
    public String getUserCode() {
        return userCode;
    }

    @Override
    public String getUserName() {
        return userName;
    }
}
