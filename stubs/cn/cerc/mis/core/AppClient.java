// Stand-in for the framework's client info: the device given by device=... (kept in the session) or read from the User-Agent.
package cn.cerc.mis.core;

import jakarta.servlet.http.HttpServletRequest;

public class AppClient {
    private final String device;

    public AppClient(HttpServletRequest request) {
        String device = request.getParameter("device");
        if (device != null)
            request.getSession().setAttribute("device", device);
        Object chosen = request.getSession().getAttribute("device");
        String agent = request.getHeader("User-Agent");
        if (chosen != null)
            this.device = chosen.toString();
        else if (agent != null && agent.contains("Android"))
            this.device = "android";
        else if (agent != null && (agent.contains("iPhone") || agent.contains("iPad")))
            this.device = "iphone";
        else if (agent != null && agent.contains("Mobile"))
            this.device = "phone";
        else
            this.device = "pc";
    }

    /** phone, android, iphone, kanban or pc. */
    public String getDevice() {
        return device;
    }

    public boolean isPhone() {
        return "phone".equals(device) || "android".equals(device) || "iphone".equals(device);
    }

    public boolean isKanban() {
        return "kanban".equals(device);
    }
}
