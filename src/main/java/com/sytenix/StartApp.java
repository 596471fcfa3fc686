/*
 * Brings the program up in a fixed order. It first runs /schema.sql against the configured MySQL
 * URL, creating the database when it is absent. It then starts the carrier gateways and the mall
 * server and builds the Spring context from this class's scan and scheduling settings. Last, it
 * starts an embedded Tomcat that sends every path to one AppServlet. main blocks on that server,
 * while start hands back the running Tomcat so callers can read its bound port.
 */
package com.sytenix;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.AppServlet;
import gateway.CarrierGateways;
import mall.MallServer;

/**
 * The program's start: database and schema, Spring context, and the web server on app.port.
 */
@Configuration
@ComponentScan({"com.sytenix", "cn.cerc", "site.diteng"})
@EnableScheduling
public class StartApp {

    public static void main(String[] args) throws Exception {
        start().getServer().await();
    }

    public static Tomcat start() throws Exception {
        String url = MysqlServer.getUrl();
        try (Connection conn = MysqlServer.getConnection(
                url + (url.contains("?") ? "&" : "?") + "createDatabaseIfNotExist=true&allowMultiQueries=true");
                Statement st = conn.createStatement();
                InputStream schema = StartApp.class.getResourceAsStream("/schema.sql")) {
            st.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        CarrierGateways.start();
        MallServer.start();
        new AnnotationConfigApplicationContext(StartApp.class);

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "sytenix-tomcat").getPath());
        // Port 0 asks the connector for any free port, which callers then read from
        // getConnector().getLocalPort().
        tomcat.setPort(Integer.parseInt(ServerConfig.getProperty("app.port", "8080")));
        // getConnector creates the default connector on the port set above; Tomcat.start alone
        // would not open one.
        tomcat.getConnector();
        // This is the root context with no document base; the single servlet mapped at / receives
        // every request.
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "app", new AppServlet());
        context.addServletMappingDecoded("/", "app");
        tomcat.start();
        return tomcat;
    }
}
