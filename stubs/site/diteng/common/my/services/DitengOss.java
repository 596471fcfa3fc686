// Stand-in for the platform's object storage host: file URLs on this server (stored files, common files).
package site.diteng.common.my.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.ServerConfig;

@Component
public class DitengOss {

    /** The address the stored files are fetched from; a file's URL is host() + "/" + its path. */
    public String host() {
        return ServerConfig.getProperty("oss.host", "FrmOssFile?name=");
    }

    /** A common file of the platform (icons and the like), served from the static files. */
    public String getCommonFile(String file) {
        return file;
    }

    static String url(String path) {
        return new DitengOss().host() + "/" + path;
    }
}
