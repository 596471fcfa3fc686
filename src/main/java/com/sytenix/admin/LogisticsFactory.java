/*
 * Picks the ILogisticsRequest backend for a logistics code and an optional shop code. The SF code
 * gets SFLaaSLogisticsRequest, built with the corporation's name from OurInfoList. Any other code
 * first goes through authorizeTop, which returns the shop only if it has an access token and the
 * Taobao TOP waybill search shows a subscription for that code; such a shop yields
 * CainiaoTopLogistics. Every other outcome falls back to the corporation's stored Cainiao token
 * and CainiaoLinkLogistics, or throws WorkingException when no token is stored. The class is
 * prototype-scoped, so Spring builds a new instance for each lookup.
 */
package com.sytenix.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;

import com.sytenix.api.cainiao.config.CainiaoTopConfig;
import com.sytenix.api.cainiao.order.CainiaoLinkLogistics;
import com.sytenix.api.cainiao.order.CainiaoTopLogistics;
import com.sytenix.api.shunfeng.order.SFLaaSLogisticsRequest;
import com.taobao.api.ApiException;
import com.taobao.api.TaobaoClient;
import com.taobao.api.request.CainiaoWaybillIiSearchRequest;
import com.taobao.api.response.CainiaoWaybillIiSearchResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.LinkShopInfoEntity;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;

@Scope("prototype")
@Component
public class LogisticsFactory implements LogisticsFactoryImpl {
    /**
     * Static, so it is shared by all prototype instances and usable from the static authorizeTop.
     */
    private static final Logger log = LoggerFactory.getLogger(LogisticsFactory.class);

    /**
     * Reads the s_cainiao_token row for the current corporation and returns null when none exists;
     * the corporation number is formatted straight into the SQL text.
     */
    @Override
    public String getCainiaoToken(IHandle handle) {
        MysqlQuery cainiao = new MysqlQuery(handle);
        cainiao.add("select * from %s", "s_cainiao_token");
        cainiao.add("where CorpNo_='%s'", handle.getCorpNo());
        cainiao.open();
        if (cainiao.eof()) {
            return null;
        }
        return cainiao.getString("Token_");
    }

    @Override
    public ILogisticsRequest get(IHandle handle, String logisticsCode, String shopCode) throws WorkingException {
        // The name is resolved before branching because both the SF and the Link constructors take
        // it.
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        String company = ourInfoList.getName(handle.getCorpNo());

        if (SF.equals(logisticsCode)) {
            return new SFLaaSLogisticsRequest(company);
        }

        // A null result here covers an empty shop code, a shop without a token, a failed or
        // throwing search, and an empty subscription list; all of these fall through to the Link
        // token.
        LinkShopInfoEntity shopInfo = authorizeTop(handle, logisticsCode, shopCode);
        if (shopInfo != null) {
            String userId = shopInfo.getTaobao_user_id_();
            // Long.valueOf below needs a digit-only string, so "12345" passes while "" or "12a"
            // throws a WorkingException naming the shop; a digit string beyond the long range
            // would still throw NumberFormatException.
            if (Utils.isEmpty(userId) || !userId.matches("\\d+")) {
                throw new WorkingException(
                        String.format(Lang.as("淘系店铺 %s 授权失败，taobao_user_id 无效，请到电商店铺管理重新授权地藤WMS"), shopInfo.getShop_name_()));
            }

            String session = shopInfo.getAccess_token_();
            Long userid = Long.valueOf(userId);
            return new CainiaoTopLogistics(session, userid);
        } else {
            // Fallback for every non-SF code that the TOP route did not accept.
            String token = this.getCainiaoToken(handle);
            if (Utils.isEmpty(token)) {
                throw new WorkingException(Lang.as("菜鸟明文打单LINK没有授权，请前往菜鸟物流云授权或咨询客服。"));
            } else {
                return new CainiaoLinkLogistics(token, company);
            }
        }
    }

    /**
     * 查询淘系店铺是否已授权地藤WMS，且与这个cpCode有订购关系
     *
     * @return LinkShopInfoEntity
     */
    private static LinkShopInfoEntity authorizeTop(IHandle handle, String logisticsCode, String shopCode) throws WorkingException {
        // With no shop code there is nothing to check, so the caller goes straight to the Link
        // token.
        if (Utils.isEmpty(shopCode)) {
            return null;
        }
        // An unknown shop code throws instead of returning null, so the whole lookup stops rather
        // than falling back to the Link token.
        LinkShopInfoEntity entity = EntityQuery
                .findOne(handle, LinkShopInfoEntity.class, shopCode)
                .orElseThrow(() -> new WorkingException(String.format(Lang.as("%s 店铺不存在"), shopCode)));
        String shopName = entity.getShop_name_();
        String session = entity.getAccess_token_();
        // A missing token is only logged at info level, and the Link fallback is then used.
        if (Utils.isEmpty(session)) {
            log.info("淘系店铺 {} 尚未授权给地藤WMS，请联系客服处理", shopName);
            return null;
        }
        TaobaoClient client = CainiaoTopConfig.getClient();
        CainiaoWaybillIiSearchRequest req = new CainiaoWaybillIiSearchRequest();
        req.setCpCode(logisticsCode);
        // 查询该淘宝店铺是否与当前快递有订购关系
        try {
            // Each call makes one remote search authorised by the shop's session token.
            CainiaoWaybillIiSearchResponse rsp = client.execute(req, session);
            // An unsuccessful response only logs its sub-message, and the method then reaches the
            // final null.
            if (!rsp.isSuccess()) {
                log.error(rsp.getSubMsg());
            } else {
                List<CainiaoWaybillIiSearchResponse.WaybillApplySubscriptionInfo> subscriptions = rsp.getWaybillApplySubscriptionCols();
                if (subscriptions == null || subscriptions.isEmpty()) {
                    log.warn("淘系店铺 {} 的物流公司 {} 尚未与菜鸟物流网点签约，请前往菜鸟物流云签约或联系客服协助", shopName, logisticsCode);
                } else {
                    log.info("淘系店铺 {}，快递公司 {}，订购关系查询结果 {}", shopName, logisticsCode, JsonTool.toJson(subscriptions));
                    return entity;
                }
            }
        } catch (ApiException e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }
}
