/*
 * Lists a supplier's products for a customer and runs across two accounts. getSupPartList runs in
 * the customer's account: it resolves the supplier through MySupCorpInfo and requires a linked,
 * final record from ApiLinkCard2. It then writes customer-side values (corp number, discount,
 * customer code, price level, user, price visibility) into headIn and calls callSupPartList
 * remotely in the supplier's account. callSupPartList builds a MySQL query from the headIn
 * filters, joining stock, shared brands and active promotions. It then removes area-controlled
 * parts, fills stock text and prices for the price level and adds Mongo sales counts.
 * Implementations of the nested plugin interface can extend the query's where and select text and
 * post-process the result.
 */
package com.sytenix.cus.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.pdm.services.SelectProduct_forOrd;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.csp.api.ApiLinkCard2;
import site.diteng.csp.api.CspServer;

/**
 * Prototype scope gives each bean lookup its own instance; the only injected state is
 * serverConfig, read by callSupPartList.
 */
@LastModified(name = "张三", date = "2024-01-22")
@Component
@Scope("prototype")
public class TAppSupPartInfo implements IService {
    private static final Logger log = LoggerFactory.getLogger(TAppSupPartInfo.class);
    /**
     * The industry from this config picks the stock source: "csm" reads t_entrust_partstock,
     * anything else reads PartStock.
     */
    @Autowired
    private ServerConfig serverConfig;

