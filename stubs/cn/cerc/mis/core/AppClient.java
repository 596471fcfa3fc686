// Stand-in for the framework's client info: a phone when the User-Agent says Mobile or device=phone was given.
package cn.cerc.mis.core;

import jakarta.servlet.http.HttpServletRequest;

public class AppClient {
    private final boolean phone;

    public AppClient(HttpServletRequest request) {
        String device = request.getParameter("device");
        if (device != null)
            request.getSession().setAttribute("device", device);
        String agent = request.getHeader("User-Agent");
        this.phone = "phone".equals(request.getSession().getAttribute("device"))
                || (agent != null && agent.contains("Mobile"));
    }

    public boolean isPhone() {
        return phone;
    }
}
