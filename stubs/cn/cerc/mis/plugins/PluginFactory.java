// Stand-in for the framework's plugin lookup: the Spring beans implementing an extension point.
package cn.cerc.mis.plugins;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

public class PluginFactory {

    public static <T extends Plugin> List<T> getPlugins(IHandle handle, Class<T> clazz) {
        return new ArrayList<>(Application.getBeans(clazz));
    }
}
