/*
 * Manages e-commerce shop records in s_link_shop_info and the warehouses bound to each shop. It
 * provides search, create, read, update, image, sort, token and warehouse operations. The methods
 * without parameters read the request head from dataIn(), while the ones taking an IHandle and
 * DataRow work on the values passed in. Every write that changes shop data on a self-operated
 * platform (PlatformType.自营平台) ends by pushing the current row to the mall through
 * SytenixMallUserOrder.syncShopInfo. Creating, modifying and re-sorting a shop also call
 * clearShopCache, so cached shop lists held by IShopPlatformSytenix beans are rebuilt.
 */
package com.sytenix.ord.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.security.Permission;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.LinkShopInfoEntity;
import site.diteng.common.admin.other.OrderChannel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.SytenixMallUserOrder;
import site.diteng.common.admin.other.mall.bo.IShopPlatform;
import site.diteng.common.admin.other.mall.bo.IShopPlatformSytenix;
import site.diteng.common.admin.other.mall.bo.ShopPlatformList;
import site.diteng.common.admin.other.mall.entity.PlatformType;
import site.diteng.common.admin.other.mall.entity.ShopCWCodeEntity;
import site.diteng.common.admin.other.mall.entity.ShopStatus;
import site.diteng.common.my.services.MyOss;

/**
 * Prototype scope makes Spring hand out a fresh instance on each lookup, so dataIn() and dataOut()
 * belong to a single call.
 */
@LastModified(name = "王明", date = "2023-12-12")
@Description("电商店铺服务")
@Component
@Scope("prototype")
public class SvrLinkShop extends CustomService {

