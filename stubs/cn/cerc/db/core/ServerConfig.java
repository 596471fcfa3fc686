// Stand-in for the framework's server settings: application.properties, each key overridden by a system property.
package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.stereotype.Component;

@Component
public class ServerConfig implements IAppConfig {
    private static final Properties PROPERTIES = new Properties();

    static {
        try (InputStream in = ServerConfig.class.getResourceAsStream("/application.properties")) {
            if (in != null)
                PROPERTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A value may name another setting as ${key} (e.g. a stand-in server's port chosen at start). */
    public static String getProperty(String key, String def) {
        String value = System.getProperty(key, PROPERTIES.getProperty(key, def));
        int start;
        while (value != null && (start = value.indexOf("${")) >= 0 && value.indexOf('}', start) > 0) {
            int end = value.indexOf('}', start);
            value = value.substring(0, start) + getProperty(value.substring(start + 2, end), "") + value.substring(end + 1);
        }
        return value;
    }

    public String getIndustry() {
        return getProperty("app.industry", "");
    }

    /** The production server (app.serverMaster=true) rather than a test one. */
    public boolean isServerMaster() {
        return Boolean.parseBoolean(getProperty("app.serverMaster", "false"));
    }

    /** The platform's CSP original server (industry "csp"). */
    public boolean isCspOriginal() {
        return "csp".equalsIgnoreCase(getIndustry());
    }

    @Override
    public String getDefaultPage() {
        return getProperty("app.defaultPage", "FrmCusCare");
    }
}