    /**
     * 取得上游商品列表（远程调用上游帐套查询）
     *
     * @param handle 上下文
     */
    @DataValidate("SupCode_")
    public DataSet getSupPartList(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException, ServiceExecuteException, SupNotFindException {
        // my.open resolves the supplier by code and customer type. The discount, customer code and
        // price level read from it are later copied into headIn, because callSupPartList runs
        // under the supplier's handle and reads them back from there.
        String supCode = headIn.getString("SupCode_");
        int cusType = headIn.getInt("CusType_");
        MySupCorpInfo my = new MySupCorpInfo(handle);
        my.open(supCode, cusType);
        String supCorpNo = my.getSupCorpNo();
        String cusCorpNo = handle.getCorpNo();
        double discount = my.getDiscount();
        String cusCode = my.getCusCode();
        int outUPLevel = my.getOutUPLevel();

        // stopRun throws when its condition is true, so both account numbers must be non-empty
        // before any remote call is made.
        DataValidateException.stopRun(Lang.as("上游帐套不允许为空"), Utils.isEmpty(supCorpNo));
        DataValidateException.stopRun(Lang.as("下游帐套不允许为空"), Utils.isEmpty(cusCorpNo));

        // 判断是否已经走完互联流程
        DataSet linkCard = CspServer.target(ApiLinkCard2.class)
                .Download(handle, DataRow.of("SupCode_", supCorpNo, "CusCode_", cusCorpNo))
                .elseThrow();
        // An empty link result means no link exists, and Final_ false means the link is not yet
        // effective; either one aborts before the supplier account is contacted.
        if (linkCard.eof())
            throw new DataValidateException(String.format(Lang.as("你还未与上游 %s 进行互联！"), supCorpNo));
        if (!linkCard.getBoolean("Final_"))
            throw new DataValidateException(String.format(Lang.as("你与上游 %s 互联的互联关系未生效！"), supCorpNo));

        ReportOptions app = new ReportOptions(handle);
        // showInUP is false only when the report option is upHide; the supplier side then zeroes
        // every price column of the result.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;

        headIn
                .setValue("CusCorpNo_", cusCorpNo)
                .setValue("Discount_", discount)
                .setValue("CusCode_", cusCode)
                .setValue("OutUPLevel_", outUPLevel)
                .setValue("OriginalUserCode_", handle.getUserCode())
                .setValue("showInUP", showInUP);
        // The token targets the supplier's account, so callSupPartList runs there with the
        // enriched headIn, and its dataOut is returned unchanged.
        RemoteToken config = new RemoteToken(handle, supCorpNo);
        return CrmServices.TAppSupPartInfo.callSupPartList.callRemote(config, headIn).dataOut();
    }

    //在上游帐套中查询可供下游采购的商品
    public DataSet callSupPartList(IHandle handle, DataRow headIn) throws DataValidateException, ServiceExecuteException, WorkingException {
        // The handle here belongs to the supplier's account, so its corp number is the supplier;
        // the customer's corp number comes only from headIn.
        String supCorpNo = handle.getCorpNo();
        String cusCorpNo = headIn.getString("CusCorpNo_");
        double discount = headIn.getDouble("Discount_");
        String cusCode = headIn.getString("CusCode_");
        int outUPLevel = headIn.getInt("OutUPLevel_");
        boolean isCsm = "csm".equals(serverConfig.getIndustry().toLowerCase());

        //取得共享给下游的商品品牌
        CusPartInfoSession cusPart = Application.getBean(CusPartInfoSession.class);
        // These shared brands limit the query only when the caller gives no Brand_.
        Set<String> brands = cusPart.getSupShareBrand(handle, cusCorpNo);
        // Loads all of the supplier's Mongo part rows with sales_ above zero once; each result row
        // is later matched by partCode_ to copy its sales count.
        MongoQuery mongo = new MongoQuery(handle);
        mongo.add("select * from %s", MongoTable.getPartInfo());
        mongo.add("where corpNo_='%s'", supCorpNo);
        mongo.add("and sales_>0");
        mongo.open();

        BuildQuery query = new BuildQuery(handle);
        // 临时变量，统计是否选中查找条件
        int total = 0;
        // 查询商品资料
        query.byField("pi.CorpNo_", supCorpNo);
        // Parts with Used_ of 2 or more, or OnlineSale_ of 2 or more, are always excluded.
        query.byParam("pi.Used_<2");
        //下架商品无法下单
        query.byParam("pi.OnlineSale_<2");
        // 热销商品
        if (headIn.hasValue("PartViewTop_")) {
            query.byParam("pi.PartViewTop_<>0");
            total++;
        }
        if (headIn.hasValue("Brand_")) {
            query.byField("pi.Brand_", headIn.getString("Brand_"));
            total++;
        } else {
            query.byRange("pi.Brand_", brands.toArray(new String[0]));
        }
        if (headIn.hasValue("PushMonth_")) {
            query.byField("pi.PushMonth_", headIn.getString("PushMonth_"));
            total++;
        }
        if (headIn.hasValue("Class1_")) {
            query.byField("pi.Class1_", headIn.getString("Class1_"));
            total++;
        }
        if (headIn.hasValue("Class2_")) {
            query.byField("pi.Class2_", headIn.getString("Class2_"));
            total++;
        }
        if (headIn.hasValue("Class3_")) {
            query.byField("pi.Class3_", headIn.getString("Class3_"));
            total++;
        }
        // Only a SalesStatus_ above -2 filters. The same test later adds the partsalessort join
        // and the sales-sort order, and all three must stay in step.
        if (headIn.hasValue("SalesStatus_") && headIn.getInt("SalesStatus_") > -2) {
            query.byField("pi.SalesStatus_", headIn.getInt("SalesStatus_"));
            total++;
        }
        // SupPart_ takes precedence over IsCollect_. The collected-part codes come from the
        // customer's account through a second remote call.
        if (headIn.hasValue("SupPart_")) {
            query.byField("pi.Code_", headIn.getString("SupPart_"));
            total++;
        } else if (headIn.hasValue("IsCollect_")) {
            // 关注的商品
            DataSet dataOut = CrmServices.TAppCusShareBrand.getCollectPartList.callRemote(
                    new RemoteToken(handle, cusCorpNo),
                    DataRow.of("SupCorpNo_", supCorpNo)).dataOut();
            String[] arr = dataOut.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .toArray(String[]::new);
            // With no collected parts, an ok DataSet holding only a prompt message is returned,
            // and the product query is skipped.
            if (Utils.isEmpty(arr))
                return new DataSet().setMessage(Lang.as("请您根据需要选择符合条件的商品")).setOk();
            query.byRange("pi.Code_", arr);
        }
        // The plugin list is fetched once and used at three points: extra where conditions here,
        // extra select columns after the built-in columns, and post-processing after all in-memory
        // filtering.
        List<TAppSupPartInfo.Plugin_TAppSupPartInfo_callSupPartList> pluginsList = PluginFactory.getPlugins(handle, Plugin_TAppSupPartInfo_callSupPartList.class);
        pluginsList.forEach(item -> item.callSupPartList_attachWhere(handle, query, headIn));

        // 选择搜索类型进行查询
        if (headIn.hasValue("SearchText_")) {
            // A search of "*" applies no text filter but still raises total, which lifts the
            // 100-row cap.
            String searchText = Utils.safeString(Utils.trim(headIn.getString("SearchText_")));
            // 输入 * 时不按搜索文字过滤
            if (!"*".equals(searchText)) {
                // Text that stringAsList turns into a list is matched exactly against part codes.
                List<String> codes = DitengCommon.stringAsList(searchText);
                if (codes.size() > 0) {
                    query.byRange("pi.Code_", codes.toArray(new String[0]));
                } else if (Utils.pos(" ", searchText) > 0) {
                    query.byParam(String.format("concat(pi.Desc_,pi.Spec_) like '%%%s%%' ",
                            Utils.replace(searchText, " ", "%")));
                } else {
                    // Any other text is matched by byLink across brand, class, code, description,
                    // spec, pinyin, barcode and other identifier columns.
                    query.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_",
                                    "pi.Code_", "pi.Desc_", "pi.Spec_",
                                    "pi.PYCode_", "pi.Barcode_", "pi.OldBarcode_",
                                    "pi.IDCode_", "pi.BoxCode_", "pi.OldCode_"},
                            searchText);
                }
            }
            total++;
        }
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        if (headIn.hasValue("Classify_")) {
            // Classify_ 1 excludes type 2, -1 excludes type 1, and any other value matches
            // exactly. A value of 1 also switches the promotion subquery to grouping by model.
            if (headIn.getInt("Classify_") == 1) {
                query.byParam("pi.Classify_<>2");
            } else if (headIn.getInt("Classify_") == -1) {
                query.byParam("pi.Classify_<>1");
            } else {
                query.byField("pi.Classify_", headIn.getInt("Classify_"));
            }
            total++;
        }
        if (headIn.hasValue("Marque_")) {
            query.byField("pi.Marque_", headIn.getString("Marque_"));
            total++;
        }

