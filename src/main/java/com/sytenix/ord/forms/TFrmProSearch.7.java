package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.utils.CrmTools;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {

    public void setFollow() throws IOException {
        PrintWriter out = this.getResponse().getWriter();
        Map<String, Object> result = new HashMap<>();
        String corpNo = this.getRequest().getParameter("corpNo");
        // The empty-corp case answers with JSON, while success answers with plain text.
        if (corpNo == null || "".equals(corpNo)) {
            result.put("msg", Lang.as("供应商帐套不允许为空！"));
            out.print(JsonTool.toJson(result));
            return;
        }
        // Any value other than the exact string "true", including a missing parameter, is treated
        // as unfollow.
        boolean isFollow = "true".equals(this.getRequest().getParameter("follow"));
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getBookInfo());
        mongo.add("where corpNo_='%s'", this.getCorpNo());
        mongo.open();
        // A document is created for this corp when none exists, so the follow set has somewhere to
        // be stored.
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", this.getCorpNo());
        }
        Set<Object> items = mongo.assignSet("loveList_");
        mongo.edit();
        if (!isFollow) {
            // Removing a corp that is not followed leaves the set unchanged. Adding one twice
            // keeps a single entry.
            items.remove(corpNo);
        } else {
            items.add(corpNo);
        }
        mongo.setValue("loveList_", items);
        mongo.post();
        // corpNo comes from the request and is echoed back, so it is HTML-escaped first.
        out.print(String.format("【%s】 %s！", escapeHtml(corpNo), (isFollow ? Lang.as("关注成功") : Lang.as("已取消关注"))));
    }

    /**
     * Replaces the five HTML-special characters with entities, e.g. a<b&c becomes a&lt;b&amp;c.
     * Other characters pass through unchanged.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private DataSet getSupInfo() throws DataValidateException {
        DataSet searchData = getSupLink();
        DataSet mailData = getSupMail();
        while (mailData.fetch()) {
            // Subscribed suppliers are merged into the authorized list. When a VineCorp_ appears
            // in both lists, the authorized row is kept.
            if (!searchData.locate("VineCorp_", mailData.getString("VineCorp_"))) {
                searchData.append();
                searchData.copyRecord(mailData.current());
            }
        }
        return searchData;
    }

    // 获取已授权供应商清单
    private DataSet getSupLink() throws DataValidateException {
        ServiceSign svr = ScmServices.TAppSupInfo.getSupLink.callLocal(this);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        } else {
            return svr.dataOut();
        }
    }

    // 获取已订阅供应商清单
    private DataSet getSupMail() throws DataValidateException {
        ServiceSign svr = ScmServices.TAppSupInfo.getSupMail.callLocal(this);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        } else {
            DataSet dataOut = svr.dataOut();
            // The current corp is removed from its own subscribed list. locate stops at the first
            // match, so only one such row is deleted.
            if (dataOut.locate("VineCorp_", getCorpNo())) {
                dataOut.delete();
            }
            return dataOut;
        }
    }

    // 获取关注的供应商清单
    private DataSet getSupFollow() throws DataValidateException {
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getBookInfo());
        mongo.add("where corpNo_='%s'", this.getCorpNo());
        mongo.open();
        if (mongo.eof()) {
            return new DataSet();
        }
        Set<Object> items = mongo.assignSet("loveList_");
        // With no document or an empty follow set, an empty DataSet is returned and the subscribed
        // list is not fetched.
        if (items == null || items.size() == 0) {
            return new DataSet();
        } else {
            DataSet dataMail = getSupMail();
            DataSet dataFollow = new DataSet();
            // Followed corps that are not in the subscribed list are dropped. The result holds
            // only subscribed suppliers, in the set's iteration order.
            for (Object corpNo : items) {
                if (dataMail.locate("VineCorp_", corpNo)) {
                    dataFollow.append();
                    dataFollow.copyRecord(dataMail.current());
                }
            }
            return dataFollow;
        }
    }

    private void updateShop(AbstractPage jspPage, ShoppingImpl shop, String supCode)
            throws DataValidateException, SupNotFindException {
        // The supplier's corp number is resolved first. An unknown supCode then throws
        // SupNotFindException before the cached supplier code or the search buffer is changed.
        String supCorpNo = getSupCorpNo(supCode);
        // 2、若购物车已存在，且购物车抬头同当前所选供应商相同，则跳过改变购物车代码
        ShoppingRecord record = shop.read(TBType.DE);
        // The method returns early only when a DE cart already exists and the cached supplier code
        // equals the requested one. With no cart it always goes on, even for the same supplier.
        if (record != null) {
            if (supCode.equals(getSupCode(jspPage))) {
                return;
            }
        }
        // 3、更改购物车上游供应商
        RemoteToken config = new RemoteToken(this, supCorpNo);
        // 变更购物车代码，并将缓存的搜索记录清空
        setSupCode(supCode);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
            // The brand filter is cleared and the search is reset to "*". This keeps the next
            // product search from keeping the previous supplier's filters.
            buff.setValue("brand", "");
            buff.setValue("searchText", "*");
        }
        // 9、若购物车抬头在采购总部已产生，将采购总部的抬头直接修过来，并更新抬头人员、日期
        DataRow searchHead = new DataRow();
        searchHead.setValue("CusCorpNo_", getCorpNo());
        searchHead.setValue("Status_", 0);
        // At most one record is requested, and only its TBNo_ is used afterwards.
        searchHead.setValue("MaxRecord_", 1);
        searchHead.setValue("AppUser_", getUserCode());
        ServiceSign searchSvr = TradeServices.TAppTranDE.search.callRemote(config, searchHead);
        if (searchSvr.isFail()) {
            throw new DataValidateException(searchSvr.message());
        }
        DataSet searchData = searchSvr.dataOut();
        if (searchData.eof()) {
            // 11、若不存在，则在采购总部新建购物车抬头，将信息更新好即可
            // 12、在购物车产生记录
            ServiceSign appendSvr = TradeServices.TAppTranDE.append.callRemote(config,
                    DataRow.of("CusCorpNo_", getCorpNo(), "operator_", getUserCode()));
            if (appendSvr.isFail()) {
                throw new DataValidateException(appendSvr.message());
            }
            String tbNo = appendSvr.dataOut().head().getString("TBNo_");
            // A freshly appended cart is recorded with 0 lines.
            shop.write(TBType.DE, tbNo, 0);
            // 记录返回购物车使用的单号
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
                buff.setValue("tbNo", tbNo);
            }
            return;
        }
        // 10、若存在，则更新日期要求
        String tbNo = searchData.getString("TBNo_");
        ServiceSign downloadSvr = TradeServices.TAppTranDE.download.callRemote(config,
                DataRow.of("TBNo_", tbNo));
        if (downloadSvr.isFail()) {
            throw new DataValidateException(downloadSvr.message());
        }
        DataSet downloadData = downloadSvr.dataOut();
        DataSet modifyData = new DataSet();
        modifyData.appendDataSet(downloadData, true);
        modifyData.head().setValue("TBDate_", new FastDate());
        // The receive date is today plus 3 days, e.g. an order dated the 10th asks for receipt on
        // the 13th.
        modifyData.head().setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));
        modifyData.head().setValue("operator_", getUserCode());
        ServiceSign modifySvr = TradeServices.TAppTranDE.modify.callRemote(config, modifyData);
        if (modifySvr.isFail()) {
            throw new DataValidateException(modifySvr.message());
        }

        // The cart is downloaded again after modify, so the count written to the shopping record
        // reflects the saved line rows.
        ServiceSign reloadSvr = TradeServices.TAppTranDE.download.callRemote(config,
                DataRow.of("TBNo_", tbNo));
        if (reloadSvr.isFail()) {
            throw new DataValidateException(reloadSvr.message());
        }
        shop.write(TBType.DE, tbNo, reloadSvr.dataOut().size());
        // 记录返回购物车使用的单号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
            buff.setValue("tbNo", tbNo);
        }
    }

    // 缓存最后一次所选的供应商代码
    private void setSupCode(String supCode) throws DataValidateException {
        // An empty supplier code is rejected before anything is written to the buffer.
        if (supCode == null || "".equals(supCode)) {
            throw new DataValidateException(Lang.as("上游供应商代码不允许为空！"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.SupCode")) {
            // The cached supplier code expires after 8 * 60 * 60 = 28800 seconds, i.e. 8 hours.
            buff.setExpires(8 * 60 * 60);
            buff.setValue("supCode", supCode);
        }
    }

    private String getSupCode(AbstractPage jspPage) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.SupCode")) {
            return jspPage.getValue(buff, "supCode");
        }
    }

    // 获取供应商的帐套代码
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        return MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
    }

    private String getLinkCard(String supCorpNo) {
        return CrmTools.getLinkCard(this, supCorpNo, this.getCorpNo());
    }

    public IPage getProductInfo() {
        final UICustomPage jspPage = new UICustomPage(this);
        // 添加到历史记录中
        jspPage.addScriptCode(html -> html.println("recoverHistory_new('content', 'productInfo_%s')", this.getCorpNo()));
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
                String searchText = jspPage.getValue(buff, "searchText");
                String supCode = jspPage.getValue(buff, "supCode");
                String brand = jspPage.getValue(buff, "brand");
                String class1 = jspPage.getValue(buff, "class1");
                String class2 = jspPage.getValue(buff, "class2");
                String class3 = jspPage.getValue(buff, "class3");
                String salesStatus = jspPage.getValue(buff, "salesStatus");
                String pattern = jspPage.getValue(buff, "pattern");

                // An empty search text becomes the "*" wildcard.
                if ("".equals(searchText)) {
                    searchText = "*";
                }
                // 传至商城服务的参数
                DataRow headIn = new DataRow();
                headIn.setValue("SearchText_", searchText);
                headIn.setValue("SupCode_", supCode);
                // The sales status is only applied in the 促销 pattern. "99" and "98" map to the
                // sales_ and PartViewTop_ flags, and any other code is passed through as
                // SalesStatus_.
                if (!"".equals(salesStatus) && Lang.as("促销").equals(pattern)) {
                    if ("99".equals(salesStatus)) {
                        headIn.setValue("sales_", 1);
                    } else if ("98".equals(salesStatus)) {
                        headIn.setValue("PartViewTop_", true);
                    } else {
                        headIn.setValue("SalesStatus_", salesStatus);
                    }
                } else if (Lang.as("品牌").equals(pattern)) {
                    headIn.setValue("Brand_", brand);
                } else if (Lang.as("类别").equals(pattern)) {
                    // A class level that is empty or "*" is left out, so that level does not
                    // filter.
                    if (!"".equals(class1) && !"*".equals(class1)) {
                        headIn.setValue("Class1_", class1);
                    }
                    if (!"".equals(class2) && !"*".equals(class2)) {
                        headIn.setValue("Class2_", class2);
                    }
                    if (!"".equals(class3) && !"*".equals(class3)) {
                        headIn.setValue("Class3_", class3);
                    }
                }
                ServiceSign svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();

                // linkCard is true when getLinkCard returns an empty string. In that case every
                // product row's GoodUP_ is overwritten with the 未授权 text.
                boolean linkCard = "".equals(getLinkCard(getSupCorpNo(supCode)));
                if (linkCard) {
                    dataOut.first();
                    while (dataOut.fetch()) {
                        dataOut.setValue("GoodUP_", Lang.as("未授权"));
                    }
                }

                UIGroupBox uiProductBox = new UIGroupBox(jspPage.getContent());
                uiProductBox.setCssClass("mallIndexList");
                showProduct(jspPage, supCode, dataOut, uiProductBox, linkCard, "productInfo_" + getCorpNo(),
                        "getProductInfo");
            }
            return jspPage;
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

}