    /**
     * Filters are all optional and apply only when their head field has a value. The result is
     * marked with state 1 and has storage disabled.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        BuildQuery build = new BuildQuery(this);
        build.add("select * from %s", "s_link_shop_info");
        // Without CorpNo_ or PlatForm_ the search is limited to the caller's corp. A PlatForm_
        // filter given alone applies no corp filter, so it matches shops of every corp on that
        // platform.
        if (!headIn.hasValue("CorpNo_") && !headIn.hasValue("PlatForm_")) {
            build.byField("corp_no_", this.getCorpNo());
        }
        if (headIn.hasValue("CorpNo_")) {
            build.byField("corp_no_", headIn.getString("CorpNo_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            build.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("SearchText_")) {
            build.byLink(new String[]{"shop_code_", "shop_name_", "platform_", "owner_id_", "remark_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("PlatForm_")) {
            build.byField("platform_", headIn.getString("PlatForm_"));
        }
        if (headIn.hasValue("status_")) {
            build.byField("status_", headIn.getString("status_"));
        }
        // In MySQL, ordering by -sort_ descending lists sort_ ascending and puts NULL sort_ after
        // every number, because -NULL stays NULL. For example, sorts 2, null, 1 come out as 1, 2,
        // null, and shop_code_ breaks ties.
        if (headIn.hasValue("IsSortShow_") && headIn.getBoolean("IsSortShow_")) {
            build.setOrderText("order by -sort_ desc,shop_code_");
        } else {
            build.setOrderText("order by shop_code_");
        }
        return build.open().setState(1).disableStorage();
    }

    /**
     * Checks run in this order: required name and platform, owner id, self-operated platform
     * uniqueness, (platform, owner_id_) uniqueness, then shop code uniqueness. Only then is the
     * row inserted with status 待启用 and is_test_ false, and the new shop code is returned in the
     * output head.
     */
    public boolean append() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("店铺名称不允许为空"), !headIn.hasValue("shop_name_"));
        String shop_name = headIn.getString("shop_name_");
        DataValidateException.stopRun(Lang.as("所属平台不允许为空"), !headIn.hasValue("platform_"));
        String platform = headIn.getString("platform_");

        String ownerId = headIn.getString("owner_id_");
        // The four channels TB, TM, JD and PIN_DUO_DUO need a real owner id. For any other
        // platform a blank owner id falls back to the shop name below.
        if (platform.equals(OrderChannel.TB.name()) || platform.equals(OrderChannel.TM.name()) || platform.equals(OrderChannel.JD.name()) || platform.equals(OrderChannel.PIN_DUO_DUO.name())) {
            DataValidateException.stopRun(Lang.as("店铺代码不允许为空"), Utils.isEmpty(ownerId));
        }
        if (Utils.isEmpty(ownerId)) {
            ownerId = shop_name;
        }

        IShopPlatform shopPlatform = ShopPlatformList.getShopPlatform(platform);
        // A self-operated platform may hold only one shop, so any existing row for that platform
        // blocks the insert.
        if (shopPlatform.getPlatformType().equals(PlatformType.自营平台)) {
            EntityOne.open(this, LinkShopInfoEntity.class, query -> query.eq("platform_", platform))
                    .isPresentThrow(() -> new DataQueryException(
                            String.format(Lang.as("已存在%s店铺，不允许重复添加！"), shopPlatform.getName())));
        }
        // The lambdas below need an effectively final copy, because ownerId is reassigned above.
        String _ownerId = ownerId;
        EntityOne.open(this, LinkShopInfoEntity.class, query -> query.eq("platform_", platform).eq("owner_id_", _ownerId))
                .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("当前平台已存在%s 店铺代码，不允许重复添加！"), _ownerId)));

        // 自定义店铺编号
        boolean isJST = platform.equals(OrderChannel.JST_OPEN.name());
        DataValidateException.stopRun(Lang.as("聚水潭店铺编号不允许为空！"), isJST && !headIn.hasValue("shop_code_"));
        // JST_OPEN shops must supply their own code, checked just above. Other platforms use the
        // supplied code if present, otherwise the next generated corp sequence code.
        String shopCode = headIn.hasValue("shop_code_") ? headIn.getString("shop_code_") : getShopCode(this.getCorpNo());
        // isPresentThrow rejects a code that already exists. orElseInsert therefore always takes
        // its insert branch here.
        EntityOne<LinkShopInfoEntity> entity = EntityOne.open(this, LinkShopInfoEntity.class, shopCode)
                .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("%s 店铺已存在 "), shopCode)));
        entity.orElseInsert(item -> {
            item.setCorp_no_(this.getCorpNo());
            item.setShop_code_(shopCode);
            item.setPlatform_(platform);
            item.setIs_test_(false);
            item.setOwner_id_(_ownerId);
            item.setShop_name_(shop_name);
            item.setStatus_(ShopStatus.待启用.ordinal());
            item.setRemark_(headIn.getString("remark_"));
        });

        // 清空缓存
        clearShopCache();

        if (shopPlatform.getPlatformType().equals(PlatformType.自营平台)) {
            SytenixMallUserOrder sytenixMallUserOrder = new SytenixMallUserOrder(this);
            sytenixMallUserOrder.syncShopInfo(shopPlatform, entity.dataSet().current());
        }
        this.dataOut().head().setValue("shop_code_", shopCode);
        return true;
    }

    /**
     * Builds codes of the form corpNo-NNN. Only existing codes matching exactly three digits after
     * the dash count, and the largest one plus one is used, starting from 001 when none exist.
     * Note the corp filter uses getCorpNo() while the pattern uses the corpNo argument, and append
     * passes the same value for both.
     */
    private String getShopCode(String corpNo) {
        // 自动产生编号
        int seq = 1;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "s_link_shop_info");
        cdsTmp.add("where corp_no_='%s'", this.getCorpNo());
        cdsTmp.add("and shop_code_ regexp '^%s-[0-9]{3}$'", corpNo);
        cdsTmp.add("order by shop_code_ desc");
        cdsTmp.setMaximum(1); // 只要最大值
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            String maxCode = cdsTmp.getString("shop_code_");
            // Takes the three-digit tail after corpNo and the dash. For example, with corpNo
            // 911001 and max code 911001-011 this gives "011", so seq becomes 12. A tail that does
            // not parse counts as 0, giving seq 1.
            String increment = Utils.copy(maxCode, corpNo.length() + 2, maxCode.length() - corpNo.length() - 1);
            seq = Utils.strToIntDef(increment, 0) + 1;
        }
        // Pads the number with zeros and keeps its last three characters. Seq 12 gives "00012",
        // then "012", then 911001-012. The main method prints this same trace.
        String seqText = "000" + Utils.intToStr(seq);
        return corpNo + "-" + Utils.copy(seqText, seqText.length() - 2, 3);
    }

    @DataValidate("shop_code_")
    public boolean download() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String shopCode = headIn.getString("shop_code_");
        EntityOne<LinkShopInfoEntity> entity = EntityOne.open(this, LinkShopInfoEntity.class, shopCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 店铺不存在 "), shopCode)));
        this.dataOut().head().copyValues(entity.dataSet().current());
        return true;
    }

    @DataValidates({@DataValidate("shop_code_"),
            @DataValidate("platform_")})
    public boolean modify() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String shopCode = headIn.getString("shop_code_");
        String platform = headIn.getString("platform_");
        boolean isTest = headIn.getBoolean("is_test_");

        EntityOne<LinkShopInfoEntity> entity = EntityOne.open(this, LinkShopInfoEntity.class, shopCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 店铺不存在 "), shopCode)));
        // 判断状态的修改
        boolean isEffect = entity.get().getStatus_() == 0 && headIn.getInt("status_") == 1;
        entity.update(item -> {
            item.setPlatform_(platform);
            item.setIs_test_(isTest);
            item.setStatus_(headIn.getInt("status_"));
            item.setRemark_(headIn.getString("remark_"));
            item.setCus_code_(headIn.getString("cus_code_"));
            item.setService_tel_(headIn.getString("service_tel_"));
            item.setWhite_list_(headIn.getString("white_list_"));
            item.setBusiness_tel_(headIn.getString("business_tel_"));
            item.setAddress_(headIn.getString("address_"));
            item.setIntroduce_(headIn.getString("introduce_"));
            item.setBusiness_qq_wpa_(headIn.getString("business_qq_wpa_"));
            item.setAuthorized_brand_(headIn.getString("authorized_brand_"));
            item.setAuthorized_class_(headIn.getString("authorized_class_"));
            if (headIn.hasValue("hot_word_")) {
                item.setHot_word_(headIn.getString("hot_word_"));
            }
            if (headIn.hasValue("warehouse_code_")) {
                item.setWarehouse_code_(headIn.getString("warehouse_code_"));
            }
            if (headIn.hasValue("customer_id_")) {
                item.setCustomer_id_(headIn.getString("customer_id_"));
            }
            if (headIn.hasValue("exchange_")) {
                // 返利比例约束在0-1之间,否则最大取1,最小取0
                double exchange = headIn.getDouble("exchange_");
                exchange = exchange > 1 ? 1 : exchange;
                exchange = exchange < 0 ? 0 : exchange;
                item.setExchange_(exchange);
            }
            item.setMobile_white_list_(headIn.getString("mobile_white_list_"));
        });

        // 清空缓存
        clearShopCache();

        // 如果是审核生效，且不存在销售主仓，那么自动创建默认参数
        if (isEffect) {
            // The key is the shop code plus the ordinal of 销售主仓 as text. When no sales main
            // warehouse exists yet, one is inserted with the localized default name 仓库.
            EntityOne<ShopCWCodeEntity> entityOne = EntityOne.open(this, ShopCWCodeEntity.class, shopCode, Utils.intToStr(ShopCWCodeEntity.ShopCWCodeType.销售主仓.ordinal()));
            if (entityOne.isEmpty()) {
                entityOne.orElseInsert(item -> {
                    item.setShop_code_(shopCode);
                    item.setPlatform_(platform);
                    item.setType_(ShopCWCodeEntity.ShopCWCodeType.销售主仓);
                    item.setCw_code_(Lang.as("仓库"));
                });
            }
        }

        // The platform comes from the request here, since modify may have just changed the shop's
        // platform.
        IShopPlatform item = ShopPlatformList.getShopPlatform(platform);
        if (item.getPlatformType().equals(PlatformType.自营平台)) {
            SytenixMallUserOrder sytenixMallUserOrder = new SytenixMallUserOrder(this);
            sytenixMallUserOrder.syncShopInfo(item, entity.dataSet().current());
        }
        return true;
    }

    /**
     * 清空缓存
     */
    private void clearShopCache() {
        // Calls clear on every Spring bean that implements IShopPlatformSytenix, whatever its bean
        // name.
        SpringBean.context().getBeansOfType(IShopPlatformSytenix.class).forEach((k, v) -> v.clear());
    }

    @DataValidate("shop_code_")
    public boolean saveImage() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String shopCode = headIn.getString("shop_code_");

        EntityOne<LinkShopInfoEntity> entity = EntityOne.open(this, LinkShopInfoEntity.class, shopCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 店铺不存在 "), shopCode)));
        // Read once before the updates, so info holds the values as loaded. Only its platform is
        // used, and image updates do not change it.
        LinkShopInfoEntity info = entity.get();

        MyOss myOss = new MyOss(this);
        // 保存logo
        if (headIn.hasValue("logo_")) {
            DataSet linkShopFile = myOss.getFileLinkList(null, shopCode, null, headIn.getString("logo_"), true);
            entity.update(item -> item.setLogo_(linkShopFile.getString("url_")));
        }
        // 保存封面
        if (headIn.hasValue("cover_")) {
            DataSet linkShopFile = myOss.getFileLinkList(null, shopCode, null, headIn.getString("cover_"), true);
            entity.update(item -> item.setCover_(linkShopFile.getString("url_")));
        }
        String platform = info.getPlatform_();
        IShopPlatform item = ShopPlatformList.getShopPlatform(platform);
        if (item.getPlatformType().equals(PlatformType.自营平台)) {
            SytenixMallUserOrder sytenixMallUserOrder = new SytenixMallUserOrder(this);
            sytenixMallUserOrder.syncShopInfo(item, entity.dataSet().current());
        }
        return true;
    }

    @DataValidate("shop_code_")
    public boolean deleteImage() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String shopCode = headIn.getString("shop_code_");
        String fileId = headIn.getString("fileId");

        EntityOne<LinkShopInfoEntity> entity = EntityOne.open(this, LinkShopInfoEntity.class, shopCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 店铺不存在 "), shopCode)));
        LinkShopInfoEntity info = entity.get();

        // 删除图片
        String field = headIn.getString("field");
        if ("LinkShopLogo".equals(field)) {
            entity.update(item -> item.setLogo_(null));
        } else if ("LinkShopCover".equals(field)) {
            entity.update(item -> item.setCover_(null));
        }
        MyOss myOss = new MyOss(this);
        myOss.deleteLink(fileId, shopCode, item -> item.key2(field));

        String platform = info.getPlatform_();
        IShopPlatform item = ShopPlatformList.getShopPlatform(platform);
        if (item.getPlatformType().equals(PlatformType.自营平台)) {
            SytenixMallUserOrder sytenixMallUserOrder = new SytenixMallUserOrder(this);
            sytenixMallUserOrder.syncShopInfo(item, entity.dataSet().current());
        }
        return true;
    }

    @DataValidate("shop_code_")
    public boolean adminModify() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String shopCode = headIn.getString("shop_code_");

        String sortStr = headIn.getString("sort_");
        Integer temp = null;
        if (!Utils.isEmpty(sortStr)) {
            temp = Integer.parseInt(sortStr);
            DataValidateException.stopRun(Lang.as("显示次序只能输入大于0的整数"), temp <= 0);
        }
        // Copied into a final variable so the update lambda can capture it.
        Integer sort = temp;

        EntityOne<LinkShopInfoEntity> entity = EntityOne.open(this, LinkShopInfoEntity.class, shopCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 店铺编号不存在"), shopCode)))
                .update(item -> {
                    item.setMargin_(headIn.getDouble("margin_"));
                    item.setWithdrawal_fee_(headIn.getDouble("withdrawal_fee_"));
                    item.setSort_(sort);
                });
        clearShopCache();

        IShopPlatform item = ShopPlatformList.getShopPlatform(entity.get().getPlatform_());
        if (item.getPlatformType().equals(PlatformType.自营平台)) {
            SytenixMallUserOrder sytenixMallUserOrder = new SytenixMallUserOrder(this);
            sytenixMallUserOrder.syncShopInfo(item, entity.dataSet().current());
        }
        return true;
    }

    @Permission("users")
    @DataValidates({@DataValidate(value = "shop_code_", name = "店铺代码"),
            @DataValidate(value = "access_token_", name = "访问令牌"),
            @DataValidate(value = "refresh_token_", name = "刷新令牌"),
            @DataValidate(value = "expires_time_", name = "过期时间")})
    public boolean modifyAccessToken(IHandle handle, DataRow headIn) throws WorkingException, DataException {
        String shop_code = headIn.getString("shop_code_");
        int expires = headIn.getInt("expires_time_");
        EntityOne.open(handle, LinkShopInfoEntity.class, shop_code)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("发起授权对应的店铺编号不存在，请先在系统登记需要授权的店铺信息，然后从系统发起授权申请。")))
                .update(item -> {
                    item.setAccess_token_(headIn.getString("access_token_"));
                    item.setRefresh_token_(headIn.getString("refresh_token_"));
                    if (headIn.hasValue("taobao_user_id_")) { // 针对淘宝需要特殊处理的taobao_user_id
                        item.setTaobao_user_id_(headIn.getString("taobao_user_id_"));
                    }
                    item.setExpires_time_(new Datetime().inc(Datetime.DateType.Second, expires));
                });
        return true;
    }

    /**
     * Every filter is optional, so an empty head returns every warehouse row the query can reach.
     * The search text adds a like condition on cw_code_ only.
     */
    public DataSet searchCWCode(IHandle handle, DataRow headIn) {
        DataSet ds = EntityQuery.findDataSet(handle, ShopCWCodeEntity.class, option -> {
            if (headIn.hasValue("shop_code_")) {
                option.eq("shop_code_", headIn.getString("shop_code_"));
            }
            if (headIn.hasValue("type_")) {
                option.eq("type_", headIn.getString("type_"));
            }
            if (headIn.hasValue("search_text_")) {
                option.AND().or().like("cw_code_", headIn.getString("search_text_"), SqlWhere.LinkOptionEnum.All);
            }
        }).disableStorage();
        return ds.setOk();
    }

    @DataValidates({@DataValidate(name = "店铺代码", value = "shop_code_"),
            @DataValidate(name = "仓库类型", value = "type_"),
            @DataValidate(name = "仓库", value = "cw_code_")})
    public boolean appendCWCode(IHandle handle, DataRow headIn) throws DataException {
        String shopCode = headIn.getString("shop_code_");
        String type = headIn.getString("type_");
        String cwCode = headIn.getString("cw_code_");

        BatchCache<LinkShopInfoEntity> shopList = EntityQuery.findBatch(handle, LinkShopInfoEntity.class);
        EntityMany<ShopCWCodeEntity> many = EntityMany.open(handle, ShopCWCodeEntity.class, shopCode, type);

        if (headIn.getEnum("type_", ShopCWCodeEntity.ShopCWCodeType.class) == ShopCWCodeEntity.ShopCWCodeType.销售主仓) {
            if (many.size() > 0)
                throw new DataQueryException(Lang.as("销售主仓只能有一个"));
        }

        if (many.stream().anyMatch(item -> item.getCw_code_().equals(cwCode)))
            throw new DataQueryException(Lang.as("%s 下 %s 已存在"), headIn.getEnum("type_", ShopCWCodeEntity.ShopCWCodeType.class).name(), cwCode);

        if (!shopList.get(shopCode).isPresent())
            throw new DataQueryException(String.format(Lang.as("%s 店铺不存在 "), shopCode));

        many.insert(item -> {
            // The shop was confirmed present above, so the guard here always passes and the row is
            // filled in.
            Optional<LinkShopInfoEntity> shopOption = shopList.get(shopCode);
            if (shopOption.isPresent()) {
                item.setShop_code_(shopCode);
                item.setPlatform_(shopOption.get().getPlatform_());
                item.setType_(headIn.getEnum("type_", ShopCWCodeEntity.ShopCWCodeType.class));
                item.setCw_code_(headIn.getString("cw_code_"));
            }
        });
        return true;
    }

    @DataValidates({@DataValidate(name = "店铺代码", value = "shop_code_"),
            @DataValidate(name = "仓库类型", value = "type_"),
            @DataValidate(name = "仓库", value = "cw_code_"),
            @DataValidate(name = "仓库", value = "old_cw_code_")})
    public boolean modifyCWCode(IHandle handle, DataRow headIn) throws DataException {
        String shopCode = headIn.getString("shop_code_");
        String type = headIn.getString("type_");
        String oldCwCode = headIn.getString("old_cw_code_");
        String cwCode = headIn.getString("cw_code_");

        // 重复校验
        EntityOne.open(handle, ShopCWCodeEntity.class, shopCode, type, cwCode)
                .isPresentThrow(() -> new DataQueryException(Lang.as("%s 下 %s 已存在"), headIn.getEnum("type_", ShopCWCodeEntity.ShopCWCodeType.class).name(), cwCode));

        // 更新
        EntityOne.open(handle, ShopCWCodeEntity.class, shopCode, type, oldCwCode)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到该数据")))
                .update(item -> item.setCw_code_(cwCode));
        return true;
    }

    @DataValidates({@DataValidate(name = "店铺代码", value = "shop_code_"),
            @DataValidate(name = "仓库类型", value = "type_"),
            @DataValidate(name = "仓库", value = "cw_code_")})
    public boolean deleteCWCode(IHandle handle, DataRow headIn) {
        EntityOne.open(handle, ShopCWCodeEntity.class, headIn.getString("shop_code_"), headIn.getString("type_"), headIn.getString("cw_code_"))
                .delete();
        return true;
    }

    /**
     * Prints the getShopCode numbering steps for corp 911001 and max code 911001-011, which end at
     * 911001-012. It then prints a plain substring that gives the same "012" tail, and calls
     * ServiceSign.buildSourceCode for this class.
     */
    public static void main(String[] args) {
        String corpNo = "911001";
        System.out.println(corpNo.length());

        String maxCode = "911001-011";
        String increment = Utils.copy(maxCode, corpNo.length() + 2, maxCode.length() - corpNo.length() - 1);
        System.out.println(increment);
        int seq = Utils.strToIntDef(increment, 0) + 1;
        System.out.println(seq);
        String seqText = "000" + Utils.intToStr(seq);
        String result = corpNo + "-" + Utils.copy(seqText, seqText.length() - 2, 3);
        System.out.println(result);

        System.out.println("00012".substring(2, 5));

        ServiceSign.buildSourceCode(SvrLinkShop.class);
    }
}
