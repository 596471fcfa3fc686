// Stand-in for the framework's application settings: the page a "home" link opens.
package cn.cerc.db.core;

public interface IAppConfig {
    String getDefaultPage();
}
