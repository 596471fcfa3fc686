// Stand-in for the framework's dispatcher servlet: /forms/{Form}[.{action}], /services/{Class}.{method}, static files.
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.client.ServiceSign;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class AppServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        resp.setCharacterEncoding("UTF-8");
        String path = req.getRequestURI().substring(req.getContextPath().length());
        String name = path.substring(path.lastIndexOf('/') + 1);
        String file = path.replaceFirst("^/(forms/|services/)?", "");
        if (!file.isEmpty() && !file.contains("..") && serveStatic(file, resp))
            return;
        if (path.startsWith("/services/")) {
            DataSet dataIn = new DataSet().setJson(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            DataSet dataOut = new ServiceSign(name).callLocal(AppSession::signIn, dataIn).dataOut();
            resp.setContentType("application/json;charset=UTF-8");
            resp.getWriter().write(dataOut.json());
        } else if (path.startsWith("/forms/") && !name.isEmpty()) {
            int dot = name.indexOf('.');
            Object bean = Application.getBean(dot > 0 ? name.substring(0, dot) : name);
            if (!(bean instanceof AbstractForm form)) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, name);
                return;
            }
            form.init(req, resp, AppSession.signIn().setRequest(req));
            String funcId = dot > 0 ? name.substring(dot + 1) : "execute";
            try {
                form._call(funcId);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                if (cause instanceof NoSuchMethodException) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND, name);
                    return;
                }
                if (!(cause instanceof DataValidateException))
                    cause.printStackTrace();
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.setContentType("text/html;charset=UTF-8");
                resp.getWriter().write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><p class=\"message\">"
                        + HtmlWriter.escape(String.valueOf(cause.getMessage())) + "</p></body></html>");
            }
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, path);
        }
    }

    private boolean serveStatic(String file, HttpServletResponse resp) throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/static/" + file)) {
            if (in == null)
                return false;
            String type = file.endsWith(".js") ? "text/javascript" : file.endsWith(".css") ? "text/css"
                    : URLConnection.guessContentTypeFromName(file);
            resp.setContentType((type == null ? "application/octet-stream" : type) + ";charset=UTF-8");
            in.transferTo(resp.getOutputStream());
            return true;
        }
    }
}