        // The bounds are checked as numeric before getDouble reads them. A single bound becomes an
        // open-ended comparison on ListUP_.
        if (headIn.hasValue("PriceFrom_") && headIn.hasValue("PriceTo_")) {
            DataValidateException.stopRun(Lang.as("最低价查询条件请输入数字"), Utils.isNotNumeric(headIn.getString("PriceFrom_")));
            DataValidateException.stopRun(Lang.as("最高价查询条件请输入数字"), Utils.isNotNumeric(headIn.getString("PriceTo_")));
            query.byBetween("pi.ListUP_", headIn.getDouble("PriceFrom_"), headIn.getDouble("PriceTo_"));
        } else if (headIn.hasValue("PriceTo_")) {
            DataValidateException.stopRun(Lang.as("最高价查询条件请输入数字"), Utils.isNotNumeric(headIn.getString("PriceTo_")));
            query.byParam(String.format("pi.ListUP_<=%s", headIn.getDouble("PriceTo_")));
        } else if (headIn.hasValue("PriceFrom_")) {
            DataValidateException.stopRun(Lang.as("最低价查询条件请输入数字"), Utils.isNotNumeric(headIn.getString("PriceFrom_")));
            query.byParam(String.format("pi.ListUP_>=%s", headIn.getDouble("PriceFrom_")));
        }

