// Stand-in for the framework's form base: request, response, session and client, and the reflective call of an action.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AbstractForm implements IHandle {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ISession session;
    private AppClient client;

    public void init(HttpServletRequest request, HttpServletResponse response, ISession session) {
        this.request = request;
        this.response = response;
        this.session = session;
        this.client = new AppClient(request);
    }

    public abstract IPage execute() throws Exception;

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    public AppClient getClient() {
        return client;
    }

    public boolean isPhone() {
        return client.isPhone();
    }

    /** The dispatcher's entry for an action; forms may route it otherwise. */
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

    /** Calls the public no-arg method funcId (funcId_phone on a phone, where it exists) and outputs its page. */
    public String callDefault(String funcId) throws Exception {
        Method method = null;
        if (isPhone()) {
            try {
                method = getClass().getMethod(funcId + "_phone");
            } catch (NoSuchMethodException e) {
                // no phone variant: the common one serves
            }
        }
        if (method == null)
            method = getClass().getMethod(funcId);
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
        return result instanceof IPage page ? page.execute() : null;
    }
}
