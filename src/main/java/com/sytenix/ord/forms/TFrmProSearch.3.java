package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.phone.Block117;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.cus.services.SupPartInfoAgent;
import com.sytenix.ord.forms.ui.UIProSearchTitle;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.other.OurInfoAgent;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.BlockAD;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.OaServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;

/**
 * 在线订货-商品查询
 * 
 */
@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {
    private static final Logger log = LoggerFactory.getLogger(TFrmProSearch.class);
    @Autowired
    private ImageConfig imageConfig;
    @Autowired
    private SupPartInfoAgent supPartInfoAgent;

    /**
     * Builds the online ordering home page for the current supplier. It contains the class list,
     * ads, contact, favourites and news links, and up to one section per part list. The supplier
     * can be switched via the "code" parameter.
     */
    public IPage mallIndex() {
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");
        jspPage.addScriptFile("js/mallIndex.js");
        jspPage.addCssFile("css/mallIndex.css");
        jspPage.addCssFile("js/swiper/swiper2.css");
        jspPage.addScriptFile("js/swiper/swiper2.min.js");
        jspPage.addScriptFile("jui/phone/phone-block.js");

        // 设置抬头
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货"));
        jspPage.addScriptCode((html) -> {
            html.println("initSwiper();");
            html.println("$('.block601').css('position', 'relative');");
            html.println("setTimeout(function(){"); // 隐藏右侧浮动条
            html.println("  $('#rightSide').hide();");
            html.println("    $('.titel_top img').css('margin-left','6em');");
            html.println("    $('.logo_box').css('width','23.2em');");
            html.println("},200);");
        });
        try {
            TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
            String newSupCode = this.getRequest().getParameter("code");
            // A non-empty "code" parameter switches the default supplier before the supplier code
            // is read below, so the page opens on the newly chosen supplier.
            if (newSupCode != null && !"".equals(newSupCode)) {
                ts.saveEasyDefaultBook(newSupCode);
            }
            String supCode = MallConfig.getSupCode(this);
            // With no supplier configured, one is picked and stored as the default so later
            // requests find it.
            if (supCode == null || "".equals(supCode)) {
                supCode = ts.getAndSetDefaultBook();
            }
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            this.updateShop(jspPage, shop, supCode);
            ShoppingRecord record = shop.read(TBType.DE);
            // Stores the current order number where TFrmTranDE.modify reads it, so that form edits
            // the same order this page shops into.
            try (MemoryBuffer tbBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
                tbBuff.setValue("tbNo", record.getTbNo());
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProSearch")) {
                var searchText = jspPage.getValue(buff, "searchBox");
                // 更新buff
                String submit = this.getRequest().getParameter("submit");
                // A search submit only saves the text and redirects to commoditySearch. Nothing
                // below is built for that request.
                if (submit != null) {
                    buff.setValue("searchBox", searchText);
                    return new RedirectPage(this, String.format("TFrmProSearch.commoditySearch?code=%s&submit=true", supCode));
                }
                // The message is shown once. It is cleared right after being read so a reload does
                // not repeat it.
                if (buff.hasValue("msg")) {
                    jspPage.setMessage(buff.getString("msg"));
                    buff.setValue("msg", "");
                }
            }
            
            // 获取供应商成员编号
            String supCorpNo = this.getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // 调用服务获取供应商共享的商品类别
            ServiceSign classSvr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);
            // 标题
            UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
            searchTitle.setAction("TFrmProSearch.mallIndex");
            searchTitle.setFormId("form2");

            // search brand_logo
            OurInfoAgent bookAgent = Application.getBean(OurInfoAgent.class);
            String cropLogo = bookAgent.getCorpLogo(this, supCorpNo);
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            // The default "no logo" image is not shown as the supplier logo.
            if (!imageConfig.newDefaultCorpNoLogo().equals(cropLogo)) {
                searchTitle.setImg(cropLogo);
            }
            // 二部分
            UIGroupBox content = new UIGroupBox(jspPage.getContent());
            content.setId("content");
            // 左侧商品类别、广告、联系方式和新闻
            UIGroupBox uiAd = new UIGroupBox(content);
            uiAd.setCssClass("adBox");
            // 商品类别
            UIGroupBox classBox = new UIGroupBox(uiAd);
            classBox.setCssClass("class_block");
            UISpan classSpan = new UISpan(classBox);
            classSpan.setText(Lang.as("商品类别"));
            Block117 block117 = new Block117(classBox);

            DataSet partClassList = classSvr.dataOut();
            // Even class counts mark the last two spans as "lastChild", odd counts only the last
            // one. With 8 classes partBorder is 2, so records 7 and 8 (recNo > 6) get the class;
            // with 7 classes only record 7 (recNo > 6) does.
            int partBorder = partClassList.size() % 2 == 0 ? 2 : 1;
            while (partClassList.fetch()) {
                // The first five classes also become hot search entries in the title bar.
                if (partClassList.recNo() <= 5) {
                    searchTitle.addHot(partClassList.getString("Class1_"));
                }
                UISpan span = block117.addUrl(String.format("<img src='%s' target='_blank'/>%s",
                        imageConfig.icon_classType(), partClassList.getString("Class1_")),
                        String.format("javascript:location.href=\"TFrmProSearch.commoditySearch%s\"",
                                TFrmProSearch.getUrlRecord("", partClassList.getString("Class1_"), "", "").getUrl()));
                if (partClassList.recNo() > partClassList.size() - partBorder) {
                    span.setCssClass("lastChild");
                }
            }
            // 调用服务获取广告
            ServiceSign adSvr = ScmServices.TAppSupInfo.getSupCorpNoAD.callLocal(this,
                    DataRow.of("Source_", "pc", "SupCorpNo_", supCorpNo, "SrcType_", 5));
            // On failure the page is returned with only what has been built so far, plus the
            // service message.
            if (adSvr.isFail()) {
                jspPage.setMessage(adSvr.message());
                return jspPage;
            }

            DataSet dataOut = adSvr.dataOut();
            // With no ads configured, a single default picture fills the block.
            if (dataOut.eof()) {
                BlockAD bk601 = new BlockAD(uiAd);
                bk601.setHeight(220);
                bk601.addImage(imageConfig.EASY_PIC_5_PC());
            } else {
                BlockAD bk601 = new BlockAD(uiAd);
                bk601.setHeight(220);
                // Shows up to five ads in random order. Each chosen record is deleted, so no ad
                // appears twice, and the loop stops early when fewer than five remain.
                for (int count = 0; count < 5 && dataOut.size() > 0; count++) {
                    // Record numbers start at 1, hence the +1 on the random index.
                    dataOut.setRecNo(Utils.random(dataOut.size()) + 1);
                    bk601.addImage(dataOut.getString("FileUrl_"));
                    dataOut.delete();
                }
            }
            // 联系方式和新闻
            UIGroupBox newsBlock = new UIGroupBox(uiAd);
            newsBlock.setCssClass("newsBlcok");
            // 联系方式
            UIGroupBox concatBox = new UIGroupBox(newsBlock);
            concatBox.setCssClass("concatBox");
            new UIImage(concatBox).setSrc(imageConfig.shopping_Telephone());
            UIGroupBox concat = new UIGroupBox(concatBox);
            concat.setCssClass("concat");
            new UISpan(concat).setText(Lang.as("客服电话"));
            new UISpan(concat).setText("400-000-0000");
            // 我的收藏
            UIGroupBox collectBox = new UIGroupBox(newsBlock);
            collectBox.setCssClass("collectBox");
            new UIImage(collectBox).setSrc(imageConfig.shopping_MyCollect());
            UIGroupBox collect = new UIGroupBox(collectBox);
            collect.setCssClass("collect");
            UIUrl collectA = new UIUrl(collect).setHref("TFrmProSearch.myCollect");
            new UISpan(collectA).setText(Lang.as("我的收藏"));
            new UIImage(collectA).setSrc(imageConfig.shopping_MoreRight());
            // 新闻的标题
            UIGroupBox newsTitle = new UIGroupBox(newsBlock);
            newsTitle.setCssClass("newsTitle");
            new UISpan(newsTitle).setText(Lang.as("新闻公告"));
            var newsMore = new UIUrl(newsTitle);
            newsMore.setHref("TFrmProSearch.newsMore");
            new UISpan(newsMore).setText(Lang.as("更多"));
            new UIImage(newsMore).setSrc(imageConfig.shopping_MoreRight());
            // 新闻列表
            UIGroupBox newsList = new UIGroupBox(newsBlock);
            newsList.setCssClass("newsList");
            // 调用服务获取新闻列表
            ServiceSign newsSvr = OaServices.TAppJournalism.searchAllNews.callRemote(config);
            if (newsSvr.isFail()) {
                jspPage.setMessage(newsSvr.message());
                return jspPage;
            }
            DataSet newDataOut = newsSvr.dataOut();
            newDataOut.first();
            UIGroupBox newsItems = new UIGroupBox(newsList);
            newsItems.setCssClass("newsItems");
            // One UrlRecord serves every news row. Each row sets the same three parameters before
            // the link is taken from it.
            UrlRecord newsUrl = new UrlRecord();
            newsUrl.setSite("TFrmProSearch.newsDetails");
            while (newDataOut.fetch()) {
                newsUrl.putParam("title", newDataOut.getString("Title_"));
                newsUrl.putParam("supCorpNo", supCorpNo);
                newsUrl.putParam("supCode", supCode);

                UIGroupBox newsItem = new UIGroupBox(newsItems);
                newsItem.setCssClass("newsItem");
                var newsA = new UIUrl(newsItem);
                newsA.setHref(newsUrl.getUrl());
                new UIImage(newsA).setSrc(imageConfig.shopping_NewsTip());
                new UISpan(newsA).setText(newDataOut.getString("Title_"));
            }

            // Adds the header link back to the supplier switch form.
            header.addRightMenu("TFrmProSearch", Lang.as("切换供应商"));

            // 下面是商品列表的图片和名称
            String tbNo = record.getTbNo();
            ServiceSign tranSvr = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo));
            if (tranSvr.isFail()) {
                jspPage.setMessage(tranSvr.message());
                return jspPage;
            }
            // The customer type from the order head is passed on to choose which part lists are
            // loaded.
            int cusType = tranSvr.dataOut().head().getInt("CusType_");

            SupPartInfoAgent supPartAgent = (SupPartInfoAgent) Application.getBean(SupPartInfoAgent.class);
            List<SupPartInfoAgent.PartInfo> partInfoList = supPartAgent.getPartInfoList(this, supCode, cusType, 10);
            // True when getLinkCard returns an empty string for this supplier.
            boolean linkCard = "".equals(this.getLinkCard(supCorpNo));
            for (SupPartInfoAgent.PartInfo partInfo : partInfoList) {
                String item = partInfo.getItem();
                DataSet itemDataOut = new DataSet().setJson(partInfo.dataSet());
                // Items without parts get no section at all.
                if (itemDataOut.eof())
                    continue;

                UIGroupBox uiItemBox = new UIGroupBox(content);
                uiItemBox.setCssClass("commodityItemBox");

                UIGroupBox uiTitle = new UIGroupBox(uiItemBox);
                uiTitle.setCssClass("item-boxTitle");

                // The section title comes from the agent's item map, keyed by the item code.
                new UISpan(uiTitle).setText((String) this.supPartInfoAgent.items().get(item));

                String url = String.format("TFrmProSearch.moreGoods?salesStatus=%s&code=%s", item, supCode);
                new UIUrl(uiTitle).setText(Lang.as("更多") + "<i></i>").setHref(url);

                showProduct_pc(jspPage, supCode, itemDataOut, uiItemBox, linkCard);
            }
            return jspPage;
        } catch (DataValidateException | SupNotFindException e) {
            log.info(e.getMessage(), e);
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE")) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this, "TFrmTranDE");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE")) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this, "TFrmTranDE");
        }
    }

}