        // 如果未选中任何查询条件，默认显示100条记录
        if (total == 0)
            query.setMaximum(100);
        // Column text is appended in order. The last built-in column has no trailing comma, so the
        // optional CusPart_ column and any plugin columns must each supply their own leading
        // comma, and they land before "from".
        query.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Barcode_,pi.OldBarcode_,");
        query.add("pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.PushMonth_,pi.Remark_,pi.FileNum_,pi.Classify_,pi.Option_,");
        query.add("pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.ShareRate_,pi.LowerShelf_,sp.TBNo_,");
        query.add("pi.InUP_,pi.OutUP_,pi.OutUP2_,pi.ListUP_,pi.VipUP_,pi.SalesStatus_,b.StockShare_,");
        if (isCsm) {
            query.add("eps.stock_ as Stock_,eps.avai_stock_ as AvaiStock_");
        } else {
            query.add("ps.Stock_,ps.AvaiStock_");
        }
        if (headIn.hasValue("SetUpComparison"))
            query.add(",pc.CusPart_");
        pluginsList.forEach(item -> item.callSupPartList_attachSelect(handle, query, headIn));

        query.add("from %s pi ", "PartInfo");
        if (isCsm) {
            query.add("inner join %s eps on eps.corp_no_=pi.CorpNo_ and eps.code_=pi.Code_", "t_entrust_partstock");
        } else {
            query.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        }
        // The left join keeps parts that have no customer-specific code, which then have a null
        // CusPart_.
        if (headIn.hasValue("SetUpComparison"))
            query.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pc.PartCode_=pi.Code_",
                "part_cus", supCorpNo, Utils.safeString(cusCorpNo));
        // 限制品牌
        query.add("inner join %s b on pi.Brand_=b.Brand_ and pi.CorpNo_=b.CorpNo_ " +
            "and b.ShareMode_>0", "SCMSupBrand");

        // Classify_ 为 1 时按型号汇总促销单
        if (headIn.getInt("Classify_") == 1) {
            query.add("left join (select (case when ifnull(p.Marque_,'')='' then b.PartCode_ else p.Marque_ end) as PartCode_,");
            query.add("b.CorpNo_,b.TBNo_ from %s b", "SalesPromotionB");
            query.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        } else {
            query.add("left join (select distinct b.CorpNo_,b.PartCode_,h.TBNo_ from %s b", "SalesPromotionB");
        }
        // Only final lines of promotions that have not yet ended and whose PriceType_ equals the
        // customer's price level count. The outer left join keeps parts with no promotion, which
        // get a null TBNo_.
        query.add("inner join %s h", "SalesPromotionH");
        query.add("on b.CorpNo_='%s' and b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and b.Final_=true " +
            "and h.EndDate_>=now() and h.PriceType_='%s'", supCorpNo, outUPLevel);
        if (headIn.getInt("Classify_") == 1) {
            query.add("group by (case when ifnull(p.Marque_,'')='' then b.PartCode_ else p.Marque_ end))sp");
        } else {
            query.add(")sp");
        }
        query.add("on sp.CorpNo_='%s' and sp.PartCode_=pi.Code_", supCorpNo);

        //连接partsalessort以销售状态排序
        if (headIn.hasValue("SalesStatus_") && headIn.getInt("SalesStatus_") > -2) {
            query.add("inner join %s pt on pt.CorpNo_=pi.CorpNo_ and pt.PartCode_=pi.Code_", "partsalessort");
        }
        // 过滤一些特殊的商品
        query.byParam("pi.Code_<>'{01}'");
        query.byParam("pi.Code_<>'{02}'");
        query.byParam("pi.Code_<>'{03}'");
        query.byParam("pi.Code_<>'{04}'");
        query.byParam("pi.Code_<>'{05}'");
        // Ordering follows the filter in use: PartViewTop_ first, then sales sort for a
        // SalesStatus_ filter. Otherwise the text columns are ordered by their GBK conversion,
        // which orders Chinese text differently from the column's own collation.
        if (headIn.hasValue("PartViewTop_"))
            query.setOrderText("order by pi.PartViewTop_");
            //存在销售状态查询条件
        else if (headIn.hasValue("SalesStatus_") && headIn.getInt("SalesStatus_") > -2) {
            query.setOrderText("order by pt.It_ desc,pt.PartCode_");
        } else {
            query.setOrderText(
                    "order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk)," +
                            "convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        }
        // The read-only open still allows the in-memory deletes and value changes below; nothing
        // is written back.
        DataSet cdsTmp = query.openReadonly();

        // 去除，有隐藏的商品
        DataSet dataControl = cusPart.getAreaControl(handle, supCorpNo, cusCode);
        while (cdsTmp.fetch()) {
            if (dataControl.locate("PartCode_", cdsTmp.getString("Code_")))
                cdsTmp.delete();
        }

        // The price level is also returned in the head so the caller can tell which price GoodUP_
        // holds.
        cdsTmp.head().setValue("OutUPLevel_", outUPLevel);

        boolean avaiStockOption = AvailableStockOption.isOn(handle, supCorpNo);
        boolean showInUP = headIn.getBoolean("showInUP");
        long start = System.currentTimeMillis();
        // Rewinds after the previous pass, which ended at the end of the data.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            cdsTmp.setValue("PartCode_", cdsTmp.getString("Code_"));
            // 分享库存时才显示库存
            if (cdsTmp.getBoolean("StockShare_")) {
                // 根据可用库存选项取库存
                double stockNum = avaiStockOption ? cdsTmp.getDouble("AvaiStock_") : cdsTmp.getDouble("Stock_");
                if (stockNum < 0)
                    stockNum = 0f;
                if (stockNum <= cdsTmp.getDouble("ShareRate_"))
                    cdsTmp.setValue("Stock_", Utils.floatToStr(stockNum));
                else
                    cdsTmp.setValue("Stock_", Lang.as("有货"));
                cdsTmp.setValue("HasStock", stockNum > 0);
            } else {
                cdsTmp.setValue("Stock_", "");
            }
            // For Classify_ 1 rows, each price becomes a "low-high" range string built from
            // Option_. The discounted-price step below relies on this format.
            if (cdsTmp.getInt("Classify_") == 1) {
                // 单价
                String option = cdsTmp.getString("Option_");
                cdsTmp.setValue("InUP_", SelectProduct_forOrd.buildRangePrice(option, "InUP_"));
                cdsTmp.setValue("ListUP_", SelectProduct_forOrd.buildRangePrice(option, "ListUP_"));
                cdsTmp.setValue("VipUP_", SelectProduct_forOrd.buildRangePrice(option, "VipUP_"));
                cdsTmp.setValue("OutUP2_", SelectProduct_forOrd.buildRangePrice(option, "OutUP2_"));
                cdsTmp.setValue("OutUP_", SelectProduct_forOrd.buildRangePrice(option, "OutUP_"));
            }

            // 处理取价级别
            switch (outUPLevel) {
                case 0: // 普通售价
                    cdsTmp.setValue("GoodUP_", cdsTmp.getString("OutUP_"));
                    cdsTmp.setValue("OutUP2_", cdsTmp.getString("OutUP2_"));
                    cdsTmp.setValue("ListUP_", cdsTmp.getString("ListUP_"));
                    break;
                case 1: // 超市售价
                    cdsTmp.setValue("GoodUP_", cdsTmp.getString("OutUP2_"));
                    cdsTmp.setValue("ListUP_", cdsTmp.getString("ListUP_"));
                    break;
                case 2: // 零售价
                    cdsTmp.setValue("GoodUP_", cdsTmp.getString("ListUP_"));
                    cdsTmp.setValue("ListUP_", cdsTmp.getString("ListUP_"));
                    break;
                case 3: // 卖场售价
                    cdsTmp.setValue("GoodUP_", cdsTmp.getString("InUP_"));
                    cdsTmp.setValue("OutUP_", cdsTmp.getString("OutUP_"));
                    cdsTmp.setValue("OutUP2_", cdsTmp.getString("OutUP2_"));
                    cdsTmp.setValue("ListUP_", cdsTmp.getString("ListUP_"));
                    break;
                case 4: // vip 售价
                    cdsTmp.setValue("GoodUP_", cdsTmp.getString("VipUP_"));
                    cdsTmp.setValue("ListUP_", cdsTmp.getString("ListUP_"));
                    break;
                default:
                    throw new DataValidateException(Lang.as("非法的销售取价类别: ") + outUPLevel);
            }
            cdsTmp.setValue("Discount_", discount);
            // 计算折后价
            if (cdsTmp.getInt("Classify_") == 1) {
                String[] goodUP = cdsTmp.getString("GoodUP_").split("-");
                String oriUP = String.format("%s-%s",
                        Utils.formatFloat("#.####", Utils.strToDoubleDef(goodUP[0], 0D)),
                        Utils.formatFloat("#.####", Utils.strToDoubleDef(goodUP[1], 0D)));
                cdsTmp.setValue("OriUP_", oriUP);
            } else {
                cdsTmp.setValue("OriUP_", Utils.roundTo(cdsTmp.getDouble("GoodUP_") * discount, -4));
            }
            // Zeroing happens after the prices are derived, so hidden prices are cleared from
            // every column, including the discount.
            if (!showInUP) {
                cdsTmp.setValue("Discount_", 0);
                cdsTmp.setValue("OriUP_", 0);
                cdsTmp.setValue("ListUP_", 0);
                cdsTmp.setValue("GoodUP_", 0);
                cdsTmp.setValue("OutUP_", 0);
                cdsTmp.setValue("OutUP2_", 0);
                cdsTmp.setValue("VipUP_", 0);
                cdsTmp.setValue("InUP_", 0);
            }
            // 补充设置销量数量
            if (mongo.locate("partCode_", cdsTmp.getString("Code_"))) {
                cdsTmp.setValue("sales_", mongo.getInt("sales_"));
            }
            // 根据需要过滤无销量的商品
            if (headIn.hasValue("sales_") && cdsTmp.getInt("sales_") == 0) {
                cdsTmp.delete();
            }
        }

        // Plugins see the dataset after area control, pricing and sales filtering, so their
        // changes are final.
        for (Plugin_TAppSupPartInfo_callSupPartList item : pluginsList) {
            item.callSupPartList_afterOpen(handle, headIn, cdsTmp);
        }

        // start is taken just before the pricing pass, so the logged time covers in-memory
        // processing only, not the SQL query.
        log.debug("上游商品笔数：{}，有效商品数量：{}，查询耗时：{}", cdsTmp.size(), cdsTmp.size(), System.currentTimeMillis() - start);
        String message = "";
        // With PartViewTop_ set, a message appears only when nothing was found. Otherwise a
        // non-empty result gets a count message and an empty one gets no text.
        if (headIn.getBoolean("PartViewTop_")) {
            if (cdsTmp.size() == 0)
                message = Lang.as("请您根据需要选择符合条件的商品");
        } else if (cdsTmp.size() != 0) {
            message = String.format(Lang.as("共找到 %s 件符合查询条件相关的商品"), cdsTmp.size());
        }

        cdsTmp.head().setValue("message", message);
        // State 1 marks the result as successful for the remote caller.
        return cdsTmp.setState(1).disableStorage();
    }

    /**
     * Plugins are found per handle through PluginFactory. attachWhere runs before the search-text
     * conditions are added, attachSelect runs after the built-in columns, and afterOpen receives
     * the final dataset.
     */
    public interface Plugin_TAppSupPartInfo_callSupPartList extends Plugin {

        void callSupPartList_attachWhere(IHandle handle, BuildQuery query, DataRow headIn);

        void callSupPartList_attachSelect(IHandle handle, BuildQuery query, DataRow headIn);

        String callSupPartList_salesCode(IHandle handle, String code);

        void callSupPartList_afterOpen(IHandle handle, DataRow headIn, DataSet dataOut) throws ServiceExecuteException;
    }
}
