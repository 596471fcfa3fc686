// Stand-in for the platform's own-mall sync: posts a shop's row to the mall when mall.url is set.
package site.diteng.common.admin.other.mall;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.bo.IShopPlatform;
import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;

public class SytenixMallUserOrder {
    private final IHandle handle;

    public SytenixMallUserOrder(IHandle handle) {
        this.handle = handle;
    }

    public void syncShopInfo(IShopPlatform platform, DataRow shop) throws WorkingException {
        String url = SytenixMall.getApi(handle.getCorpNo(), SytenixMall.CMallUrlEnum.ShopInfo);
        if (url.isEmpty())
            return;
        StringJoiner form = new StringJoiner("&");
        for (String field : shop.items().keySet())
            form.add(field + "=" + URLEncoder.encode(shop.getString(field), StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(request,
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200)
                throw new WorkingException(String.format(Lang.as("%s 店铺同步失败：%s"), platform.getName(),
                        response.body()));
        } catch (IOException e) {
            throw new WorkingException(String.format(Lang.as("%s 店铺同步失败：%s"), platform.getName(), e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new WorkingException(e.getMessage());
        }
    }
}
