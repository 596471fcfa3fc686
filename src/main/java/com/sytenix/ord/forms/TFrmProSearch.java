/*
 * Serves an online ordering mall in which the signed-in account buys from an upstream supplier. It
 * covers choosing a supplier, product search and lists, product detail, favourites, news,
 * statements and orders, in desktop and phone forms. Most pages first resolve the supplier code: a
 * code parameter saved as the default, else MallConfig, else the default book. They map that code
 * to the supplier's account number and call updateShop, which binds the DE shopping record to a
 * draft order held by the supplier. That draft supplies CusType_ for the getSupPartList query,
 * prices are masked with 未授权 when no link card exists, and shared renderers draw the cards.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.MutiGrid;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block104;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block114;
import cn.cerc.ui.phone.Block115;
import cn.cerc.ui.phone.Block116;
import cn.cerc.ui.phone.Block117;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.phone.Block306;
import cn.cerc.ui.phone.Block401;
import cn.cerc.ui.phone.Block601;
import cn.cerc.ui.phone.Block602;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISection;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UICheckBox;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UIOption;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.sytenix.cus.services.SupPartInfoAgent;
import com.sytenix.ord.forms.ui.BlockSelector;
import com.sytenix.ord.forms.ui.UIProSearchTitle;
import com.sytenix.ord.forms.ui.UIShopZoom;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.AdminTools;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.OurInfoAgent;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.user.EasyDefault;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.utils.CrmTools;
import site.diteng.common.my.forms.ui.BlockHorn;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFieldset;
import site.diteng.common.my.forms.ui.UILazyLoadBlock401;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.BlockAD;
import site.diteng.common.my.forms.ui.other.Block_Img_div;
import site.diteng.common.my.forms.ui.page.UIPageSearch;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.pdm.entity.EasyDetail_Recoder;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.OaServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Builds the supplier switching pages (desktop and phone), listing the
 * suppliers linked to the current account and marking the one in use.
 */
@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {

    private static final Logger log = LoggerFactory.getLogger(TFrmProSearch.class);

    /**
     * Source of every icon and placeholder image URL used here, including BLOCK301_LEFT. That
     * image is the picture shown for a product or supplier that has no stored image of its own.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Cached account records. The supplier pickers read each supplier's authentication flag from
     * it, showOurInfo reads the full record of one account, and productDetail reads the industry
     * code of the signed-in account.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Its items() map supplies the sales-status keys and labels. moreGoods turns every key except
     * -2 into a tab, and mallIndex uses the labels as titles of its product sections.
     */
    @Autowired
    private SupPartInfoAgent supPartInfoAgent;

    public enum OssTypeEnum {
        /**
         * 静态文件
         */
        静态资源,
        /**
         * 业务文件
         */
        业务资源;
    }

    /**
     * Maps document Status_ codes, held as strings, to display labels. orderDetail looks up the
     * order head's Status_ here; a code that is not in the map yields null.
     */
    private static Map<String, String> statusItems;

    static {
        // The static block runs once, when the class is initialised, so Lang.as is evaluated at
        // that moment and the labels stay fixed for every later request. LinkedHashMap keeps the
        // entries in the order they are put.
        statusItems = new LinkedHashMap<>();
        statusItems.put("-2", Lang.as("有效单据"));
        statusItems.put("0", Lang.as("草稿状态"));
        statusItems.put("1", Lang.as("生效状态"));
        statusItems.put("-1", Lang.as("作废状态"));
    }

    /**
     * Maps Process_ codes to shipping-progress labels. order shows one per order row and
     * orderDetail shows the head's value; both look the code up by its string form, so a code not
     * listed yields null.
     */
    private static Map<String, String> processItems;

    static {
        processItems = new LinkedHashMap<>();
        processItems.put("-1", Lang.as("所有进度"));
        processItems.put("0", Lang.as("等待接收"));
        processItems.put("1", Lang.as("等待出货"));
        processItems.put("2", Lang.as("部分出货"));
        processItems.put("3", Lang.as("全部出货"));
    }

    /**
     * Option names that productDetail treats as accessories. An option whose Name_ is in this list
     * gets the hideOption class, and finding at least one such option keeps the 配件 tab visible.
     */
    private static List<String> accessList;

    static {
        accessList = new ArrayList<String>();
        accessList.add(Lang.as("配节"));
        accessList.add(Lang.as("前垫"));
        accessList.add(Lang.as("后垫"));
        accessList.add(Lang.as("手把节"));
    }

    /**
     * 渲染电脑端界面
     */
    public IPage execute() {
        // Desktop supplier picker. It shows one Block301 card per supplier from getSupInfo, ticks
        // the one in use, and gives each card an operator link to selectSup, which validates the
        // choice, empties the cart and switches the mall to that supplier.
        var jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("切换供应商"));

        UIGroupBox ui = new UIGroupBox(jspPage.getContent());
        ui.setCssClass("selectSup");

        // 当前供应商打钩图标的位置
        jspPage.addScriptCode(html -> {
            // Places the tick image on the card whose right icon carries role nowSupCorpNo. That
            // role is set in the loop below, so the selector and the role value must stay
            // identical.
            html.println("$('.block301 img[role=\"nowSupCorpNo\"]').css({'position':'absolute','right':'0.7em',");
            html.println("'width':'2em','height':'auto','top':'1.5em'});");
        });

        // Carried on every card's selectSup link so that, after switching, the user can be
        // returned to the page that opened the picker. selectSup only follows it when isLocalPage
        // accepts it as a relative address.
        String sourcePage = jspPage.getRequest().getParameter("sourcePage");
        TFrmSupFirst ts = Application.getBean(this, TFrmSupFirst.class);
        // MallConfig holds the supplier code currently in use. When it is null or empty the
        // default main supplier is fetched and stored, so nowSupCorpNo below is always derived
        // from some supplier code.
        String supCode = MallConfig.getSupCode(this);
        try {
            if (supCode == null || "".equals(supCode))
                supCode = ts.getAndSetDefaultBook();   //未设置时取默认的主供应商
            // Converted to an account number because supplier rows are identified by VineCorp_, an
            // account number, not by supplier code; the comparison in the loop uses this value.
            String nowSupCorpNo = getSupCorpNo(supCode);

            // 读取已授权的供应商
            DataSet dataSet = this.getSupInfo();
            // Moves to the first record so the fetch loop walks every row of the merged list of
            // authorised and mail-subscribed suppliers.
            dataSet.first();
            while (dataSet.fetch()) {
                String supCorpNo = dataSet.getString("VineCorp_");
                // Rows without an account number are skipped, since every link and lookup built
                // for a card needs that number.
                if (Utils.isEmpty(supCorpNo))
                    continue;

                Block301 block = new Block301(ui);
                block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());
                // The left icon opens showOurInfo for this supplier account, which shows its
                // company details and certificate images.
                String link = String.format("javaseript:location.href=\"TFrmProSearch.showOurInfo?corpNo=%s\"",
                        supCorpNo);
                block.getLeftIcon().setOnclick(link);

                String iconImage = dataSet.getString("iconImage_");
                // The supplier's own icon, when one is given, replaces the default image set a few
                // lines above.
                if (!"".equals(iconImage))
                    block.getLeftIcon().setSrc(iconImage);

                String readme = dataSet.getString("readme_");

                //当前供应商打钩
                if (nowSupCorpNo.equals(supCorpNo)) {
                    // The role value set here must match the selector used in the script added at
                    // the top of this method, or the tick is not positioned.
                    block.getRightIcon().setSrc(imageConfig.DuiGou());
                    block.getRightIcon().setRole("nowSupCorpNo");
                }

                UISpan img = new UISpan();
                // A supplier missing from ourInfoList raises CorpNotFindException, which the catch
                // below turns into the page message, so one missing record stops the whole list
                // from rendering.
                OurInfoEntity ourinfo = ourInfoList.get(supCorpNo).orElseThrow(() -> new CorpNotFindException(supCorpNo));
                // The desktop card shows both states, a green 已认证 or a red 未认证 badge; the phone
                // picker shows only the authenticated badge and nothing otherwise.
                if (ourinfo.getAuthentication_()) {
                    img.setRole("green");
                    img.setText(Lang.as("已认证"));
                } else {
                    img.setRole("red");
                    img.setText(Lang.as("未认证"));
                }
                // The badge span's HTML text is placed before the supplier's short name in the
                // card title.
                block.setTitle("%s %s", img.toString(), dataSet.getString("ShortName_"));
                block.add(Lang.as("主营商品"), "".equals(readme) ? Lang.as("(未设置)") : readme);

                UrlRecord url = block.getOperator();
                // The operator link calls selectSup with this row's account number; sourcePage is
                // added only when the request supplied one.
                url.setSite("TFrmProSearch.selectSup");
                url.putParam("supCorpNo", dataSet.getString("VineCorp_"));
                if (Utils.isNotEmpty(sourcePage))
                    url.putParam("sourcePage", sourcePage);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("欢迎使用系统"));

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("用户信息"));
            // Short name of the signed-in account, shown in the toolbar with the user code and
            // user name.
            String shortName = ourInfoList.getShortName(getCorpNo());
            section2.addLine(Lang.as("帐套：%s"), shortName);
            section2.addLine(Lang.as("帐号：%s"), getUserCode());
            section2.addLine(Lang.as("姓名：%s"), getSession().getUserName());
        } catch (DataValidateException | CorpNotFindException | SupNotFindException e) {
            // Expected failures, namely service errors, an unknown company or an unknown supplier,
            // become the page message without logging; any other exception is logged with its
            // stack trace first.
            return jspPage.setMessage(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return jspPage.setMessage(e.getMessage());
        }

        // 读取消息缓存区中的信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmProSearch"})) {
            // selectSup writes a msg into this shared TFrmProSearch buffer before redirecting back
            // here when validation fails. The message is shown once and then cleared, so a reload
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 渲染手机端界面
     */
    public IPage execute_phone() throws Exception {
        // Phone supplier picker. It lists the same suppliers as execute, but each card is driven
        // by JavaScript that clears the saved mall history before navigating, and at the end the
        // cart is rebound to the current supplier.
        var jspPage = new UICustomPage(this);

        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");

        jspPage.addScriptCode(html -> {
            html.println("hidePhoneBar();");//移动端供需商列表页隐藏底部工具栏
        });

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择供应商"));
        this.setName(Lang.as("选择供应商"));//设置标题名字

        // There is no try block on this page, so a failure to resolve the default supplier or its
        // account number propagates out of the method.
        TFrmSupFirst ts = Application.getBean(this, TFrmSupFirst.class);
        String supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode))
            supCode = ts.getAndSetDefaultBook();   //未设置时取默认的主供应商
        String nowSupCorpNo = getSupCorpNo(supCode);
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp help = new UISheetHelp(toolbar);
        help.addLine(Lang.as("更换供应商"));

        // 已授权供应商标题
        Block102 title1 = new Block102(jspPage.getContent());
        title1.getTitle().setText(Lang.as("已授权供应商"));

        // 读取已授权的供应商
        DataSet dataLink = this.getSupInfo();
        // With no suppliers at all a notice asks the user to contact the supplier; the loop below
        // then adds no cards and the page still renders.
        if (dataLink.eof()) {
            Block901 block = new Block901(jspPage.getContent());
            block.addLine(Lang.as("未有任何供应商与您建立互联关系，请您与您的供应商业务员联络，以取得授权。"));
        }
        dataLink.first();
        while (dataLink.fetch()) {
            String supCorpNo = dataLink.getString("VineCorp_");
            if (Utils.isEmpty(supCorpNo))
                continue;

            Block301 block = new Block301(jspPage.getContent());
            block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());
            // The history keys are mallIndex_ and Classification, each followed by the current
            // account number. These are the keys mallIndex_phone and commodityClassification
            // restore from, so those pages start fresh after the company page is visited.
            String onclick = String.format("clearAllHistoryTo(\"mallIndex_%s,Classification%s\", \"TFrmProSearch.showOurInfo?corpNo=%s\")",
                    getCorpNo(), getCorpNo(), supCorpNo);
            block.getLeftIcon().setOnclick(onclick);

            String iconImage = dataLink.getString("iconImage_");
            if (!"".equals(iconImage)) {
                // 图标地址改用 https
                if (iconImage.startsWith("http://"))
                    iconImage = "https://" + iconImage.substring(7);
                block.getLeftIcon().setSrc(iconImage);
            }

            String readme = dataLink.getString("readme_");
            // Certification level of the supplier, turned into an icon by getCatImage further
            // down.
            int category = dataLink.getInt("attestCategory_");

            // Stays null for an unauthenticated supplier, so the title below gets an empty prefix
            // instead of a red badge.
            UISpan auth = null;
            boolean isAuthentication = ourInfoList.get(supCorpNo).orElseThrow(() -> new CorpNotFindException(supCorpNo)).getAuthentication_();
            if (isAuthentication) {
                auth = new UISpan();
                auth.setRole("green");
                auth.setText(Lang.as("已认证"));
            }

            //当前供应商打钩
            if (nowSupCorpNo.equals(supCorpNo)) {
                block.getRightIcon().setSrc(imageConfig.DuiGou());
                block.getRightIcon().setRole("nowSupCorpNo");
            }
            // Adds the certification-level icon chosen from attestCategory to the card.
            UIImage img = getCatImage(category);
            block.addIcon(img);

            block.setTitle("%s%s", auth != null ? auth.toString() : "", dataLink.getString("ShortName_"));
            block.add(Lang.as("主营商品"), "".equals(readme) ? "(未设置)" : readme);
            UrlRecord url = block.getOperator();
            // Choosing a card clears the mall and classification history and then opens selectSup
            // with this supplier's account number. No sourcePage is passed on the phone, so
            // selectSup always continues to mallIndex.
            url.setSite("javascript:clearAllHistoryTo(\"mallIndex_%s,Classification%s\", \"TFrmProSearch.selectSup?supCorpNo=%s\")", getCorpNo(), getCorpNo(), dataLink.getString("VineCorp_"));
        }

        // 读取消息缓存区中的信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmProSearch"})) {
            // Same one-time hand-off as the desktop picker: a msg left by selectSup is shown and
            // then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        //更换了供应商重新保存
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // Runs after the page is built. When no cart record exists, or the last cart supplier
        // differs from supCode, updateShop binds the cart to a draft order at this supplier; any
        // failure there propagates.
        this.updateShop(jspPage, shop, supCode);

        return jspPage;
    }

    /**
     * Maps attestCategory to an icon: 1 flower, 2 star, 3 moon, 4 sun, and any other value,
     * including 0, grass. Example: category 3 gives the MOON image.
     */
    private UIImage getCatImage(int attestCategory) {
        UIImage img = new UIImage();
        switch (attestCategory) {
            case 1:
                img.setSrc(imageConfig.FLOWER());
                break;
            case 2:
                img.setSrc(imageConfig.STAR());
                break;
            case 3:
                img.setSrc(imageConfig.MOON());
                break;
            case 4:
                img.setSrc(imageConfig.SUN());
                break;
            default:
                img.setSrc(imageConfig.GRASS());
                break;
        }
        return img;
    }

    /*
     * 商品列表
     * 从供应商那获取商品列表
     */
    public IPage commoditySearch() throws Exception {
        // Desktop search page. It builds brand, class1 and class2 selector lines from what the
        // supplier shares with this customer, keeps the chosen filters in the shared TFrmProSearch
        // buffer, and lists matching products through showProduct_pc.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/commodityClassification-4.js");
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货"));
        // 修改店铺
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        // A code parameter makes this page switch supplier. The code is saved as the default book
        // before MallConfig is read, so the next line already returns the new supplier code.
        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !"".equals(newSupCode)) {
            ts.saveEasyDefaultBook(newSupCode);
        }
        String supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }
        // Shared TFrmProSearch buffer. moreGoods, mallIndex, productDetail and useCoupon store
        // searchBox here before redirecting to this page, and the getValue calls below read the
        // search conditions through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),
                 "TFrmProSearch"})) { // 前端记录查询条件
            buff.setValue("supCode", supCode);
            // post stores the updated buffer straight away, before any of the conditions are read
            // back below.
            buff.post();

            // Starts the page script and, after 200 ms, hides the right side bar and adjusts the
            // header logo spacing.
            jspPage.addScriptCode((html) -> {
                html.print("pageInit_new();");
                html.println("setTimeout(function(){");
                html.println("  $('#rightSide').hide();");
                html.println("    $('.titel_top img').css('margin-left','6em');");
                html.println("    $('.logo_box').css('width','23.2em');");
                html.println("},200);");
            });
            String searchText = jspPage.getValue(buff, "searchBox");
            String brand = jspPage.getValue(buff, "brand"); // 品牌
            String class1 = jspPage.getValue(buff, "class1");// 大类
            String class2 = jspPage.getValue(buff, "class2");// 中类

            // Account number of the supplier; every remote call below is made to this account.
            String supCorpNo = getSupCorpNo(supCode);

            header.addRightMenu("TFrmProSearch.mallIndex",
                    String.format("<img src='%s' />%s", imageConfig.icon_shopIndex(), Lang.as("商城首页")));
            header.addRightMenu("TFrmProSearch",
                    String.format("<img src='%s' />%s", imageConfig.icon_switch_gray(), Lang.as("切换供应商")));

            // 加载搜索框
            UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
            // The search form posts back to this method. The hidden inputs keep the current brand,
            // class1 and class2, so a new keyword is searched within the same filters.
            searchTitle.setAction("TFrmProSearch.commoditySearch");
            searchTitle.setFormId("dropLoadForm");

            searchTitle.addHiddenInput("brand", brand);
            searchTitle.addHiddenInput("class1", class1);
            searchTitle.addHiddenInput("class2", class2);

            // 获取供应商共享的品牌
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // Brands the supplier shares with this customer. The list feeds the brand selector
            // line and every getClass2List call; a failure ends the page with the service message.
            ServiceSign svrBrand = ScmServices.TAppSCMBrand.getShareBrand.callRemote(config,
                    DataRow.of("CusCorpNo_", getCorpNo()));
            if (svrBrand.isFail()) {
                jspPage.setMessage(svrBrand.message());
                return jspPage;
            }
            DataSet brandList = svrBrand.dataOut();

            // Class1 values the supplier shares. This call is not checked for failure; its output
            // is used directly.
            ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);
            DataSet ds = svr.dataOut();

            DataSet partClass = new DataSet();
            // Copied into a local DataSet so each row can be given a Children field without
            // changing the service result.
            partClass.appendDataSet(ds);
            partClass.first();
            // 查询大类下的子类
            while (partClass.fetch()) {
                // recNo is 1-based, so the first five class1 names become hot words in the search
                // title.
                if(partClass.recNo() <= 5) {
                    searchTitle.addHot(partClass.getString("Class1_"));
                }
                String c1 = partClass.getString("Class1_");
                // One remote call per class1, returning the distinct non-empty Class2_ values for
                // the shared brands.
                DataSet dsClass2 = getClass2List(supCorpNo, c1, brandList);
                DataSet classList2 = new DataSet();
                while (dsClass2.fetch()) {
                    String c2 = dsClass2.getString("Class2_");
                    // “(空)”时跳过
                    if (!("(空)".equals(c2)) && !("".equals(c2))) {
                        // locate keeps classList2 free of duplicates. Children is rewritten after
                        // every accepted value, so it ends as the JSON of all distinct class2
                        // values; a class1 without any valid class2 never gets a Children field.
                        if (!classList2.locate("Class2_", c2)) {
                            // 将所有的子类进行分组，保存到子类类别中
                            classList2.append().setValue("Class2_", c2);// 子类
                        }
                        // 将子类保存到大类的“Children”属性中
                        partClass.setValue("Children", classList2.json());
                    }
                }
            }

            UIGroupBox content = new UIGroupBox(jspPage.getContent());
            content.setId("content");

            // 已选的相关条件
            BlockSelector blockSelector = new BlockSelector(content);
            // Condition chips. Each chip links to the current search with only its own condition
            // removed.
            BlockSelector.SelectorLine selectorCondition = blockSelector.getSelectorCondition();
            if (!Utils.isEmpty(brand)) {
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                // Example: with brand X and class1 Y, this chip's URL keeps class1=Y, class2 and
                // the keyword but sends brand empty.
                url.putParam("brand", "");
                selectorCondition.addItemUrl(Lang.as("品牌：") + brand, url.getUrl());
            }

            if (!Utils.isEmpty(class1)) {
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                // Removing class1 also clears class2, since class2 values are only offered under a
                // chosen class1.
                url.putParam("class1", "");
                url.putParam("class2", "");
                selectorCondition.addItemUrl(Lang.as("大类：") + class1, url.getUrl());
            }

            if (!Utils.isEmpty(class2)) {
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                url.putParam("class2", "");
                selectorCondition.addItemUrl(Lang.as("中类：") + class2, url.getUrl());
            }

            // The clear-all chip appears once any condition chip exists; its URL keeps only the
            // keyword.
            if (selectorCondition.getItems().size() > 0) {
                UrlRecord url = getUrlRecord("", "", "", searchText);
                selectorCondition.addItemUrl(Lang.as("清除条件"), url.getUrl(), "clear");
            }

            // 品牌
            BlockSelector.SelectorLine brandSelect = blockSelector.addSelectorLine(Lang.as("品牌"));
            // Each brand link replaces only the brand and keeps the current classes and keyword;
            // the brand in effect gets the select class.
            brandList.first();
            while (brandList.fetch()) {
                String brand_ = brandList.getString("Brand_");
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                url.putParam("brand", brand_);
                UISpan span = brandSelect.addItemUrl(brand_, url.getUrl());
                if (!Utils.isEmpty(brand) && brand.equals(brand_))
                    span.setCssClass("select");
            }

            // 加载大类列表信息
            String class2List_ = "";
            // Class1 links set class1 and reset class2, because the class2 choices depend on the
            // chosen class1.
            BlockSelector.SelectorLine class1Select = blockSelector.addSelectorLine(Lang.as("大类"));
            partClass.first();
            while (partClass.fetch()) {
                String class1_ = partClass.getString("Class1_");
                UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                url.putParam("class1", class1_);
                url.putParam("class2", "");
                UISpan span = class1Select.addItemUrl(class1_, url.getUrl());
                if (!Utils.isEmpty(class1) && class1.equals(class1_)) {
                    // 选中类型
                    span.setCssClass("select");
                    // The Children JSON of the selected class1 feeds the class2 line below; it
                    // stays empty when no class1 matches.
                    class2List_ = partClass.getString("Children");
                }
            }
            // 加载中类列表信息
            DataSet dataClass2_ = new DataSet();
            // Without stored JSON the DataSet stays empty and the class2 line is not drawn at all.
            if (!Utils.isEmpty(class2List_))
                dataClass2_.setJson(class2List_);
            if (!dataClass2_.eof()) {
                BlockSelector.SelectorLine class2Select = blockSelector.addSelectorLine(Lang.as("中类"));
                dataClass2_.first();
                while (dataClass2_.fetch()) {
                    String class2_ = dataClass2_.getString("Class2_");
                    UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                    url.putParam("class2", class2_);
                    UISpan span = class2Select.addItemUrl(class2_, url.getUrl());
                    if (!Utils.isEmpty(class2) && class2.equals(class2_))
                        span.setCssClass("select");
                }
            }

            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            // Binds the cart to this supplier before it is read, so shop.read below returns a
            // record whose draft order belongs to supCode.
            updateShop(jspPage, shop, supCode);

            ShoppingRecord item = shop.read(TBType.DE);
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, new String[]{
                    getUserCode(), "TFrmTranDE.modify"})) {
                // The cart order number goes into the TFrmTranDE.modify buffer, which the
                // order-editing page reads.
                buff1.setValue("tbNo", item.getTbNo());
            }

            // 从服务端查询单据，获取客户类型
            String tbNo = item.getTbNo();
            // The draft order is downloaded only for its CusType_, which the product query uses to
            // choose the price level.
            ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo));

            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            int cusType = svr1.dataOut().head().getInt("CusType_");
            // 获取所有产品
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("CusType_", cusType); // 传入的客户类型
            // Classify_ 1 is sent with every query on this page.
            headIn.setValue("Classify_", 1);
            // 搜索内容为空时按全部查询
            if("".equals(searchText)) {
                // Example: an empty search box becomes *, the value these pages send for all
                // products. The replacement only matters when submit is present, since the keyword
                // is sent only then.
                searchText = "*";
            }
            String submit = getRequest().getParameter("submit");
            // Filters are applied only when the request carries submit. Example: opening this page
            // from a header link without submit lists all products even if a brand is still
            // stored, while the condition chips above still show that brand.
            if(submit != null) {
                // 商品名称，品牌，大类，中类
                headIn.setValue("SearchText_", searchText);
                if(!"".equals(brand)) {
                    headIn.setValue("Brand_", brand);
                }
                if(!"".equals(class1)) {
                    headIn.setValue("Class1_", class1);
                }
                if(!"".equals(class2)) {
                    headIn.setValue("Class2_", class2);
                }
            }
            
            // callLocal: the product list comes from this account's own service, with SupCode_
            // naming the supplier and CusType_ the price level.
            ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();
            DataRow record1 = dataOut.head();
            // Any message in the service head is shown on the page.
            jspPage.setMessage(record1.getString("message"));
            
            // linkCard is true when no link card exists, that is when prices must be hidden; every
            // renderer reads the flag that way.
            boolean linkCard = "".equals(getLinkCard(supCorpNo));
            if (linkCard) { 
                // 未关联供应商，无法查看价格信息
                dataOut.first();
                while (dataOut.fetch()) {
                    // GoodUP_ is overwritten with the 未授权 label; the renderers compare GoodUP_
                    // against the same label to decide whether the purchase price may be shown.
                    dataOut.setValue("GoodUP_", Lang.as("未授权"));
                }
            }

            UIGroupBox groupBox = new UIGroupBox(content);
            groupBox.setCssClass("scrollArea");
            // 将数据集 展示到网页上
            showProduct_pc(jspPage, supCode, dataOut, groupBox, linkCard);
        } catch (Exception e) {
            // Any failure, including one from getSupCorpNo or a remote call, leaves the partly
            // built page in place with the error as its message, and is logged.
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    /**
     * Builds the query part of a search link: brand, class1, class2, searchBox and submit=search,
     * the last making the target page apply the filters. No site is set; callers change single
     * parameters afterwards with putParam, and mallIndex appends getUrl() to the commoditySearch
     * page name.
     */
    private static UrlRecord getUrlRecord(String brand, String class1, String class2, String searchText) {
        // 准备跳转的URL
        UrlRecord url = new UrlRecord();
        url.putParam("brand", brand);
        url.putParam("class1", class1);
        url.putParam("class2", class2);
        url.putParam("searchBox", searchText);
        url.putParam("submit", "search");
        return url;
    }

    /*
     * 更多商品 用于展示首页的更多数据
     */
    public IPage moreGoods() throws Exception {
        // Desktop list of products for one sales status, reached from mallIndex's 更多 links and
        // from its own status tabs. A keyword search is not run here but forwarded to
        // commoditySearch.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/commodityClassification-4.js");
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货"));
        // 修改店铺
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !"".equals(newSupCode)) {
            ts.saveEasyDefaultBook(newSupCode);
        }
        String supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(),
                 "TFrmProSearch"})) { // 前端记录查询条件
            buff.setValue("supCode", supCode);
            buff.post();

            jspPage.addScriptCode((html) -> {
                html.print("pageInit();");
            });
            // Read from the request only, unlike the search text, so every tab link carries
            // salesStatus explicitly.
            String salesStatus = getRequest().getParameter("salesStatus");
            String searchText = jspPage.getValue(buff, "searchBox");
            String supCorpNo = getSupCorpNo(supCode);
            String submit = getRequest().getParameter("submit");
            // A keyword submit is stored in the shared buffer and commoditySearch is opened with
            // submit=true, so that page applies the keyword.
            if (submit != null && !"".equals(submit)) {
                buff.setValue("searchBox", searchText);
                return new RedirectPage(this, String.format("TFrmProSearch.commoditySearch?code=%s&submit=true", supCode));
            }
            header.addRightMenu("TFrmProSearch.mallIndex",
                    String.format("<img src='%s' />%s", imageConfig.icon_shopIndex(), Lang.as("商城首页")));
            header.addRightMenu("TFrmProSearch",
                    String.format("<img src='%s' />%s", imageConfig.icon_switch_gray(), Lang.as("切换供应商")));

            // 加载搜索框
            UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
            // The form posts back here and keeps salesStatus in a hidden input.
            searchTitle.setAction("TFrmProSearch.moreGoods");
            searchTitle.addHiddenInput("salesStatus", salesStatus);
            searchTitle.setFormId("dropLoadForm");
            searchTitle.setSearchValue(searchText);

            // 状态图标
            UIGroupBox uiStatus = new UIGroupBox(jspPage.getContent());
            uiStatus.setCssClass("salesStatus");
            Block117 block117 = new Block117(uiStatus);
            for (String item : supPartInfoAgent.items().keySet()) {
                // Key -2 is left out of the tabs. Every other status becomes a tab that reloads
                // this page with its key, and the tab in effect gets the active class.
                if ("-2".equals(item)) {
                    continue;
                }
                if (item.equals(salesStatus)) {
                    block117.addUrl(supPartInfoAgent.items().get(item), String.format("window.location.href = \"TFrmProSearch.moreGoods?salesStatus=%s\"", item)).setCssClass("active");
                } else {
                    block117.addUrl(supPartInfoAgent.items().get(item), String.format("window.location.href = \"TFrmProSearch.moreGoods?salesStatus=%s\"", item));
                }
            }
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);

            updateShop(jspPage, shop, supCode);
            // Read after updateShop, so the record belongs to the current supplier.
            ShoppingRecord item = shop.read(TBType.DE);
            // 从服务端查询单据，获取客户类型
            RemoteToken config = new RemoteToken(this, supCorpNo);

            // The draft order is downloaded only for its CusType_.
            String tbNo = item.getTbNo();
            ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo));

            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            int cusType = svr1.dataOut().head().getInt("CusType_");
            // 获取所有产品
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("CusType_", cusType); // 传入的客户类型
            headIn.setValue("Classify_", 1);

            // 不同的状态不同处理
            if ("99".equals(salesStatus)) {
                // Status 99 asks for items flagged sales_, 98 for recommended items through
                // PartViewTop_, and any other value, including a missing one, is sent as
                // SalesStatus_.
                headIn.setValue("sales_", 1);
            } else if ("98".equals(salesStatus)) {
                // 推荐商品
                headIn.setValue("PartViewTop_", true);
            } else {
                headIn.setValue("SalesStatus_", salesStatus);
            }
            ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();
            DataRow record1 = dataOut.head();
            jspPage.setMessage(record1.getString("message"));
            
            // As on commoditySearch, true means no link card, so GoodUP_ is masked and stock and
            // purchase price are hidden.
            boolean linkCard = "".equals(getLinkCard(supCorpNo));
            if (linkCard) { 
                // 未关联供应商，无法查看价格信息
                dataOut.first();
                while (dataOut.fetch()) {
                    dataOut.setValue("GoodUP_", Lang.as("未授权"));
                }
            }

            UIGroupBox uiSroll = new UIGroupBox(jspPage.getContent());
            uiSroll.setCssClass("scrollArea");
            // 将数据集 展示到网页上
            showProduct_pc(jspPage, supCode, dataOut, uiSroll, linkCard);
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    /**
     * Desktop mall home. It shows a search title with the supplier logo, class links, up to five
     * ads, contact and news blocks, then one product section per sales-status group. Failures do
     * not end on this page: the message goes into the TFrmTranDE buffer and the user is redirected
     * there.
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
        // Starts the ad slider and, after 200 ms, hides the right side bar and adjusts the header
        // logo.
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
            if (newSupCode != null && !"".equals(newSupCode)) {
                ts.saveEasyDefaultBook(newSupCode);
            }
            String supCode = MallConfig.getSupCode(this);
            if (supCode == null || "".equals(supCode)) {
                supCode = ts.getAndSetDefaultBook();
            }
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            // The cart must follow the supplier before it is read on the next line.
            this.updateShop(jspPage, shop, supCode);
            ShoppingRecord record = shop.read(TBType.DE);
            // Cart order number for the order-editing page.
            try (MemoryBuffer tbBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
                tbBuff.setValue("tbNo", record.getTbNo());
            }
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProSearch")) {
                var searchText = jspPage.getValue(buff, "searchBox");
                // 更新buff
                String submit = this.getRequest().getParameter("submit");
                // A submitted keyword is stored and handed to commoditySearch with submit=true;
                // this page itself never searches.
                if (submit != null) {
                    buff.setValue("searchBox", searchText);
                    return new RedirectPage(this, String.format("TFrmProSearch.commoditySearch?code=%s&submit=true", supCode));
                }
                // msg is read only when the buffer holds one and is cleared after being shown.
                if (buff.hasValue("msg")) {
                    jspPage.setMessage(buff.getString("msg"));
                    buff.setValue("msg", "");
                }
            }
            
            // 获取供应商成员编号
            String supCorpNo = this.getSupCorpNo(supCode);
            // Token for remote calls to this supplier, shared by the class, news and draft-order
            // calls below.
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // 调用服务获取供应商共享的商品类别
            ServiceSign classSvr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);
            // 标题
            UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
            // The search form posts to this page, whose submit handling above forwards to
            // commoditySearch.
            searchTitle.setAction("TFrmProSearch.mallIndex");
            searchTitle.setFormId("form2");

            // search brand_logo
            OurInfoAgent bookAgent = Application.getBean(OurInfoAgent.class);
            // The supplier's logo replaces the default title image only when it differs from the
            // default no-logo picture.
            String cropLogo = bookAgent.getCorpLogo(this, supCorpNo);
            // Fetched from the Spring context into a local variable that hides the injected field
            // for the rest of this method.
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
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
            // Number of trailing class links that get the lastChild class: 2 when the count is
            // even, 1 when odd. Example: 6 classes give 2, so records 5 and 6, whose recNo exceeds
            // 6 - 2, are marked; 5 classes give 1, so only record 5.
            int partBorder = partClassList.size() % 2 == 0 ? 2 : 1;
            while (partClassList.fetch()) {
                // The first five class names also become hot words in the search title.
                if (partClassList.recNo() <= 5) {
                    searchTitle.addHot(partClassList.getString("Class1_"));
                }
                // The class name is HTML-escaped in the link text. The target is commoditySearch
                // with only class1 set and submit=search, so the list opens filtered by that
                // class.
                UISpan span = block117.addUrl(String.format("<img src='%s' target='_blank'/>%s",
                        imageConfig.icon_classType(), escapeHtml(partClassList.getString("Class1_"))),
                        String.format("javascript:location.href=\"TFrmProSearch.commoditySearch%s\"",
                                TFrmProSearch.getUrlRecord("", partClassList.getString("Class1_"), "", "").getUrl()));
                if (partClassList.recNo() > partClassList.size() - partBorder) {
                    span.setCssClass("lastChild");
                }
            }
            // 调用服务获取广告
            ServiceSign adSvr = ScmServices.TAppSupInfo.getSupCorpNoAD.callLocal(this,
                    DataRow.of("Source_", "pc", "SupCorpNo_", supCorpNo, "SrcType_", 5));
            // Ads for this supplier; a failure ends the page with the service message.
            if (adSvr.isFail()) {
                jspPage.setMessage(adSvr.message());
                return jspPage;
            }

            DataSet dataOut = adSvr.dataOut();
            // No ads: one default image fills the 220-high slider.
            if (dataOut.eof()) {
                BlockAD bk601 = new BlockAD(uiAd);
                bk601.setHeight(220);
                bk601.addImage(imageConfig.EASY_PIC_5_PC());
            } else {
                BlockAD bk601 = new BlockAD(uiAd);
                bk601.setHeight(220);
                // Up to five ads in random order: a random record is chosen, shown and deleted, so
                // none repeats. Example: with three ads the loop stops after three images because
                // size() reaches 0.
                for (int count = 0; count < 5 && dataOut.size() > 0; count++) {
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
            // News for this supplier; a failure ends the page with the service message.
            if (newsSvr.isFail()) {
                jspPage.setMessage(newsSvr.message());
                return jspPage;
            }
            DataSet newDataOut = newsSvr.dataOut();
            newDataOut.first();
            UIGroupBox newsItems = new UIGroupBox(newsList);
            newsItems.setCssClass("newsItems");
            // One UrlRecord is reused. putParam replaces title on each pass, so every getUrl
            // captures the title of the current row.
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

            header.addRightMenu("TFrmProSearch", Lang.as("切换供应商"));

            // 下面是商品列表的图片和名称
            String tbNo = record.getTbNo();
            // The draft order is downloaded for its CusType_, which getPartInfoList uses for
            // prices.
            ServiceSign tranSvr = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", tbNo));
            if (tranSvr.isFail()) {
                jspPage.setMessage(tranSvr.message());
                return jspPage;
            }
            int cusType = tranSvr.dataOut().head().getInt("CusType_");

            SupPartInfoAgent supPartAgent = (SupPartInfoAgent) Application.getBean(SupPartInfoAgent.class);
            // Returns product groups, each holding an item key, which is a sales-status key, and
            // its products as JSON.
            List<SupPartInfoAgent.PartInfo> partInfoList = supPartAgent.getPartInfoList(this, supCode, cusType, 10);
            // true when no link card exists; passed to showProduct_pc to hide stock and purchase
            // price.
            boolean linkCard = "".equals(this.getLinkCard(supCorpNo));
            for (SupPartInfoAgent.PartInfo partInfo : partInfoList) {
                String item = partInfo.getItem();
                DataSet itemDataOut = new DataSet().setJson(partInfo.dataSet());
                // A group without products gets no section.
                if (itemDataOut.eof())
                    continue;

                UIGroupBox uiItemBox = new UIGroupBox(content);
                uiItemBox.setCssClass("commodityItemBox");

                UIGroupBox uiTitle = new UIGroupBox(uiItemBox);
                uiTitle.setCssClass("item-boxTitle");

                // Section title is the sales-status label of the group key.
                new UISpan(uiTitle).setText(this.supPartInfoAgent.items().get(item));

                // The 更多 link opens moreGoods for this status and passes the supplier code, which
                // moreGoods saves as the default again.
                String url = String.format("TFrmProSearch.moreGoods?salesStatus=%s&code=%s", item, supCode);
                new UIUrl(uiTitle).setText(Lang.as("更多") + "<i></i>").setHref(url);

                showProduct_pc(jspPage, supCode, itemDataOut, uiItemBox, linkCard);
            }
            return jspPage;
        } catch (DataValidateException | SupNotFindException e) {
            // Service and supplier-lookup failures are logged at info level and handed to
            // TFrmTranDE through its msg buffer; the next catch handles every other exception the
            // same way but logs it as an error.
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

    public IPage mallIndex_phone() throws Exception {
        // no-cache makes the browser request the page again on every visit instead of reusing a
        // stored copy.
        getResponse().setHeader("Cache-Control", "no-cache");
        UICustomPage jspPage = new UICustomPage(this);
        setName(Lang.as("在线商城"));

        // 设置页面上的自定义文件
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addCssFile("js/swiper/swiper2.css");
        jspPage.addCssFile("css/Product_phone.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/swiper/swiper2.min.js");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货"));

        // Current account number, used to build the history keys mallIndex_ and Classification.
        var corpNo = this.getCorpNo();

        TFrmSupFirst ts = Application.getBean(this, TFrmSupFirst.class);

        String newSupCode = getRequest().getParameter("code");
        String supCode = MallConfig.getSupCode(this);
        
        // When the stored default (EasyDefault) names a different supplier from MallConfig, the
        // default wins: MallConfig is updated and the page clears the saved mall and
        // classification history, which belonged to the other supplier. A null MallConfig value
        // skips this step.
        if (supCode != null && !Utils.isEmpty(EasyDefault.value(this))
                && !supCode.equals(EasyDefault.value(this))) {
            supCode = EasyDefault.value(this);
            MallConfig.setSupCode(this, supCode);
            jspPage.addScriptCode(html -> {
                // 切換商城，應該清空歷史記錄
                html.println("clearAllHistory(\"mallIndex_%s,Classification%s\");",
                        getCorpNo(), getCorpNo());
            });
        }

        // An explicit code parameter beats both stored values: it is saved as the default and used
        // directly.
        if (newSupCode != null && !("".equals(newSupCode))) {
            ts.saveEasyDefaultBook(newSupCode);
            supCode = newSupCode;
        }

        // No supplier yet. With more than one authorised or subscribed supplier the user is sent
        // to the picker; with one or none the default book is fetched and stored.
        if (supCode == null || ("".equals(supCode))) {
            DataSet dataLink = this.getSupInfo();
            // 如果有超过1家的供货商权限就强制其直接选择供货商后才能进入到商城页面
            if (dataLink.size() > 1) {
                return new RedirectPage(this, "TFrmProSearch");
            }
            supCode = ts.getAndSetDefaultBook();
        }

        // 恢复历史记录中的页面
        jspPage.addScriptCode(html -> {
            // Restores the content saved under mallIndex_ plus the account number, the same key
            // passed to showProduct below as pageName.
            html.println("recoverHistory_new('content', 'mallIndex_%s');", getCorpNo());
            html.println("addFooterClick('main', 'mallIndex_%s');", getCorpNo());
            html.print("pageInit();");
            html.print("showScrollButtons();");
            html.println("hidePhoneToolBar();");
            html.println("showIndexMenus();");
        });

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // Binds the cart to supCode before the read below.
        this.updateShop(jspPage, shop, supCode);

        // 读取当前用户购物车
        var record = shop.read(TBType.DE);

        //加载当前用户当前购物车的TbNo
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranDE.modify")) {
            // Cart order number for the order-editing page.
            buff.setValue("tbNo", record.getTbNo());
        }

        // A hidden menu in the address area holds the shopping-cart link.
        UIGroupBox hideMenu = new UIGroupBox(jspPage.getAddress());
        hideMenu.setCssClass("hideMenu");

        UIGroupBox menuBox = new UIGroupBox(hideMenu);
        // 购物车
        UIUrl shopCarMenu = new UIUrl(menuBox);
        shopCarMenu.setHref("TFrmProSearch.shopCar");
        new UIImage(shopCarMenu).setSrc(imageConfig.icon_ShopCarWhite());
        new UISpan(shopCarMenu).setText(Lang.as("购物车"));

        String supCorpNo = getSupCorpNo(supCode);
        // Token for calls to this supplier; the draft order is downloaded for its CusType_, and a
        // failure ends the page with the message.
        RemoteToken config = new RemoteToken(this, supCorpNo);
        String tbNo = record.getTbNo();
        ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config,
                DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        int cusType = svr1.dataOut().head().getInt("CusType_");

        // 搜索框
        UIGroupBox searchTitle = new UIGroupBox(jspPage.getContent());
        searchTitle.setCssClass("searchTitle");

        // Only the authorised list is checked here; with none a notice is added and the page
        // continues.
        DataSet dataLink = this.getSupLink();
        if (dataLink.eof()) {
            Block901 block = new Block901(jspPage.getContent());
            block.addLine(
                    Lang.as("未有任何供应商与您建立互联关系，请您与您的供应商业务员联络，以取得授权。"));
        }

        // A separate variable because supCode is reassigned above and the lambda below needs an
        // effectively final value; a missing supplier raises SupNotFindException out of the
        // method.
        String factoryCode = supCode;
        SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, factoryCode)
                .orElseThrow(() -> new SupNotFindException(factoryCode));
        // Sets window.customAppHeader to the supplier's short name followed by a (切换) marker. The
        // opening quote is printed in the first call and the closing quote with the semicolon in
        // the second, so the two calls must stay together.
        jspPage.addScriptCode(html -> {
            html.print("window.customAppHeader = '%s", entity.getShortName_());
            html.print("<span style=\"color: #058FCA; font-size: 12px;\">%s</span>';", Lang.as("(切换)"));
        });

        UIGroupBox inputBox = new UIGroupBox(searchTitle);
        {
            // The search box is only a button: a click shows a loading mask, clears the
            // classification history and opens commodityClassification.
            inputBox.setCssProperty("onclick", String.format("showLoading(document.querySelector(\"body\"));clearHistory(\"Classification%s\");location.href=\"TFrmProSearch.commodityClassification\"", corpNo));
            new UIImage(inputBox).setSrc(imageConfig.icon_search());
            new UISpan(inputBox).setText(Lang.as("请输入商品关键字"));
            new UISpan(inputBox).setText(Lang.as("搜索")).setCssClass("searchBtn");
        }

        // 新闻
        ServiceSign newsSvr = OaServices.TAppJournalism.searchAllNews.callRemote(config);
        // A news failure ends the page with the service message.
        if (newsSvr.isFail()) {
            jspPage.setMessage(newsSvr.message());
            return jspPage;
        }
        DataSet newDataOut = newsSvr.dataOut();
        // The news strip is built only when there is at least one item.
        if (newDataOut.size() > 0) {
            UIGroupBox newsBorder = new UIGroupBox(jspPage.getContent());
            newsBorder.setCssClass("newsBorder");
            {
                UIGroupBox newsBox = new UIGroupBox(newsBorder);
                newsBox.setCssClass("newsBox");
                UIUrl uiNewsLink = new UIUrl(newsBox);
                uiNewsLink.setHref("TFrmProSearch.newsMore");
                new UISpan(uiNewsLink).setText(Lang.as("新闻"));

                // 创造一个url路径用来跳转新闻的详情
                UrlRecord newsUrl = new UrlRecord();
                newsUrl.setSite("TFrmProSearch.newsDetails");

                newDataOut.first();
                BlockHorn block605 = new BlockHorn(uiNewsLink);

                if (newDataOut.eof()) {
                    block605.addLine(Lang.as("欢迎使用在线订货。"));
                } else {
                    newDataOut.first();
                    while (newDataOut.fetch()) {
                        // 如果有连接就开启单页面跳转,如果没有就在新闻详情页面刷新
                        if (!Utils.isEmpty(newDataOut.getString("LinkUrl_"))) {
                            newsUrl.putParam("title", newDataOut.getString("Title_"));
                            block605.addLine(String.format(
                                    "<a href='javascript:openWindow(\"%s\")'>%s</a>",
                                    escapeJsString(newDataOut.getString("LinkUrl_")),
                                    escapeHtml(newDataOut.getString("Title_"))));
                        } else {
                            newsUrl.putParam("title", newDataOut.getString("Title_"));
                            block605.addLine(String.format("<a href='%s'>%s</a>",
                                    escapeHtml(newsUrl.getUrl()), escapeHtml(newDataOut.getString("Title_"))));
                        }
                    }
                }
            }
            jspPage.addScriptCode(html -> {
                // Vertical auto-playing slider for the news lines; loop is switched on only when
                // more than two slides exist.
                html.println("var mySwiper = new Swiper('.swiper-container', {");
                html.println("mode: 'vertical',");
                html.println("autoplayDisableOnInteraction: false,");
                html.println("slidesPerView: 1,");
                html.println("spaceBetween: 0,");
                html.println("followFinger: false,");
                html.println("speed: 1000,");
                html.println("mousewheel: true,");
                html.println("loop: $('.swiper-slide').length > 2,");
                html.println("autoplay: 3000,");
                html.println("});");
            });
        }

        // 导航区
        UIGroupBox uiBox = new UIGroupBox(jspPage.getContent());
        uiBox.setCssClass("mallIndexNav");
        {
            // One UrlRecord with every filter blank and submit=search. Each entry below overwrites
            // salesStatus and takes its getUrl at once, so the statement order decides which
            // status each link carries.
            UrlRecord buildurl = new UrlRecord();
            buildurl.setSite("TFrmProSearch.commodityClassification")
                    .putParam("salesStatus", "")
                    .putParam("brand", "")
                    .putParam("class1", "")
                    .putParam("class2", "")
                    .putParam("searchBox", "")
                    .putParam("submit", "search");

            // 新品
            buildurl.putParam("salesStatus", "1");
            // Example: after putParam salesStatus 1, this link clears the Classification history
            // and opens commodityClassification with salesStatus=1.
            new UIUrl(uiBox)
                    .setText(String.format("<img src='%s'/><span>%s</span>",
                            imageConfig.shopping_product(),
                            Lang.as("新品")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));

            // 热销
            buildurl.putParam("salesStatus", "2");
            new UIUrl(uiBox)
                    .setText(
                            String.format("<img src='%s'/><span>%s</span>",
                                    imageConfig.shopping_hotSale(),
                                    Lang.as("热销")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));

            // 特价
            buildurl.putParam("salesStatus", "3");
            new UIUrl(uiBox)
                    .setText(String.format("<img src='%s'/><span>%s</span>",
                            imageConfig.shopping_specialOffer(),
                            Lang.as("特价")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));

            // 经典
            buildurl.putParam("salesStatus", "4");
            new UIUrl(uiBox)
                    .setText(String.format("<img src='%s'/><span>%s</span>",
                            imageConfig.shopping_classic(),
                            Lang.as("经典")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));

            // 促销
            buildurl.putParam("salesStatus", "99");
            // 99 is the promotion status; commodityClassification sends it as the sales_ flag
            // instead of SalesStatus_.
            new UIUrl(uiBox)
                    .setText(String.format("<img src='%s'/><span>%s</span>",
                            imageConfig.shopping_promotion(),
                            Lang.as("促销")))
                    .setHref(String.format("javascript: clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, buildurl.getUrl()));
        }
        // 商品列表
        ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                DataRow.of("SupCode_", supCode,
                        "CusType_", cusType,
                        "PartViewTop_", true,
                        "Classify_", 1));
        // The home list shows recommended products only, with PartViewTop_ true.
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.message());
            return jspPage;
        }
        DataSet dataOut = svr2.dataOut();
        DataRow dataRow = dataOut.head();
        jspPage.setMessage(dataRow.getString("message"));

        // 未取得关联卡时，商品单价显示为未授权
        boolean linkCard = "".equals(this.getLinkCard(supCorpNo));
        // No link card: every GoodUP_ becomes 未授权 so showProduct hides the purchase price and
        // stock.
        if (linkCard) {
            dataOut.first();
            while (dataOut.fetch()) {
                dataOut.setValue("GoodUP_", Lang.as("未授权"));
            }
        }
        // 渲染商品内容
        UIGroupBox uiProductBox = new UIGroupBox(jspPage.getContent());
        uiProductBox.setCssClass("salesStatusList");
        // pageName mallIndex_ plus the account number is the history key restored above; backHref
        // mallIndex is put on the productDetail links.
        this.showProduct(jspPage, supCode, dataOut, uiProductBox, linkCard,
                "mallIndex_" + this.getCorpNo(), "mallIndex");
        return jspPage;
    }

    public IPage salesStatusList_phone() throws Exception {
        // Phone list filtered by sales status or barcode, with a keyword box. The conditions come
        // from the shared TFrmProSearch buffer through getValue, and cards are drawn by
        // showProduct.
        UICustomPage jspPage = new UICustomPage(this);

        // 设置页面上的自定义文件
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("在线订货"));
        jspPage.addScriptCode(html -> {
            html.println("hidePhoneToolBar();");
        });
        TFrmSupFirst ts = Application.getBean(this, TFrmSupFirst.class);

        // 如果有新的 code 参数就重新设置默认书
        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !("".equals(newSupCode))) {
            ts.saveEasyDefaultBook(newSupCode);
        }
        String supCode = MallConfig.getSupCode(this);

        if (supCode == null || ("".equals(supCode))) {
            supCode = ts.getAndSetDefaultBook();
        }
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // The cart follows the current supplier before it is read.
        this.updateShop(jspPage, shop, supCode);

        // 读取当前用户购物车
        var item = shop.read(TBType.DE);
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmProSearch")) {
                // Records the supplier in the shared buffer and posts it before the reads below.
                buff.setValue("supCode", supCode);
                buff.post();

                // js引用区
                jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
                jspPage.addScriptFile("js/jquery.tabs.js");

                // 样式文件
                jspPage.addCssFile("css/TFrmProSearch-phone-1.css");
                jspPage.addCssFile("css/TFrmPartCatalog.css");

                // 恢复历史记录中的页面
                jspPage.addScriptCode(html -> {
                    // Restores the content saved under salesStatusList_ plus the account number,
                    // the pageName this method passes to showProduct.
                    html.print("recoverHistory_new('content', 'salesStatusList_%s');",
                            getCorpNo());
                    html.print("pageInit();");
                    html.print("showScrollButtons();");
                });
                // 搜索框作用
                String searchText = jspPage.getValue(buff, "searchBox");
                // salesStatus is read through getValue with the buffer, while moreGoods takes it
                // from the request only.
                String salesStatus = jspPage.getValue(buff, "salesStatus");

                UIGroupBox box1 = new UIGroupBox(jspPage.getContent());

                UIForm form1 = new UIForm(box1);
                form1.setAction("TFrmProSearch.salesStatusList");
                form1.setId("dropLoadForm");
                // The hidden input keeps the status when the keyword form is submitted.
                form1.addHidden("salesStatus", salesStatus);

                String supCorpNo = getSupCorpNo(supCode);

                Block104 block104_3 = new Block104(form1);

                // textbox
                block104_3.getInput().setName("searchBox");
                block104_3.getInput().setValue(searchText);
                block104_3.getInput().setAutofocus(true);
                block104_3.getInput().setPlaceholder(Lang.as("请输入品名或规格进行搜索"));
                // submit
                block104_3.getSubmit().setName("submit");
                block104_3.getSubmit().setValue("search");

                RemoteToken config = new RemoteToken(this, supCorpNo);
                String tbNo = item.getTbNo();
                // The draft order is downloaded for its CusType_.
                ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config,
                        DataRow.of("TBNo_", tbNo));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                DataSet dataOut2 = svr1.dataOut();
                int cusType = dataOut2.head().getInt("CusType_");

                DataRow headIn = new DataRow();
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("CusType_", cusType);
                if ("".equals(searchText)) {
                    searchText = "*";
                }
                // Unlike commoditySearch, the keyword is always sent, with * for an empty box.
                headIn.setValue("SearchText_", searchText);

                String barcode = getRequest().getParameter("barcode");
                // Barcode_ is sent even when null. With a barcode, Classify_ and every
                // sales-status filter are left out, so a scanned code is matched against all
                // products; without one, 99 becomes the sales_ flag and other values go to
                // SalesStatus_.
                headIn.setValue("Barcode_", barcode);
                if (barcode == null) {
                    headIn.setValue("Classify_", 1);
                }

                if ("99".equals(salesStatus) && barcode == null) {
                    headIn.setValue("sales_", 1);
                } else if (barcode == null) {
                    headIn.setValue("SalesStatus_", salesStatus);
                }
                ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                        headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                DataSet dataOut = svr2.dataOut();
                DataRow record = dataOut.head();
                jspPage.setMessage(record.getString("message"));

                // 未取得关联卡时，商品单价显示为未授权
                boolean linkCard = "".equals(this.getLinkCard(supCorpNo));
                if (linkCard) {
                    dataOut.first();
                    while (dataOut.fetch()) {
                        dataOut.setValue("GoodUP_", Lang.as("未授权"));
                    }
                }

                // 渲染商品内容
                UIGroupBox uiProductBox = new UIGroupBox(jspPage.getContent());
                uiProductBox.setCssClass("salesStatusList");
                // salesStatusList_ plus the account number is the history key this page restores.
                this.showProduct(jspPage, supCode, dataOut, uiProductBox, linkCard,
                        "salesStatusList_" + this.getCorpNo(), "salesStatusList");

                // 消息框
                String msg = jspPage.getValue(buff, "msg");
                // One-time msg from the buffer, cleared after display.
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        } catch (Exception e) {
            // Failures become the page message and are logged.
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    private static String escapeJsString(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            // Quotes, angle brackets, ampersand, percent and backslash are outside the kept set,
            // so they are always escaped.
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || "/:.?=_-#~+,;@!*()".indexOf(ch) >= 0)
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    public IPage commodityClassification() throws Exception {
        // Phone search and classification page: brand, class1 and class2 navigation, keyword and
        // price range, and sales-status or barcode filters. Results are drawn by showProduct under
        // the Classification history key.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addCssFile("css/Product_phone.css");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线商城"));
        header.setPageTitle(Lang.as("在线订货"));

        TFrmSupFirst ts = Application.getBean(this, TFrmSupFirst.class);

        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !"".equals(newSupCode)) {
            ts.saveEasyDefaultBook(newSupCode);
        }

        //供应商Code
        String supCode = MallConfig.getSupCode(this);

        // 判断与默认设置中的供应商是否一致
        if (supCode != null && !Utils.isEmpty(EasyDefault.value(this))) {
            if (!supCode.equals(EasyDefault.value(this))) {
                supCode = EasyDefault.value(this);
                MallConfig.setSupCode(this, supCode);
                jspPage.addScriptCode(html -> html.println("clearAllHistory(\"mallIndex_%s,Classification%s\");", getCorpNo(), getCorpNo()));
            }
        }

        // With several suppliers and none chosen, the user is sent to the picker first.
        if (supCode == null || "".equals(supCode)) {
            DataSet dataLink = getSupInfo();
            if (dataLink.size() > 1) {
                return new RedirectPage(this, "TFrmProSearch");
            }
            supCode = ts.getAndSetDefaultBook();
        }

        DataSet dataLink = getSupLink();
        if (dataLink.eof()) {
            Block901 block = new Block901(jspPage.getContent());
            block.addLine(Lang.as("未有任何供应商与您建立互联关系，请您与您的供应商业务员联络，以取得授权。"));
        }

        // Effectively final copy of supCode for the lambda below.
        String factoryCode = supCode;
        SupInfoEntity entity = EntityQuery.findOne(this, SupInfoEntity.class, factoryCode)
                .orElseThrow(() -> new SupNotFindException(factoryCode));
        // Builds window.customAppHeader from the supplier's short name and a styled 切换 marker
        // between two rotate icons; the quote opened in the first print is closed with the
        // semicolon in the last.
        jspPage.addScriptCode(html -> {
            html.print("window.customAppHeader = '%s", entity.getShortName_());
            html.print("<i style=\"display: inline-block;height: 38px; line-height: 38px;vertical-align: top;");
            html.print("font-style: normal; font-size: 0.75rem; padding-left: 1rem;");
            html.print("color: #84adff;\">");

            // 图标
            html.print("<img src=\"%s\" ", imageConfig.rotate_left());
            html.print("style=\"vertical-align: middle;\"/>");
            // 文本
            html.print("<span style=\"padding-top: 2px;\">切换</span>");
            // 图标
            html.print("<img src=\"%s\" ", imageConfig.rotate_right());
            html.print("style=\"vertical-align: middle;\"/>");
            html.print("</i>';");
        });

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // The cart record is created on first use or moved when the supplier changes, and then read
        // again. The later tbNo lookups rely on this second read.
        if (shop.read(TBType.DE) == null || !supCode.equals(getSupCode(jspPage)))
            updateShop(jspPage, shop, supCode);
        ShoppingRecord record = shop.read(TBType.DE);

        // Cart order number for the order-editing page.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
            buff1.setValue("tbNo", record.getTbNo());
        }


        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
            // 最后选取的供应商
            String bSupCode = jspPage.getValue(buff, "supCode");
            if (!bSupCode.equals(supCode))
                buff.clear();
            buff.setValue("supCode", supCode);
            // post saves the supplier now, before the conditions are read back.
            buff.post();

            jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
            jspPage.addScriptFile("js/commodityClassification-4.js");
            jspPage.addCssFile("css/TFrmProSearch-phone-1.css");
            jspPage.addCssFile("css/TFrmPartCatalog.css");

            String corpNo = getCorpNo();
            jspPage.addScriptCode(html -> {
                // Restores content saved under Classification plus the account number, the key
                // showProduct uses below and that mallIndex_phone clears.
                html.println("recoverHistory_new('content', 'Classification%s');", corpNo);
                html.println("addFooterClick('main', 'Classification%s');", corpNo);
                html.println("pageInit_new();");
                html.println("showScrollButtons();");
                html.println("scanQrCode('.searchMain>img');");
                html.println("initInputClear();");
            });

            // 参数集合
            String searchText = jspPage.getValue(buff, "searchBox"); // 搜索框参数
            // Brand, classes, keyword and prices come through getValue with the buffer;
            // salesStatus, pattern and barcode are read from the request only and are not
            // remembered between visits.
            String brand = jspPage.getValue(buff, "brand");
            String class1 = jspPage.getValue(buff, "class1");
            String class2 = jspPage.getValue(buff, "class2");
            String priceFrom = jspPage.getValue(buff, "priceFrom");
            String priceTo = jspPage.getValue(buff, "priceTo");
            String salesStatus = getRequest().getParameter("salesStatus");
            String pattern = getRequest().getParameter("pattern");
            String barcode = getRequest().getParameter("barcode");

            // 层级 div 集合
            UIGroupBox box1 = new UIGroupBox(jspPage.getContent());

            // 表单
            UIForm form1 = new UIForm(box1);
            form1.setCssClass("searchForm");
            form1.setAction("TFrmProSearch.commodityClassification");
            form1.setId("dropLoadForm");
            // Submitting a new search clears the saved Classification history first.
            form1.setCssProperty("onsubmit", String.format("clearHistoryToSearch(\"Classification%s\")", corpNo));
            // 隐藏域参数
            form1.addHidden("brand", brand);
            form1.addHidden("class1", class1);
            form1.addHidden("class2", class2);
            form1.addHidden("pattern", pattern);
            form1.addHidden("salesStatus", salesStatus);

            // 所有相关品牌查询条件
            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // Brands shared with this customer; a failure ends the page with the message.
            ServiceSign svrBrand = ScmServices.TAppSCMBrand.getShareBrand.callRemote(config, DataRow.of("CusCorpNo_", getCorpNo()));
            if (svrBrand.isFail()) {
                jspPage.setMessage(svrBrand.message());
                return jspPage;
            }
            DataSet brandList = svrBrand.dataOut();

            // 分类查询
            ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);
            // Used in place. Each row gets a Children JSON of its distinct class2 values below;
            // the call is not checked for failure.
            DataSet partClass = svr.dataOut();
            partClass.first();
            while (partClass.fetch()) {
                String c1 = partClass.getString("Class1_");
                DataSet dsClass2 = getClass2List(supCorpNo, c1, brandList);
                DataSet classList2 = new DataSet();
                while (dsClass2.fetch()) {
                    String c2 = dsClass2.getString("Class2_");
                    // (空) and empty class2 values are left out; the JSON is rewritten after each
                    // accepted value.
                    if (!"(空)".equals(c2) && !"".equals(c2)) {
                        if (!classList2.locate("Class2_", c2)) {
                            classList2.append().setValue("Class2_", c2);
                        }
                        partClass.setValue("Children", classList2.json());
                    }
                }
            }

            // 分类查询 box（悬浮块 + 品牌 + 类别 + 搜索样式）
            UIGroupBox uiBox = new UIGroupBox(box1);
            uiBox.setCssClass("classifyBox");

            UIGroupBox uiGroupBox1 = new UIGroupBox(uiBox);
            uiGroupBox1.setCssClass("classifyNav");

            // 品牌位置
            UISpan brandSpan = new UISpan(uiGroupBox1);
            brandSpan.setText(Lang.as("全部品牌"));
            // 全部品牌 links to a URL with every filter and the keyword blank.
            UrlRecord urlBrand = getUrlRecord("", "", "", "");
            brandSpan.setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, urlBrand.getUrl()));

            if ("".equals(brand))
                brandSpan.setCssClass("active");

            // 品牌更多
            UISpan brandMore = new UISpan();
            // Toggle created without an owner; it is attached to the brand line only once a fourth
            // brand is reached.
            brandMore.setText(Lang.as("展开") + "<i></i>");
            brandMore.setOnclick("itemMore(this)");
            brandMore.setCssClass("itemMore");

            // 列出品牌位置
            brandList.first();
            while (brandList.fetch()) {
                String brand_ = brandList.getString("Brand_");
                UrlRecord url = getUrlRecord(brand, class1, "", searchText);
                url.putParam("brand", brand_);
                url.putParam("class1", "");
                url.putParam("class2", "");

                // 品牌大于3个加更多
                if (brandList.recNo() > 3)
                    brandMore.setOwner(uiGroupBox1);

                // A brand link keeps the keyword but clears class1 and class2, which are
                // overwritten with empty values after getUrlRecord. Clicking it clears the
                // Classification history before loading.
                UISpan spanBrand = new UISpan(uiGroupBox1).setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, url.getUrl())).setText(brand_);

                // 第一次进入 & 选中品牌位置
                if (!Utils.isEmpty(brand) && brand.equals(brand_)) {
                    // When the chosen brand sits beyond the third, the line opens expanded with
                    // itemBoxMore and the toggle reads 收起, so the choice stays visible.
                    spanBrand.setCssClass("active");
                    if (brandList.recNo() > 3) {
                        uiGroupBox1.setCssClass("classifyNav itemBoxMore");
                        brandMore.setText(Lang.as("收起") + "<i></i>").setCssClass("itemMore more");
                    }
                }
            }

            // 类别1位置
            UIGroupBox uiGroupBox2 = new UIGroupBox(uiBox);
            uiGroupBox2.setCssClass("classifyNav");
            UISpan span4 = new UISpan(uiGroupBox2);
            span4.setText(Lang.as("全部大类"));
            // 全部大类 keeps the brand but clears the classes and the keyword.
            UrlRecord urlClass1 = getUrlRecord(brand, "", "", "");
            span4.setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, urlClass1.getUrl()));
            if ("".equals(class1))
                span4.setCssClass("active");

            // 类别1 更多
            UISpan class1More = new UISpan();
            class1More.setText(Lang.as("展开") + "<i></i>");
            class1More.setOnclick("itemMore(this)");
            class1More.setCssClass("itemMore");

            // 分类数据列表
            String class2List_ = "";

            // 列出类别1的位置
            partClass.first();
            while (partClass.fetch()) {
                String class1_ = partClass.getString("Class1_");
                // A class1 link keeps brand and keyword, sets class1 and resets class2.
                UrlRecord url = getUrlRecord(brand, class1, "", searchText);
                url.putParam("class1", class1_);
                url.putParam("class2", "");

                // 类别大于3个加更多
                if (partClass.recNo() > 3)
                    class1More.setOwner(uiGroupBox2);

                UISpan spanClass1 = new UISpan(uiGroupBox2).setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, url.getUrl())).setText(class1_);

                // 第一次进入 & 选中类别1位置
                if (!Utils.isEmpty(class1) && class1.equals(class1_)) {
                    // The selected class1 supplies the class2 JSON below; if it sits beyond the
                    // third entry the line opens expanded.
                    spanClass1.setCssClass("active");

                    // 类别2取值处理
                    class2List_ = partClass.getString("Children");
                    if (partClass.recNo() > 3) {
                        uiGroupBox2.setCssClass("classifyNav itemBoxMore");
                        class1More.setText(Lang.as("收起") + "<i></i>").setCssClass("itemMore more");
                    }
                }

            }

            // 类别2 更多
            UISpan class2More = new UISpan();
            class2More.setText(Lang.as("展开") + "<i></i>");
            class2More.setOnclick("itemMore(this)");
            class2More.setCssClass("itemMore");

            DataSet dataClass2_ = new DataSet();

            // With no class1 chosen, or one without class2 values, the DataSet stays empty and no
            // class2 line appears.
            if (!Utils.isEmpty(class2List_))
                dataClass2_.setJson(class2List_);

            if (!dataClass2_.eof()) {
                UIGroupBox uiGroupBox3 = new UIGroupBox(uiBox);
                uiGroupBox3.setCssClass("classifyNav");
                UISpan span21 = new UISpan(uiGroupBox3);
                // 全部中类 keeps only class1; brand and keyword are not carried.
                UrlRecord urlClass2 = getUrlRecord("", class1, "", "");
                span21.setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, urlClass2.getUrl()));
                span21.setText(Lang.as("全部中类"));
                if ("".equals(class2))
                    span21.setCssClass("active");

                // 列出类别2的位置
                dataClass2_.first();
                while (dataClass2_.fetch()) {
                    String class2_ = dataClass2_.getString("Class2_");
                    // A class2 link keeps brand, class1 and keyword and sets class2.
                    UrlRecord url = getUrlRecord(brand, class1, class2, searchText);
                    url.putParam("class2", class2_);

                    // 类别大于3个加更多
                    if (dataClass2_.recNo() > 3)
                        class2More.setOwner(uiGroupBox3);

                    UISpan spanClass2 = new UISpan(uiGroupBox3).setOnclick(String.format("clearHistoryTo(\"Classification%s\", \"%s\")", corpNo, url.getUrl())).setText(class2_);

                    // 选中类别2位置
                    if (!Utils.isEmpty(class2) && class2.equals(class2_)) {
                        spanClass2.setCssClass("active");
                        if (dataClass2_.recNo() > 3) {
                            uiGroupBox3.setCssClass("classifyNav itemBoxMore");
                            class2More.setText(Lang.as("收起") + "<i></i>").setCssClass("itemMore more");
                        }
                    }
                }
            }

            // 搜索区
            UIGroupBox searchBlock = new UIGroupBox(form1);
            searchBlock.setCssClass("searchHead search_block");
            UIGroupBox searchTop = new UIGroupBox(searchBlock);
            // 搜索框
            UIGroupBox searchMain = new UIGroupBox(searchTop);
            searchMain.setCssClass("searchMain");
            UITextBox uiTextBox1 = new UITextBox(searchMain);
            // Named searchBox, the key under which getValue reads the keyword back.
            uiTextBox1.setName("searchBox").setType("text").setPlaceholder(Lang.as("请输入品名或规格进行搜索")).setValue(searchText).setId("searchBox");
            UIButton uiButton = new UIButton(searchMain);
            uiButton.setName("submit").setValue("search").setText(Lang.as("搜索"));

            // 搜索价格
            UIGroupBox searchBottom = new UIGroupBox(searchBlock);
            searchBottom.setCssClass("searchPrice");
            UITextBox uiTextBoxFrom = new UITextBox(searchBottom);
            // Price range boxes; their values are sent to the product query only on submit.
            uiTextBoxFrom.setName("priceFrom").setType("text").setPlaceholder(Lang.as("最低价")).setValue(priceFrom).setId("priceFrom");
            new UISpan(searchBottom).setText("—");
            UITextBox uiTextBoxTo = new UITextBox(searchBottom);
            uiTextBoxTo.setName("priceTo").setType("text").setPlaceholder(Lang.as("最高价")).setValue(priceTo).setId("priceTo");

            String tbNo = record.getTbNo();
            // 读取购物车单据，取得客户类型
            ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
            // The draft order is downloaded for its CusType_; a failure ends the page.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            DataSet dataOut2 = svr1.dataOut();
            int cusType = dataOut2.head().getInt("CusType_"); //获取客户的type值

            /* 搜索业务逻辑
        1、有搜索关键词
        2、根据分类搜索
         */
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("CusType_", cusType);
            // Barcode_ goes in even when null; only a missing barcode adds Classify_ 1.
            headIn.setValue("Barcode_", barcode);
            if (barcode == null)
                headIn.setValue("Classify_", 1);

            if ("".equals(searchText))
                searchText = "*";

            // As on salesStatusList_phone: 99 means the sales_ flag, other statuses go to
            // SalesStatus_, and a barcode skips both.
            if ("99".equals(salesStatus) && barcode == null)
                headIn.setValue("sales_", 1);
            else if (barcode == null)
                headIn.setValue("SalesStatus_", salesStatus);

            String submit = getRequest().getParameter("submit");

            // Keyword, price range and filters are sent only with submit. Brand and classes are
            // skipped when a barcode is present, while the price range still applies.
            if (submit != null) {
                // 搜索关键词
                headIn.setValue("SearchText_", searchText);
                // 搜索价格
                if (!"".equals(priceFrom)) headIn.setValue("PriceFrom_", priceFrom);
                if (!"".equals(priceTo)) headIn.setValue("PriceTo_", priceTo);
                // 品牌与分类条件
                if (!"".equals(brand))
                    if (barcode == null)
                        headIn.setValue("Brand_", brand);
                if (!"".equals(class1))
                    if (barcode == null)
                        headIn.setValue("Class1_", class1);
                if (!"".equals(class2))
                    if (barcode == null)
                        headIn.setValue("Class2_", class2);
            }
            /* 商品展示
            step1. 获取商品内容
            */
            ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();

            /*
            step2. 错误信息展示
            */
            DataRow dataRow = dataOut.head();
            // Head message of the product query.
            jspPage.setMessage(dataRow.getString("message"));
            /*
            step3. 判定授权操作
             */
            // 未取得授权时，商品单价显示为未授权
            boolean linkCard = "".equals(getLinkCard(supCorpNo));
            if (linkCard) {
                dataOut.first();
                while (dataOut.fetch()) {
                    dataOut.setValue("GoodUP_", Lang.as("未授权"));
                }
            }

            // 商品展示box(有购物车)
            UIGroupBox uiProductBox = new UIGroupBox(jspPage.getContent());
            uiProductBox.setCssClass("salesStatusList");
            // Classification plus the account number is the history key; commodityClassification
            // is the backHref on product links.
            showProduct(jspPage, supCode, dataOut, uiProductBox, linkCard, "Classification" + getCorpNo(), "commodityClassification");

            String msg = jspPage.getValue(buff, "msg");
            // One-time msg, cleared after display.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        } catch (Exception e) {
            // Errors become the page message and are logged.
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    // 获取类别2的list
    private DataSet getClass2List(String supCorpNo, String class1, DataSet brandList) {
        // Returns the distinct, non-empty Class2_ values of one class1. The request head carries
        // Class1_ and the body carries the shared brand rows. Example: a result of B, empty, B, C
        // yields two rows, B and C; callers also drop (空).
        DataSet dataSet = new DataSet();
        RemoteToken config = new RemoteToken(this, supCorpNo);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Class1_", class1);
        dataIn.appendDataSet(brandList);
        // Remote call to the supplier; its result is not checked for failure.
        ServiceSign svr = CrmServices.TAppCusShareBrand.getClass2List.callRemote(config, dataIn);
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            if ("".equals(dataOut.getString("Class2_")))
                continue;

            if (!dataSet.locate("Class2_", dataOut.getString("Class2_"))) {
                dataSet.append();
                dataSet.setValue("Class2_", dataOut.getString("Class2_"));
            }
        }
        return dataSet;
    }

    /**
     * Phone product cards for one page of dataOut. MutiGrid pages the rows 25 at a time using the
     * request, and each row becomes a lazy-loading card with image, tags, stock, prices and an add
     * button. pageName is the history key a click saves under; backHref is passed on to
     * productDetail.
     */
    private void showProduct(UICustomPage jspPage, String supCode, DataSet dataOut, UIComponent target,
            boolean linkCard, String pageName, String backHref) throws DataValidateException, SupNotFindException {
        // 显示商品列表（dataOut:将要显示的内容, target:属于哪个组件）
        MutiGrid<DataRow> items = new MutiGrid<>(dataOut);
        items.getPages().setPageSize(25);
        // map copies the current page's rows into DataRow objects; when it returns 0 the
        // no-products message is shown.
        if (items.map(this.getRequest(), DataRow.class, (dataIn1, dataOut1) -> dataIn1.copyValues(dataOut1),
                true) == 0)
            jspPage.setMessage(Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));

        // 设置每页显示数量
        jspPage.addScriptFunction(html -> html.println("var pageSize=%d;", items.getPages().getPageSize()));
        // 在保持图片的正常比例的情况下设置图片、区块的高度
        jspPage.addScriptCode(element -> {
            // Makes product images square: their height is set to their rendered width, and each
            // card to that width plus 100. Example: a 150-pixel-wide image gets height 150 and a
            // 250-high card.
            element.print("var width = $('.salesStatusList .block401 img[role=\"product\"]').width();");
            element.print("$('.salesStatusList .block401 img[role=\"product\"]').css({'height':width,'max-height':width});");
            element.print("$('.salesStatusList .block401 .up_con,.salesStatusList .block401').css({'height':width + 100});");
        });
        String supCorpNo = this.getSupCorpNo(supCode);
        // Default picture: the supplier's book image, or BLOCK301_LEFT when there is none.
        String bookImg = AdminTools.getBookImage(this, supCorpNo, imageConfig.BLOCK301_LEFT());

        MyOss myOss = new MyOss(this);
        UIGroupBox groupBox = new UIGroupBox(target);
        groupBox.setId("Board1");
        // 循环输出数据记录
        groupBox.setCssClass("supPartList");
        for (DataRow item : items.getList()) {
            // The default is set first; getImgUrl then replaces it with the first main image
            // stored for the part, if one exists.
            item.setValue("ImgUrl_", bookImg);
            getImgUrl(myOss, supCorpNo, item, item.getString("PartCode_"));
            UILazyLoadBlock401 block = new UILazyLoadBlock401(groupBox);

            int sales = item.getInt("SalesStatus_");
            UISpan borderL = null;
            // Status 1 to 4 give 新品, 热销, 特价 or 经典 tags; a positive value above 4 leaves the span
            // without text, and 0 or below adds no tag.
            if (sales > 0) {
                borderL = new UISpan();
                borderL.setRole("sales");
                if (sales == 1) {
                    borderL.setText("<i class='sales1'>%s</i>", Lang.as("新品"));
                } else if (sales == 2) {
                    borderL.setText("<i class='sales2'>%s</i>", Lang.as("热销"));
                } else if (sales == 3) {
                    borderL.setText("<i class='sales3'>%s</i>", Lang.as("特价"));
                } else if (sales == 4) {
                    borderL.setText("<i class='sales4'>%s</i>", Lang.as("经典"));
                }
            }
            UISpan stat = null;
            // Items taken off the shelf get a 下架 tag.
            if (item.getBoolean("LowerShelf_")) {
                stat = new UISpan();
                stat.setRole("sales");
                stat.setText("<i class='sales6'>%s</i>", Lang.as("下架"));
            }

            UISpan classify = null;
            // Classify_ 1 marks a model that groups child items; it gets the model icon.
            if (item.getInt("Classify_") == 1) {
                classify = new UISpan();
                classify.setRole("sales-model");
                classify.setText("<img class='modelIcon' src='%s'/>", imageConfig.shopping_Model());
            }
            if (item.hasValue("ImgUrl_"))
                block.getProduct().setSrc(item.getString("ImgUrl_"));
            UrlRecord link = new UrlRecord();
            link.setSite("TFrmProSearch.productDetail");
            link.putParam("partCode", item.getString("PartCode_"));
            link.putParam("supCode", supCode);
            link.putParam("backHref", backHref);
            // A click saves the page content under pageName through saveHistory_new and opens
            // productDetail with partCode, supCode and backHref.
            block.getProduct().setOnclick(
                    String.format("saveHistory_new(\"content\", \"%s\", \"%s\")", pageName, link.getUrl()));
            var entrustName = "";
            if (item.hasValue("EntrustName_"))
                entrustName = String.format("<em style='color:#888'>[%s]</em> ", item.getString("EntrustName_"));

            // Example: spec M8 gives ,M8 after the description; an empty spec adds nothing.
            var goodSpec = Utils.isEmpty(item.getString("Spec_")) ? "" : "," + item.getString("Spec_");
            // Title order: entrust name in grey brackets, sales tag, a space, shelf tag, model
            // icon, description and spec.
            block.setTitle("%s%s %s%s%s%s", entrustName, borderL != null ? borderL.toString() : "",
                    stat != null ? stat.toString() : "", classify != null ? classify.toString() : "",
                    item.getString("Desc_"), goodSpec);
            // sales_ above 0 adds the promotion badge image.
            if (item.getInt("sales_") > 0) {
                block.addImage("jui/phone/block401_003.png");
            }
            // 藏价所显示的内容
            if (linkCard) {
                // Without a link card the stock reads 未开放 followed by the unit.
                block.getDescribe().setText(String.format("%s <i>%s %s</i>", Lang.as("库存量:"), Lang.as("未开放"),
                        item.getString("Unit_")));
            } else {
                // An empty Stock_ is shown as 0; a model shows only its unit instead of a stock
                // figure.
                String stock = "";
                if (!"".equals(item.getString("Stock_")))
                    stock = String.format("%s <i>%s %s</i>", Lang.as("库存量:"), item.getString("Stock_"),
                            item.getString("Unit_"));
                else
                    stock = String.format("%s <i>0 %s</i>", Lang.as("库存量:"), item.getString("Unit_"));
                // 如果是型号，则不显示库存量
                if (item.getInt("Classify_") == 1) {
                    stock = String.format("%s <i>%s</i>", Lang.as("单位:"), item.getString("Unit_"));
                }
                block.getDescribe().setText(stock);
            }

            // Models keep ListUP_ and OriUP_ as text, which can hold a range; other items read
            // them as numbers with the -2 argument. When GoodUP_ is 未授权 only the selling price is
            // shown.
            if (item.getInt("Classify_") == 1) {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {

                    block.getRemark().setText(String.format(
                            "<span class='price'>%s<i style='color:#058FCA'>%s</i></span><span class='price'>%s<i>%s</i></span>",
                            Lang.as("售价"), item.getString("ListUP_"), Lang.as("进价"), item.getString("OriUP_")));
                } else {
                    block.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getString("ListUP_")));
                }
            } else {

                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    block.getRemark().setText(
                            String.format("<span class='price'>%s<i style='color:#058FCA'>%s</i></span><span class='price'>%s<i>%s</i></span>",
                                    Lang.as("售价"), item.getDouble("ListUP_", -2), Lang.as("进价"),
                                    item.getDouble("OriUP_", -2)));
                } else {
                    block.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getDouble("ListUP_", -2)));
                }

            }
            String partCode = item.getString("PartCode_");
            // 没有获得商品单价或型号用隐藏的
            if (item.getInt("Classify_") == 1) {
                // Models hide the add button, since their child items are chosen on the detail
                // page.
                block.getButton().setText(" ");
                block.getButton().setRole("hiddenButton");
            } else {
                // Other items show the button only when the purchase price is not zero.
                if (item.getDouble("OriUP_") != 0) {
                    block.getButton().setText(" ");
                } else {
                    block.getButton().setRole("hiddenButton");
                }
                // 该帐套有库存才能购买
                if ("141004".equals(supCorpNo)) {
                    // For supplier account 141004 an item without HasStock also hides the button.
                    if (!item.getBoolean("HasStock")) {
                        block.getButton().setRole("hiddenButton");
                    }
                }
                // The part code is URL-encoded in UTF-8 before going into the addPartCode call,
                // together with the DE cart type.
                block.getButton().setOnclick(
                        String.format("addPartCode('%s', '%s')", Utils.encode(partCode, StandardCharsets.UTF_8.name()),
                                TBType.DE.name()));
            }
        }
    }

    /**
     * JSON endpoint: returns partCodes, the child items (Classify_ 2) whose Marque_ is the given
     * model partCode at the given supplier code.
     */
    public IPage getPartList() throws DataValidateException, SupNotFindException {
        JsonPage result = null;
        String partCode = getRequest().getParameter("partCode");
        String supCode = getRequest().getParameter("supCode");

        // 查询该供应商所有型号产品
        var supCorpNo = getSupCorpNo(supCode);
        // LocalService runs the same product-list service as callLocal, with the head filled in
        // place before exec.
        var svr = new LocalService(this, CrmServices.TAppSupPartInfo.getSupPartList.id());
        var headIn = svr.dataIn().head();
        headIn.setValue("SupCode_", supCode);
        headIn.setValue("Marque_", partCode);
        headIn.setValue("Classify_", 2);
        svr.exec();
        var dataOut = svr.dataOut();
        result = new JsonPage(this);

        List<String> items = new ArrayList<String>();
        while (dataOut.fetch()) {
            // For supplier account 141004, children without stock are left out of the list.
            if ((!dataOut.getBoolean("HasStock")) && "141004".equals(supCorpNo)) {
                continue;
            }
            items.add(dataOut.getString("PartCode_"));
        }
        result.put("partCodes", items);
        return result;
    }

    /**
     * Desktop counterpart of showProduct: same 25-row paging, default image, tags, stock and
     * add-button rules, but no image-sizing script, a plain link to productDetail instead of a
     * history save, a 型号 text tag for models, and the purchase price before the selling price.
     */
    private void showProduct_pc(UICustomPage jspPage, String supCode, DataSet dataOut, UIComponent target,
            boolean linkCard) throws UnsupportedEncodingException, DataValidateException, SupNotFindException,
            MalformedURLException {
        // 显示商品列表（dataOut:将要显示的内容, target:属于哪个组件）
        MutiGrid<DataRow> items = new MutiGrid<>(dataOut);
        items.getPages().setPageSize(25);
        // A return of 0 from map means no rows on this page and shows the no-products message.
        if (items.map(this.getRequest(), DataRow.class, (dataIn1, dataOut1) -> dataIn1.copyValues(dataOut1),
                true) == 0)
            jspPage.setMessage(Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));

        // 设置每页显示数量
        jspPage.addScriptFunction(html -> html.println("var pageSize=%d;", items.getPages().getPageSize()));

        String supCorpNo = this.getSupCorpNo(supCode);
        String bookImg = AdminTools.getBookImage(this, supCorpNo, imageConfig.BLOCK301_LEFT());

        UIGroupBox groupBox = new UIGroupBox(target);
        groupBox.setId("Board1");
        groupBox.setCssClass("supPartList");
        // 循环输出数据记录
        MyOss myOss = new MyOss(this);
        for (DataRow item : items.getList()) {
            item.setValue("ImgUrl_", bookImg);
            // getImgUrl replaces the preset book image with the part's first main image, if one
            // exists.
            getImgUrl(myOss, supCorpNo, item, item.getString("PartCode_"));
            UILazyLoadBlock401 block = new UILazyLoadBlock401(groupBox);

            int sales = item.getInt("SalesStatus_");
            UISpan borderL = null;
            if (sales > 0) {
                borderL = new UISpan();
                borderL.setRole("sales");
                if (sales == 1) {
                    borderL.setText("<i class='sales1'>%s</i>", Lang.as("新品"));
                } else if (sales == 2) {
                    borderL.setText("<i class='sales2'>%s</i>", Lang.as("热销"));
                } else if (sales == 3) {
                    borderL.setText("<i class='sales3'>%s</i>", Lang.as("特价"));
                } else if (sales == 4) {
                    borderL.setText("<i class='sales4'>%s</i>", Lang.as("经典"));
                }
            }
            UISpan stat = null;
            if (item.getBoolean("LowerShelf_")) {
                stat = new UISpan();
                stat.setRole("sales");
                stat.setText("<i class='sales6'>%s</i>", Lang.as("下架"));
            }

            UISpan classify = null;
            if (item.getInt("Classify_") == 1) {
                classify = new UISpan();
                classify.setRole("sales-model");
                classify.setText("<i class='sales7'>%s</i>", Lang.as("型号"));
            }
            if (item.hasValue("ImgUrl_"))
                block.getProduct().setSrc(item.getString("ImgUrl_"));
            UrlRecord link = new UrlRecord();
            link.setSite("TFrmProSearch.productDetail");
            link.putParam("partCode", item.getString("PartCode_"));
            link.putParam("supCode", supCode);
            // A plain link to productDetail with partCode and supCode; no backHref and no history
            // save.
            block.setUrl(link.getUrl());
            var entrustName = "";
            if (item.hasValue("EntrustName_"))
                entrustName = String.format("<em style='color:#888'>[%s]</em> ", item.getString("EntrustName_"));
            var goodSpec = Utils.isEmpty(item.getString("Spec_")) ? "" : "," + item.getString("Spec_");
            block.setTitle("%s%s %s%s%s%s", entrustName, borderL != null ? borderL.toString() : "",
                    stat != null ? stat.toString() : "", classify != null ? classify.toString() : "",
                    item.getString("Desc_"), goodSpec);
            if (item.getInt("sales_") > 0) {
                block.addImage("jui/phone/block401_003.png");
            }
            // 藏价所显示的内容
            if (linkCard) {
                block.getDescribe().setText(String.format("%s <i>%s %s</i>", Lang.as("库存量:"), Lang.as("未开放"),
                        item.getString("Unit_")));
            } else {
                String stock = "";
                if (!"".equals(item.getString("Stock_")))
                    stock = String.format("%s <i>%s %s</i>", Lang.as("库存量:"), item.getString("Stock_"),
                            item.getString("Unit_"));
                else
                    stock = String.format("%s <i>0 %s</i>", Lang.as("库存量:"), item.getString("Unit_"));
                // 如果是型号，则不显示库存量
                if (item.getInt("Classify_") == 1) {
                    stock = String.format("%s <i>%s</i>", Lang.as("单位:"), item.getString("Unit_"));
                }
                block.getDescribe().setText(stock);
            }

            // Same masking rule as showProduct: the purchase price appears only when GoodUP_ is
            // not 未授权; models keep price text, other items use numbers with the -2 argument.
            if (item.getInt("Classify_") == 1) {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {

                    block.getRemark().setText(String.format(
                            "%s<i>%s</i>&nbsp;&nbsp;%s<i style='color:#058FCA'>%s</i>", Lang.as("进价"),
                            item.getString("OriUP_"), Lang.as("售价"), item.getString("ListUP_")));
                } else {
                    block.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getString("ListUP_")));
                }
            } else {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    block.getRemark().setText(String.format(
                            "%s<i>%s</i>&nbsp;&nbsp;%s<i style='color:#058FCA'>%s</i>", Lang.as("进价"),
                            item.getDouble("OriUP_", -2), Lang.as("售价"), item.getDouble("ListUP_", -2)));
                } else {
                    block.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getDouble("ListUP_", -2)));
                }

            }
            String partCode = item.getString("PartCode_");
            // 没有获得商品单价或型号用隐藏的
            if (item.getInt("Classify_") == 1) {
                // Models hide the add button; other items need a non-zero OriUP_, and for account
                // 141004 also stock.
                block.getButton().setText(" ");
                block.getButton().setRole("hiddenButton");
            } else {
                if (item.getDouble("OriUP_") != 0) {
                    block.getButton().setText(" ");
                } else {
                    block.getButton().setRole("hiddenButton");
                }
                // 该帐套有库存才能购买
                if ("141004".equals(supCorpNo)) {
                    if (!item.getBoolean("HasStock")) {
                        block.getButton().setRole("hiddenButton");
                    }
                }
                // Adds the URL-encoded part code to the DE cart.
                block.getButton().setOnclick(
                        String.format("addPartCode('%s', '%s')", Utils.encode(partCode, StandardCharsets.UTF_8.name()),
                                TBType.DE.name()));
            }
        }
    }

    // 校验所选供应商，清空购物车后跳转
    public IPage selectSup() throws DataValidateException {
        // Switches the mall to the chosen supplier: validates the account, empties the DE cart,
        // and redirects either to sourcePage or to mallIndex with the new code. Failures go back
        // to the picker with a msg in the TFrmProSearch buffer, which the picker shows once.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
            String sourcePage = getRequest().getParameter("sourcePage");
            // supCorpNo is read through getValue with the shared buffer.
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            // An empty account number sends the user back with a message.
            if ("".equals(supCorpNo)) {
                buff.setValue("msg", Lang.as("供应商帐套不允许为空！"));
                return new RedirectPage(this, "TFrmProSearch");
            }

            ServiceSign callLocal = ScmServices.TAppSupInfo.validateSup.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo));
            // validateSup also returns the supplier code belonging to the account number; a
            // failure sends its message back to the picker.
            if (callLocal.isFail()) {
                buff.setValue("msg", callLocal.message());
                return new RedirectPage(this, "TFrmProSearch");
            }
            String supCode = callLocal.dataOut().head().getString("SupCode_");

            // 清空原有店铺购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // Deleting the cart record makes the next updateShop find no record, so it binds a
            // draft order at the new supplier instead of returning early.
            shop.delete(TBType.DE);

            // Only a relative address is followed, and the new default supplier is saved first;
            // otherwise mallIndex?code= saves the default as it loads.
            if (Utils.isNotEmpty(sourcePage) && isLocalPage(sourcePage)) {
                Application.getBean(this, TFrmSupFirst.class).saveEasyDefaultBook(supCode);
                return new RedirectPage(this, sourcePage);
            } else {
                return new RedirectPage(this, String.format("TFrmProSearch.mallIndex?code=%s", supCode));
            }
        }
    }

    private boolean isLocalPage(String page) {
        try {
            URI uri = new URI(page);
            return uri.getScheme() == null && uri.getRawAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    // 跳转至显示更多供应商页面
    public IPage showMoreSup() throws DataValidateException {
        // Lists the mail-subscribed suppliers, each with a 关注 checkbox that is pre-checked when
        // the supplier is in the follow list; the page script handles changes to the boxes.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch", Lang.as("选择供应商"));
        header.setPageTitle(Lang.as("设置关注供应商"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("返回"), "TFrmProSearch");

        jspPage.addScriptFile("js/pur/TFrmProSearch_showMoreSup.js");
        jspPage.addScriptCode(element -> element.println("page_main();"));
        // Followed suppliers come from Mongo, restricted to those still in the mail list.
        DataSet dataFollow = getSupFollow();
        DataSet dataMail = getSupMail();
        // 邮件关注的供应商列表
        UIGroupBox groupBox = new UIGroupBox(jspPage.getContent());
        dataMail.first();
        while (dataMail.fetch()) {
            // 遍历邮件关注的供应商，并附上checkBox，对于已关注的供应商则选中checkbox
            Block114 block = new Block114(groupBox);
            block.getLabel().setText(dataMail.getString("ShortName_"));
            block.getCheckBox().setValue(dataMail.getString("VineCorp_"));

            // locate only tests membership here; the followed DataSet itself is not displayed.
            if (dataFollow.locate("VineCorp_", dataMail.getString("VineCorp_"))) {
                block.getCheckBox().setChecked(true);
            }
            // recNo makes each checkbox id unique, such as corpNo1 and corpNo2, so every label's
            // for attribute targets its own box.
            String checkBoxID = "corpNo" + dataMail.recNo();
            block.getCheckBox().setId(checkBoxID);
            block.getLabelBox().setForid(checkBoxID);
            block.getLabelBox().setText(Lang.as("关注"));
        }

        return jspPage;
    }

    /**
     * Writes its reply straight to the response. An empty corpNo gets a JSON msg; otherwise the
     * supplier is added to or removed from the loveList_ set in this account's Mongo book-info
     * document, and a text confirmation is printed.
     */
    public void setFollow() throws IOException {
        PrintWriter out = this.getResponse().getWriter();
        Map<String, Object> result = new HashMap<>();
        String corpNo = this.getRequest().getParameter("corpNo");
        if (corpNo == null || "".equals(corpNo)) {
            result.put("msg", Lang.as("供应商帐套不允许为空！"));
            out.print(JsonTool.toJson(result));
            return;
        }
        // Only the exact value true follows; any other value, including a missing parameter,
        // unfollows.
        boolean isFollow = "true".equals(this.getRequest().getParameter("follow"));
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getBookInfo());
        mongo.add("where corpNo_='%s'", this.getCorpNo());
        mongo.open();
        // No document yet for this account: one is appended with corpNo_ set.
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", this.getCorpNo());
        }
        // Held as a Set, so following twice stores the account once and removing an account that
        // is not there changes nothing.
        Set<Object> items = mongo.assignSet("loveList_");
        mongo.edit();
        if (!isFollow) {
            items.remove(corpNo);
        } else {
            items.add(corpNo);
        }
        mongo.setValue("loveList_", items);
        mongo.post();
        // The account number is HTML-escaped in the confirmation text.
        out.print(String.format("【%s】 %s！", escapeHtml(corpNo), (isFollow ? Lang.as("关注成功") : Lang.as("已取消关注"))));
    }

    /**
     * Merged supplier list: the authorised links first, then each mail-subscribed supplier whose
     * VineCorp_ is not yet present. Example: links A, B and mail B, C give A, B, C.
     */
    private DataSet getSupInfo() throws DataValidateException {
        DataSet searchData = getSupLink();
        DataSet mailData = getSupMail();
        while (mailData.fetch()) {
            if (!searchData.locate("VineCorp_", mailData.getString("VineCorp_"))) {
                searchData.append();
                searchData.copyRecord(mailData.current());
            }
        }
        return searchData;
    }

    // 获取已授权供应商清单
    private DataSet getSupLink() throws DataValidateException {
        // Authorised suppliers; a service failure is raised as DataValidateException for the
        // calling page to show.
        ServiceSign svr = ScmServices.TAppSupInfo.getSupLink.callLocal(this);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        } else {
            return svr.dataOut();
        }
    }

    // 获取已订阅供应商清单
    private DataSet getSupMail() throws DataValidateException {
        // Mail-subscribed suppliers with the signed-in account's own row removed, so it never
        // lists itself; locate positions on the first match, which delete removes.
        ServiceSign svr = ScmServices.TAppSupInfo.getSupMail.callLocal(this);
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        } else {
            DataSet dataOut = svr.dataOut();
            if (dataOut.locate("VineCorp_", getCorpNo())) {
                dataOut.delete();
            }
            return dataOut;
        }
    }

    // 获取关注的供应商清单
    private DataSet getSupFollow() throws DataValidateException {
        // Followed suppliers: reads loveList_ from this account's Mongo document and keeps only
        // account numbers that still appear in the mail list, in the set's iteration order. No
        // document or an empty set gives an empty DataSet.
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getBookInfo());
        mongo.add("where corpNo_='%s'", this.getCorpNo());
        mongo.open();
        if (mongo.eof()) {
            return new DataSet();
        }
        Set<Object> items = mongo.assignSet("loveList_");
        if (items == null || items.size() == 0) {
            return new DataSet();
        } else {
            DataSet dataMail = getSupMail();
            DataSet dataFollow = new DataSet();
            for (Object corpNo : items) {
                if (dataMail.locate("VineCorp_", corpNo)) {
                    dataFollow.append();
                    dataFollow.copyRecord(dataMail.current());
                }
            }
            return dataFollow;
        }
    }

    /**
     * Binds the DE cart to a draft order at the supplier. If a cart record exists and
     * TFrmTranDE.SupCode holds supCode, it returns at once. Otherwise it stores supCode, resets
     * the search buffer and looks for this user's draft: none means a new order appended with
     * count 0; one found gets today's date, a receive date three days on and this operator, and is
     * reloaded to count its lines. Each service failure is raised as DataValidateException.
     */
    private void updateShop(AbstractPage jspPage, ShoppingImpl shop, String supCode)
            throws DataValidateException, SupNotFindException {
        // Resolved first, so an unknown supplier fails even on the early-return path.
        String supCorpNo = getSupCorpNo(supCode);
        // 2、若购物车已存在，且购物车抬头同当前所选供应商相同，则跳过改变购物车代码
        ShoppingRecord record = shop.read(TBType.DE);
        // Example: a cart exists and the buffer holds supplier A; with supCode A nothing happens,
        // with B the rest of the method runs.
        if (record != null) {
            if (supCode.equals(getSupCode(jspPage))) {
                return;
            }
        }
        // 3、更改购物车上游供应商
        RemoteToken config = new RemoteToken(this, supCorpNo);
        // 变更购物车代码，并将缓存的搜索记录清空
        setSupCode(supCode);
        // Only brand and searchBox are reset, brand to blank and the keyword to *; class1 and
        // class2 keep their values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
            buff.setValue("brand", "");
            buff.setValue("searchBox", "*");
        }
        // 9、若购物车抬头在采购总部已产生，将采购总部的抬头直接修过来，并更新抬头人员、日期
        DataRow searchHead = new DataRow();
        // Search criteria: this customer's drafts (Status_ 0) with AppUser_ set to this user, at
        // most one record.
        searchHead.setValue("CusCorpNo_", getCorpNo());
        searchHead.setValue("Status_", 0);
        searchHead.setValue("MaxRecord_", 1);
        searchHead.setValue("AppUser_", getUserCode());
        ServiceSign searchSvr = TradeServices.TAppTranDE.search.callRemote(config, searchHead);
        if (searchSvr.isFail()) {
            throw new DataValidateException(searchSvr.message());
        }
        DataSet searchData = searchSvr.dataOut();
        // No draft yet: the supplier creates one for this customer and operator and returns its
        // TBNo_.
        if (searchData.eof()) {
            // 11、若不存在，则在采购总部新建购物车抬头，将信息更新好即可
            // 12、在购物车产生记录
            ServiceSign appendSvr = TradeServices.TAppTranDE.append.callRemote(config,
                    DataRow.of("CusCorpNo_", getCorpNo(), "operator_", getUserCode()));
            if (appendSvr.isFail()) {
                throw new DataValidateException(appendSvr.message());
            }
            String tbNo = appendSvr.dataOut().head().getString("TBNo_");
            // New order, so the cart record is written with 0 as its count.
            shop.write(TBType.DE, tbNo, 0);
            // 记录返回购物车使用的单号
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
                buff.setValue("tbNo", tbNo);
            }
            return;
        }
        // 10、若存在，则更新日期要求
        String tbNo = searchData.getString("TBNo_");
        // An existing draft is downloaded so its full content can be sent back with new head
        // values.
        ServiceSign downloadSvr = TradeServices.TAppTranDE.download.callRemote(config,
                DataRow.of("TBNo_", tbNo));
        if (downloadSvr.isFail()) {
            throw new DataValidateException(downloadSvr.message());
        }
        DataSet downloadData = downloadSvr.dataOut();
        DataSet modifyData = new DataSet();
        // Working copy of the downloaded order whose head is changed before modify.
        modifyData.appendDataSet(downloadData, true);
        modifyData.head().setValue("TBDate_", new FastDate());
        // ReceiveDate_ is three days after TBDate_, both taken from today's date.
        modifyData.head().setValue("ReceiveDate_", new FastDate().inc(Datetime.DateType.Day, 3));
        modifyData.head().setValue("operator_", getUserCode());
        ServiceSign modifySvr = TradeServices.TAppTranDE.modify.callRemote(config, modifyData);
        if (modifySvr.isFail()) {
            throw new DataValidateException(modifySvr.message());
        }

        // Reloaded after modify; size() counts the order lines and is written with the cart
        // record, which productDetail_phone shows through getCount.
        ServiceSign reloadSvr = TradeServices.TAppTranDE.download.callRemote(config,
                DataRow.of("TBNo_", tbNo));
        if (reloadSvr.isFail()) {
            throw new DataValidateException(reloadSvr.message());
        }
        shop.write(TBType.DE, tbNo, reloadSvr.dataOut().size());
        // 记录返回购物车使用的单号
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
            // Order number for the order-editing page, as in the new-order branch.
            buff.setValue("tbNo", tbNo);
        }
    }

    // 缓存最后一次所选的供应商代码
    private void setSupCode(String supCode) throws DataValidateException {
        // Refuses an empty code; the TFrmTranDE.SupCode buffer it writes is what getSupCode and
        // updateShop compare against.
        if (supCode == null || "".equals(supCode)) {
            throw new DataValidateException(Lang.as("上游供应商代码不允许为空！"));
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.SupCode")) {
            // The expiry value is 8 × 60 × 60 = 28800. Once the entry has expired, getSupCode no
            // longer returns supCode, and the next updateShop rebinds the cart.
            buff.setExpires(8 * 60 * 60);
            buff.setValue("supCode", supCode);
        }
    }

    /**
     * Supplier the cart was last bound to; updateShop compares against it, and the product detail
     * pages use it as their supplier.
     */
    private String getSupCode(AbstractPage jspPage) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.SupCode")) {
            return jspPage.getValue(buff, "supCode");
        }
    }

    // 获取供应商的帐套代码
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        // Maps a supplier code to the supplier's account number for the signed-in account; raises
        // DataValidateException or SupNotFindException.
        return MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
    }

    /**
     * Link card between the supplier account and this account; callers treat an empty result as no
     * card and hide prices.
     */
    private String getLinkCard(String supCorpNo) {
        return CrmTools.getLinkCard(this, supCorpNo, this.getCorpNo());
    }

    /**
     * Product list driven entirely by stored conditions, including supCode, read from the
     * TFrmProSearch buffer; pattern picks which condition is applied. No CusType_ is sent, and
     * errors only set the page message without logging.
     */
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

                if ("".equals(searchText)) {
                    searchText = "*";
                }
                // 传至商城服务的参数
                DataRow headIn = new DataRow();
                headIn.setValue("SearchText_", searchText);
                headIn.setValue("SupCode_", supCode);
                // 促销 pattern with a status: 99 means sales_, 98 recommended items, anything else
                // SalesStatus_. 品牌 sends the brand; 类别 sends each class level.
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
                    // Example: class1 A, class2 * and an empty class3 send only Class1_ A.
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

    /**
     * Desktop product detail: main and extra images, prices, model options with a child-item grid,
     * supplier promotions, favourites and a quantity form. The supplier comes from the last cart
     * supplier, not from the supCode parameter that list links carry.
     */
    public IPage productDetail() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("js/swiper/swiper2.css");
        jspPage.addCssFile("jui/phone/swiper.min.css");
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");
        jspPage.addCssFile("css/productDetail.css");
        jspPage.addScriptFile("js/jui.vine/productDetail.js");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/swiper/swiper2.min.js");
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptFile("js/jquery.imagezoom.js");
        jspPage.addScriptCode(html -> {
            html.println("initAccessories(false);");
            html.print("initPage(false);");
        });
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线订货"));
        header.setPageTitle(Lang.as("商品详情"));

        String supCode;
        try {
            // Reads TFrmTranDE.SupCode; a failure ends the page with the message.
            supCode = this.getSupCode(jspPage);
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            return jspPage;
        }
        // 声明1个缓存对像
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
            // A keyword submit is stored in the shared buffer and forwarded to commoditySearch.
            String searchText = getRequest().getParameter("searchBox");
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                buff.setValue("searchBox", searchText);
                return new RedirectPage(this, String.format("TFrmProSearch.commoditySearch?code=%s&submit=true", supCode));
            }
            String supVineCorp = this.getSupCorpNo(supCode);
            //查询系统设置里的商城定义
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            // updateShop is not called here, so shopRecord can be null; a null record keeps the
            // quantity form below from being drawn.
            ShoppingRecord shopRecord = shop.read(TBType.DE);
            header.addRightMenu("TFrmProSearch.mallIndex",
                    String.format("<img src='%s' />%s", imageConfig.icon_shopIndex(),
                            Lang.as("商城首页")));
            header.addRightMenu("TFrmProSearch",
                    String.format("<img src='%s' />%s", imageConfig.icon_switch_gray(),
                            Lang.as("切换供应商")));
            String partCode = getRequest().getParameter("partCode");
            ServiceSign svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                    DataRow.of("SupCode_", supCode, "SupPart_", partCode));
            // SupPart_ selects the single product; no rows means the part is not shared with this
            // customer.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // --------服务接口返回部分数据1
            DataSet ds2 = svr.dataOut();
            if (ds2.eof()) {
                jspPage.setMessage(Lang.as("未查询到上游商品，请确认上游是否授权"));
                return jspPage;
            }
            // Fields for the page template: Code_ repeats the part code, BoxNum_ and BoxUnit_ copy
            // Rate1_ and Unit1_, and a 0 or empty PushMonth_ shows （未知）.
            ds2.setValue("Code_", partCode);
            ds2.setValue("BoxNum_", ds2.getString("Rate1_"));
            ds2.setValue("BoxUnit_", ds2.getString("Unit1_"));
            if ("0".equals(ds2.getString("PushMonth_")) || "".equals(ds2.getString("PushMonth_"))) {
                ds2.setValue("PushMonth_", Lang.as("（未知）"));
            }
            boolean hasStock = ds2.getBoolean("HasStock");
            // The current row is exposed to the page under the name record.
            jspPage.put("record", ds2.current());

            DataSet option = new DataSet();
            // Placeholder grid; only models replace it with the child-item grid.
            DataGrid grid = new DataGrid(null);

            if (ds2.getInt("Classify_") == 1) {
                // Option_ holds a JSON list of option names, each with comma-separated values.
                option.setJson(ds2.getString("Option_"));
                LocalService svr2 = new LocalService(this, CrmServices.TAppSupPartInfo.getSupPartList.id());
                DataRow head = svr2.dataIn().head();
                head.setValue("SupCode_", supCode);
                head.setValue("Marque_", ds2.getString("PartCode_"));
                // Children of the model: Classify_ 2 items whose Marque_ is this part.
                head.setValue("Classify_", 2);
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                for (DataRow record : svr2.dataOut()) {
                    // Each child starts with quantity 0 in the editable Num_ column.
                    record.setValue("Num_", 0);
                }
                grid = this.getGrid(jspPage, svr2.dataOut(), supCode);
            }

            /**
             * 显示商品主图，商品实物图
             */
            List<String> mainImages = new ArrayList<>();
            List<String> otherImages = new ArrayList<>();
            // Fills both lists from the supplier's stored files: mainImages for the zoom box,
            // otherImages for the photo section.
            getImgUrlList(this, supVineCorp, partCode, mainImages, otherImages);

            // 创建向发货商的rt连接
            String supCorpNo = this.getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // 调用GetSupSPPart服务 用于判断此商品 是否存在 打折 或 优惠包
            ServiceSign svr1 = PdmServices.TAppTranSP.GetSupSPPart.callRemote(config,
                    DataRow.of("CusCorpNo_", this.getCorpNo(), "PartCode_", partCode));
            // Promotion documents that include this part; a failure ends the page with the
            // message.
            if (svr1.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dsSP = svr1.dataOut();
            Map<String, DataSet> items = new LinkedHashMap<>();
            while (dsSP.fetch()) {
                String tbNo = dsSP.getString("TBNo_");
                // 取 上游商家 优惠方案 明细
                ServiceSign svr2 = PdmServices.TAppTranSP.GetSupSPDetail.callRemote(config,
                        DataRow.of("CusCorpNo_", this.getCorpNo(), "TBNo_", tbNo));
                // Detail of one promotion; a failure ends the page.
                if (svr2.isFail(msg -> jspPage.setMessage(msg))) {
                    return jspPage;
                }
                DataSet dataOut = svr2.dataOut();
                String subject = dataOut.head().getString("Subject_");
                String remark = dataOut.head().getString("Remark_");
                // Subject_ is replaced by Remark_ whenever the remark is not empty.
                dataOut.head().setValue("Subject_",
                        "".equals(remark) ? subject : remark);
                // SPType_ 0, a single-item discount: only this part's rows are kept.
                if (dataOut.head().getInt("SPType_") == 0) {
                    while (dataOut.fetch()) {
                        if (!partCode.equals(dataOut.getString("PartCode_"))) {
                            dataOut.delete();
                        }
                    }
                }
                // LinkedHashMap keeps the promotions in the order the service returned them.
                items.put(tbNo, dataOut);
            }

            Boolean shoppingCart = false;
            // Quantity form only for a non-model item with a cart record and a non-zero purchase
            // price, and for account 141004 only when in stock.
            if (ds2.getInt("Classify_") != 1 && shopRecord != null && ds2.getDouble("OriUP_") != 0.0
                    && !("141004".equals(supCorpNo) && !hasStock)) {
                shoppingCart = true;
            }

            // When option is empty, which is always so for non-models, the page gets a checked
            // chkPartCode input carrying the part code.
            if (option.eof()) {
                UIInput chkPartCode = new UIInput(jspPage.getContent());
                chkPartCode.setName("chkPartCode").setValue(ds2.getString("Code_"))
                        .setInputType("checkbox");
                chkPartCode.setChecked(true);
            }

            // 商品头
            UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
            searchTitle.setAction("TFrmProSearch.commoditySearch");

            // 搜索栏搜索热词
            DataSet partData = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config).elseThrow();
            DataSet partClass = new DataSet();
            partClass.appendDataSet(partData);
            partClass.first();

            while (partClass.fetch()) {
                // The first five class1 names become hot words.
                if (partClass.recNo() <= 5)
                    searchTitle.addHot(partClass.getString("Class1_"));
            }

            UIGroupBox content = new UIGroupBox(jspPage.getContent());
            content.setId("content");
            UIDiv partDetail = new UIDiv(content);
            partDetail.setCssClass("partDetail");
            UIDiv part = new UIDiv(partDetail);
            part.setCssClass("partBox");
            // Main images go into the zoom box; with none a placeholder text is shown.
            if (mainImages != null && mainImages.size() > 0) //商品图片
            {
                UIDiv shopImageBox = new UIDiv(part);
                shopImageBox.setCssClass("shopImageBox");
                UIShopZoom shopZoom = new UIShopZoom(shopImageBox);
                for (String image : mainImages) {
                    shopZoom.addImage(image);
                }
            } else {
                new UIDiv(part).setText(Lang.as("暂无商品主图")).setCssClass("noImage")
                        .toString();
            }
            UIDiv partInfo = new UIDiv(part);
            partInfo.setCssClass("partInfos");
            UIDiv partInfoTitle = new UIDiv(partInfo);
            partInfoTitle.setCssClass("partInfoTitle");
            // The label defaults to 普通; statuses 1 to 4 name the sales tag.
            String salesStatu = Lang.as("普通");
            int sales = ds2.getInt("SalesStatus_");
            if (sales == 1) {
                salesStatu = Lang.as("新品");
            } else if (sales == 2) {
                salesStatu = Lang.as("热销");
            } else if (sales == 3) {
                salesStatu = Lang.as("特价");
            } else if (sales == 4) {
                salesStatu = Lang.as("经典");
            }
            new UISpan(partInfoTitle).setText("[%s]", salesStatu);
            new UISpan(partInfoTitle).setText(ds2.getString("Desc_"));
            if (!Utils.isEmpty(ds2.getString("Spec_"))) {
                new UISpan(partInfoTitle).setText(",%s", ds2.getString("Spec_"));
            }
            UIDiv infoList = new UIDiv(partInfo);
            infoList.setCssClass("infos");
            // Models show OriUP_ as stored text, which may be a range; other items round it with
            // Utils.roundTo and -2.
            if (ds2.getInt("Classify_") == 1) {
                new UISpan(infoList)
                        .setText(Lang.as("进货价：") + Lang.as("<i class='money'>￥")
                                + ds2.getString("OriUP_") + "</i>");
            } else {
                new UISpan(infoList)
                        .setText(Lang.as("进货价：") + "<i class='money'>￥"
                                + Utils.roundTo(ds2.getDouble("OriUP_"), -2) + "</i>");
            }
            new UISpan(infoList).setText(Lang.as("商品品牌：") + "<i>" + ds2.getString("Brand_") + "</i>");
            new UISpan(infoList).setText(
                    Lang.as("商品系列：") + "<i>" + ds2.getString("Class1_") + "," + ds2.getString("Class2_") + "," + ds2.getString("Class3_") + "</i>");
            if (ds2.getInt("Classify_") == 1) {
                new UISpan(infoList).setText(Lang.as("零售价：") + "<i class='saleMoney'>￥" + ds2.getString("ListUP_") + "</i>");
            } else {
                new UISpan(infoList).setText(Lang.as("零售价：") + "<i class='saleMoney'>￥"
                        + Utils.roundTo(ds2.getDouble("ListUP_"), -2) + "</i>");
            }
            if (ds2.current().hasValue("EntrustName_"))
                new UISpan(infoList).setText(Lang.as("所属企业：") + "<i>" + ds2.getString("EntrustName_") + "</i>");
            // isOk means the part is already a favourite, so the button cancels instead of adding.
            ServiceSign svrCollect = CrmServices.TAppCusShareBrand.collectDownload.callLocal(this,
                    DataRow.of("SupCorpNo_", supVineCorp, "PartCode_", partCode));

            if (ds2.getInt("Classify_") == 1) {
                UIFieldset fieldset = new UIFieldset(partInfo);
                fieldset.setCssClass("marque").setId("marque");

                // Detached component, added to the fieldset through addLine.
                UIDiv tabs = new UIDiv(null);
                tabs.setCssClass("tabs");
                // 商品列表
                new UISpan(tabs).setText(Lang.as("商品列表")).setOnclick("select(\".children\", false)")
                        .setCssClass("children tabs-select");
                // 配件
                new UISpan(tabs).setText(Lang.as("配件")).setOnclick("select(\".parts\", true)").setCssClass("parts");

                fieldset.addLine(tabs);
                UIDiv marqueBox = new UIDiv(null);
                fieldset.addLine(marqueBox);
                marqueBox.setCssClass("marque-box");

                Boolean showAccess = false;
                if (!option.eof()) {
                    option.first();
                    while (option.fetch()) {
                        Boolean isAccess = false;
                        UIDiv options = new UIDiv(null);
                        // Accessory options are hidden and make the 配件 tab visible.
                        if (accessList.contains(option.getString("Name_"))) {
                            showAccess = true;
                            isAccess = true;
                        }
                        // Example: options 1 to 5 go into marqueBox with the 展开↓ tip after the
                        // fifth; options 6 and 7 each go into their own marque-more div.
                        options.setCssClass("option").setId(String.format("option%s", option.recNo()));
                        if (isAccess)
                            options.setCssClass("option hideOption");
                        new UILabel(options)
                                .setFor(String.format("property_%s", option.getString("Name_")))
                                .setText(option.getString("Name_") + "：");
                        // Each comma-separated value becomes a button whose value is the option
                        // name.
                        for (String str : option.getString("Option_").split(",")) {
                            new UIButton(options).setText(str).setValue(option.getString("Name_"));
                        }
                        if (option.recNo() > 5) {
                            UIDiv marqueMore = new UIDiv(marqueBox);
                            marqueMore.setCssClass("marque-more");
                            options.setOwner(marqueMore);
                        } else {
                            options.setOwner(marqueBox);
                            if (option.recNo() == 5) {
                                new UISpan(marqueBox).setText(Lang.as("展开↓")).setCssClass("marque-more-tips");
                            }
                        }
                    }
                }
                if (!showAccess) {
                    // No accessory option: the tabs get parts_hide.
                    tabs.setCssClass("tabs parts_hide");
                }
                fieldset.addLine(grid);
                UIGroupBox operateBox = new UIGroupBox(null);
                operateBox.setCssClass("operateBox");
                UIUrl collectBtn = new UIUrl(operateBox);
                UIImage collectImage = new UIImage(collectBtn);
                UISpan collectSpan = new UISpan(collectBtn);
                if (svrCollect.isOk()) {
                    collectImage.setSrc(imageConfig.shopping_collected());
                    collectSpan.setText(Lang.as("已收藏"));
                    // The part code is escaped by jsStringContent before it goes into the
                    // JavaScript call.
                    collectBtn.setOnclick(String.format("cancelCollect(this,\"%s\")", jsStringContent(partCode)));
                } else {
                    collectImage.setSrc(imageConfig.shopping_collect());
                    collectSpan.setText(Lang.as("收藏"));
                    collectBtn.setOnclick(String.format("addCollect(this,\"%s\")", jsStringContent(partCode)));
                }
                UIInput addShopCard = new UIInput(operateBox);
                addShopCard.setValue(Lang.as("加入购物车")).setInputType("button");
                // Models add their chosen child items through postPartSubList with the DE cart
                // type.
                addShopCard.setCssClass("addShopButton").setCssProperty("onclick", String.format("postPartSubList(\"%s\")", TBType.DE.name()));
                fieldset.addLine(operateBox);
                jspPage.addScriptCode((html) -> {
                    html.println(
                            "$('#grid').removeClass('scrollArea');");
                });
            }

            if (items.size() > 0) {
                // Industry code of the signed-in account; YJ003 changes the single-discount links.
                String industryCode = ourInfoList.getIndustryCode(this.getCorpNo());
                items.forEach((key, dataOut) -> {
                    UIDiv div9 = new UIDiv(partDetail);
                    UISection section = new UISection(div9);
                    {
                        UIDiv partTitle = new UIDiv(section);
                        partTitle.setCssClass("discountTitle");
                        // SPType_ 0 is a single-item discount, anything else a combination
                        // package.
                        if ("0".equals(dataOut.head().getString("SPType_"))) {
                            new UISpan(partTitle).setText(Lang.as("促销包：单项打折"));
                            // Positions on the first kept row so It_ and Discount_ are read from
                            // it.
                            dataOut.first();
                            // 行业编码
                            if ("YJ003".equals(industryCode)) {
                                // With industry code YJ003 the add link passes the part code;
                                // otherwise it passes the row's It_.
                                Map<String, String> params = new HashMap<>();
                                params.put("fromTB", TBType.SP.name());
                                params.put("toTB", TBType.DE.name());
                                params.put("tbNo", key);
                                params.put("partCode", ds2.current().getString("Code_"));
                                String json = JsonTool.toJson(params);
                                new UIUrl(partTitle).setSite(String.format("javascript:shop_addTBNo(%s)", json)).setText(Lang.as("加入单据"));
                            } else {
                                Map<String, String> params = new HashMap<>();
                                params.put("fromTB", TBType.SP.name());
                                params.put("toTB", TBType.DE.name());
                                params.put("tbNo", key);
                                params.put("its", dataOut.getString("It_"));
                                String json = JsonTool.toJson(params);
                                new UIUrl(partTitle).setSite(String.format("javascript:shop_addTBNo(%s)", json)).setText(Lang.as("加入单据"));
                            }

                            UIDiv contents = new UIDiv(section);
                            contents.setCssClass("contents");
                            new UISpan(contents)
                                    .setText(Lang.as("促销说明：%s"),
                                            dataOut.head().getString("Subject_"));
                            String discount = Lang.as("当前商品折扣: ") + dataOut.getString("Discount_");
                            // Only for YJ003 does the discount line link to TFrmTranSP.spDetail
                            // for the whole promotion.
                            if ("YJ003".equals(industryCode)) {
                                discount += String.format("(<a href='TFrmTranSP.spDetail?tbNo=%s&tb=%s'>%s</a>)",
                                        key, TBType.DE.name(), Lang.as("所有打折商品"));
                            }
                            new UISpan(contents)
                                    .setText(discount);
                        } else {
                            Map<String, String> params = new HashMap<>();
                            params.put("fromTB", TBType.SP.name());
                            params.put("toTB", TBType.DE.name());
                            params.put("tbNo", key);
                            // Combination package: the link adds the whole promotion document to
                            // the DE cart.
                            String json = JsonTool.toJson(params);
                            new UISpan(partTitle).setText(
                                    Lang.as("促销包：组合优惠 %s"),
                                    String.format("<a href='javascript:shop_addTBNo(%s)'>%s</a>", json,
                                            Lang.as("加入促销包")));
                            UIDiv contents = new UIDiv(section);
                            contents.setCssClass("contents");
                            new UISpan(contents)
                                    .setText(Lang.as("促销说明：%s"),
                                            dataOut.head().getString("Subject_"));

                            dataOut.first();
                            while (dataOut.fetch()) {
                                UISpan span7 = new UISpan(contents);
                                {
                                    String spanText = String.format(
                                            Lang.as("品名规格： %s，%s 单位： %s，单价：%s"),
                                            dataOut.getString("Desc_"),
                                            dataOut.getString("Spec_"),
                                            dataOut.getString("Unit_"),
                                            dataOut.getString("OriUP_"));
                                    // Free items (IsSpare_) get a red （送） mark.
                                    if (dataOut.getBoolean("IsSpare_")) {
                                        spanText += String.format("<font color='red'>%s</font>", Lang.as("（送）"));
                                    }
                                    span7.setText(spanText);
                                }
                            }
                        }
                    }
                });
            }
            UIDiv div21 = new UIDiv(null);
            // Non-model items get a favourites button here; models have theirs in the options
            // area.
            if (ds2.getInt("Classify_") < 1) {
                UIUrl collectBtn = new UIUrl(div21);
                collectBtn.setCssClass("collectBtn");
                UIImage collectImage = new UIImage(collectBtn);
                UISpan collectSpan = new UISpan(collectBtn);
                if (svrCollect.isOk()) {
                    collectImage.setSrc(imageConfig.shopping_collected());
                    collectSpan.setText(Lang.as("已收藏"));
                    collectBtn.setOnclick(String.format("cancelCollect(this,\"%s\")", jsStringContent(partCode)));
                } else {
                    collectImage.setSrc(imageConfig.shopping_collect());
                    collectSpan.setText(Lang.as("收藏"));
                    collectBtn.setOnclick(String.format("addCollect(this,\"%s\")", jsStringContent(partCode)));
                }
            }

            // 购买数量
            if (shoppingCart) {
                UIDiv shoppingCartOperation = new UIDiv(partInfo);
                shoppingCartOperation.setCssClass("shoppingCartOperation shopOperate");
                UIDiv div11 = new UIDiv(shoppingCartOperation);
                new UISpan(div11).setText(Lang.as("数量")).setCssClass("number");
                UISpan gobuy = new UISpan(div11);
                gobuy.setCssClass("gobuy");
                new UIImage(gobuy).setSrc("jui/phone/block402_diff.png").setOnclick("diffClick(this)").setRole("diff");
                UIInput num = new UIInput(gobuy);
                // Quantity defaults to 1.0; autocomplete is off so the browser does not refill the
                // field.
                num.setValue("1.0").setName("num").setId("num").setCssProperty("autocomplete", "off");
                new UIImage(gobuy).setSrc("jui/phone/block402_add.png").setOnclick("addClick(this)").setRole("add");
                // Moves the favourites button into the quantity area, beside the add-to-cart link.
                div21.setOwner(shoppingCartOperation);
                new UIUrl(div21).setText(Lang.as("加入购物车")).setSite(
                                String.format("javascript:postPartCode(%s, %s, \"%s\")", false, false, TBType.DE.name()))
                        .setCssClass("shoppingCartBtn");
            }

            UIComponent clear = new UIDiv(partDetail).setCssClass("clear shopImages");
            UIGroupBox collectBox = new UIGroupBox(clear);
            collectBox.setCssClass("collectBox");
            new UIDiv(collectBox).setText(Lang.as("我的收藏")).setCssClass("tipTitle");

            // Favourites at this supplier for the side list.
            ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                    DataRow.of("SupCode_", supCode, "Type_", "detail", "Classify_", 1, "IsCollect_", true));

            if ("".equals(searchText)) {
                searchText = "*";
            }
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataSet dataOut = svr2.dataOut();
            if (dataOut.size() > 0) {
                showNewProduct_collect(jspPage, supCode, dataOut, collectBox);
            } else {
                new UIDiv(collectBox).setText(Lang.as("暂无收藏商品")).setCssClass("noCollect");
            }
            UIGroupBox imageBox = new UIGroupBox(clear);
            imageBox.setCssClass("imageBox");

            new UIDiv(imageBox).setText(Lang.as("实物图片")).setCssClass("tipTitle");
            UIDiv imageList = new UIDiv(imageBox);
            imageList.setCssClass("imageList");
            if (otherImages != null && otherImages.size() > 0) {
                for (Object imgUrl : otherImages) {
                    new UIImage(imageList).setSrc(String.valueOf(imgUrl));
                }
            } else {
                new UIDiv(imageList).setText(Lang.as("暂无商品实物图片")).setCssClass("noData");
            }

        }

        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.productDetail")) {
            // 定义消息
            String msg = jspPage.getValue(buff1, "msg");
            String searchText = jspPage.getValue(buff1, "searchBox");
            // Messages for this page live in the TFrmProSearch.productDetail buffer and are shown
            // once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff1.setValue("msg", "");
            }
            String submit = getRequest().getParameter("submit");
            if (submit == null)
                return jspPage;
            else {
                buff1.setValue("searchBox", searchText);
                return new RedirectPage(this, "TFrmProSearch.commoditySearch");
            }
        }
    }

    private static String jsStringContent(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                    || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Phone product detail: image slider with viewer, description, model options and child grid,
     * promotions, and a footer with favourites, cart count and add-to-cart. Unlike the desktop
     * page it calls updateShop, so a cart record exists for the footer.
     */
    public IPage productDetail_phone() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线订货"));
        header.addLeftMenu("javascript:history.go(-1)", "");
        header.setPageTitle(Lang.as("商品详情"));
        // 设置标题
        setName(Lang.as("商品详情"));
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptFile("js/jui.vine/swiper.min.js");
        jspPage.addCssFile("jui/phone/swiper.min.css");
        jspPage.addCssFile("css/TFrmProSearch-productDetail-2.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addSummerScriptFile("js/viewer/viewer-jquery.min.js");
        jspPage.addScriptFile("js/underscore.js");
        jspPage.addScriptFile("js/pinchZoom.js");
        jspPage.addSummerCssFile("css/viewer/viewer.min.css");

        jspPage.addScriptCode(js -> {
            // Toggles the option-more rows and switches the label between 展开 and 收起.
            js.println("$(\".optionBoxMore\").on(\"click\",function(){");
            js.println("      if($(this).hasClass(\"active\")){");
            js.println("           $(this).text(\"%s↓\");", Lang.as("展开"));
            js.println("           $(\".option-more\").hide();");
            js.println("           $(this).removeClass(\"active\");");
            js.println("      }else{");
            js.println("           $(this).text(\"%s↑\");", Lang.as("收起"));
            js.println("           $(\".option-more\").css({'display':'flex','display':'-webkit-flex'});");
            js.println("           $(this).addClass(\"active\");");
            js.println("      }");
            js.println("});");
            js.println("$('.content').css({'padding-bottom': $('.footer-box').height(),'overflow': 'auto'});");
            js.println("$('.block601').css({'position':'static','height':$('body').width()});");
            js.println("$('.block601 .swiper-pagination').css('display','none');");
            js.println("$('.block601>.swiper-wrapper').viewer({");
            js.println("  url: 'data-original',");
            js.println("  rotatable: false,");
            js.println("  scalable: false,");
            js.println("  fullscreen: false,");
            js.println("  title: false,");
            js.println("  zoomRatio : 0.1,");
            js.println("  minZoomRatio : 0.3,");
            js.println("  maxZoomRatio : 2,");
            // On Android the viewer's shown callback adds pinch zoom to each canvas; the device
            // check is made when the script is built.
            if ("android".equals(getClient().getDevice())) {
                js.println("  shown: function () {");
                js.println("    $('.viewer-canvas').each(function () {");
                js.println("        new RTP.PinchZoom($(this), {");
                js.println("            maxZoom : 5,");
                js.println("            minZoom : 0.5");
                js.println("        });");
                js.println("        $('.pinch-zoom-container').css({'width':'100%','height':'100%'});");
                js.println("      });");
                js.println("  }");
            }
            js.println("});");
            js.println("hidePhoneToolBar();");
        });

        String sp_no;
        try {
            // The supplier comes from the last cart supplier, as on the desktop page.
            sp_no = this.getSupCode(jspPage);
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            return jspPage;
        }
        String partCode = getRequest().getParameter("partCode");

        jspPage.addScriptCode(js -> {
            js.println("initSwiper();");
            js.println("trCheck();");
        });

        // 获取供应商信息
        var corpNo = getSupCorpNo(sp_no);
        // SupPart_ selects this one part.
        var svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                DataRow.of("SupCode_", sp_no, "SupPart_", partCode));
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet ds2 = svr.dataOut();
        if (ds2.eof()) {
            jspPage.setMessage(Lang.as("未查询到上游商品，请确认上游是否授权"));
            return jspPage;
        }
        var hasStock = ds2.getBoolean("HasStock");
        List<String> mainImages = new ArrayList<String>();
        List<String> otherImages = new ArrayList<String>();
        String sp_corp = getSupCorpNo(sp_no);
        this.getImgUrlList(this, sp_corp, partCode, mainImages, otherImages);

        if (ds2.getInt("Classify_") != 1) {
            // Non-model items get a checked chkPartCode input holding the part code.
            UICheckBox box = new UICheckBox(jspPage.getContent());
            box.setChecked(true);
            box.setName("chkPartCode");
            box.setRole("chkPartCode");
            box.setValue(partCode);
        }
        // 更新购物车
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // Binds the cart to the supplier so the record read below is not null.
        updateShop(jspPage, shop, sp_no);
        ShoppingRecord record = shop.read(TBType.DE);
        UIGroupBox uiFooter = new UIGroupBox(jspPage.getContent());
        uiFooter.setCssClass("footer-box");
        var block117 = new Block117(uiFooter);
        String shopNums;
        // 如果购物车中的商品为0，则不显示数量
        if (record.getCount() == 0) {
            // An empty cart keeps an empty badge that still carries role shopNums.
            shopNums = "<i role='shopNums'></i>";
        } else {
            // Example: a cart with 3 lines shows a badge reading 3.
            shopNums = String.format("<i class='shopNums' role='shopNums'>%s</i>", record.getCount());
        }

        DataRow head = new DataRow();
        head.setValue("SupCorpNo_", sp_corp);
        head.setValue("PartCode_", partCode);

        // 获取收藏品商品信息
        var svrCollect = CrmServices.TAppCusShareBrand.collectDownload.callLocal(this, head);

        //分类 0：普通产品 1：对应父零件号描述 2：对应子零件号描述
        if (ds2.getInt("Classify_") < 2) {
            UISpan collect;
            // Items with Classify_ below 2 get a favourites button; isOk means already a
            // favourite, so it cancels.
            if (svrCollect.isOk()) {
                collect = block117.addUrl(
                        String.format("<img src='%s'/><span>%s</span>", imageConfig.shopping_collected(),
                                Lang.as("已收藏")),
                        String.format("cancelCollect(this, \"%s\")", toJsString(partCode)));
            } else {
                collect = block117.addUrl(
                        String.format("<img src='%s'/><span>%s</span>", imageConfig.shopping_collect(),
                                Lang.as("收藏")),
                        String.format("addCollect(this, \"%s\")", toJsString(partCode)));
            }
            collect.setCssClass("collectBtn");
        }

        // The cart button goes to the cart page for this record.
        var shopCarBtn = block117.addUrl(
                String.format("<img src='%s' />%s%s",
                        imageConfig.shoppingCart(),
                        Lang.as("购物车"),
                        shopNums),
                String.format("window.location.href=\"%s\"", shop.getShopPage(record)));
        //分类 0：普通产品 1：对应父零件号描述 2：对应子零件号描述
        if (ds2.getInt("Classify_") < 2) {
            shopCarBtn.setCssClass("shopCarBtn");
        }
        //分类 0：普通产品 1：对应父零件号描述 2：对应子零件号描述
        if (ds2.getInt("Classify_") == 1) {
            // Models add their chosen children through postPartSubList_phone.
            block117.addUrl(Lang.as("加入购物车"), String.format("postPartSubList_phone(\"%s\")", TBType.DE.name()));
        } else {
            // Other items get an add button only with a non-zero purchase price and, for account
            // 141004, with stock; a hidden num input supplies quantity 1.
            if (ds2.getDouble("OriUP_") != 0 && (!"141004".equals(corpNo) || hasStock)) { //不显示无原价的产品
                block117.addUrl(Lang.as("加入购物车"), String.format("postPartCode(false, false, \"%s\")", TBType.DE.name()));
                var num = new UIInput(uiFooter).setInputType("hidden").setValue("1");
                num.setId("num");
            }
        }
        if (mainImages != null && mainImages.size() > 0) {
            Block601 bk601 = new Block601(jspPage.getContent());
            for (var fileUrl : mainImages)
                bk601.addImage(fileUrl);
        } else {
            Block901 bk901 = new Block901(jspPage.getContent());
            bk901.addLine(Lang.as("暂无商品主图"));
        }

        Block115 bk115_1 = new Block115(jspPage.getContent());
        bk115_1.getTitle().setText(Lang.as("商品描述"));
        UIGroupBox shopInfo = new UIGroupBox(jspPage.getContent());
        shopInfo.setCssClass("shopInfo");
        if(ds2.current().hasValue("EntrustName_")){
            //所属企业
            var line6 = new UIGroupBox(shopInfo);
            var span6= new UISpan(line6);
            span6.setText(String.format("%s<i style='color:#333;'>%s</i>", Lang.as("所属企业："),ds2.getString("EntrustName_")));
        }
        //品牌
        var line1 = new UIGroupBox(shopInfo);
        var span1 = new UISpan(line1);
        span1.setText(String.format("%s<i style='color:#666;'>%s</i>", Lang.as("商品品牌："), ds2.getString("Brand_")));
        // 商品类别
        var line2 = new UIGroupBox(shopInfo);
        // Example: Class1 A, Class2 B and an empty Class3 give A,B.
        String partClass = ds2.getString("Class1_");
        if (!Utils.isEmpty(ds2.getString("Class2_"))) {
            partClass += "," + ds2.getString("Class2_");
        }
        if (!Utils.isEmpty(ds2.getString("Class3_"))) {
            partClass += "," + ds2.getString("Class3_");
        }
        var span2 = new UISpan(line2);
        span2.setText(String.format("%s<i style='color:#666;'>%s</i>", Lang.as("商品类别："), partClass));
        //品名规格
        var line3 = new UIGroupBox(shopInfo);
        var span3 = new UISpan(line3);
        span3.setText(String.format("%s<i style='color:#666;'>%s，%s</i>", Lang.as("品名规格："), ds2.getString("Desc_"), ds2.getString("Spec_")));
        var line5 = new UIGroupBox(shopInfo);
        var span5 = new UISpan(line5);
        span5.setText(String.format("%s<i style='color:#f20000;'>%s</i>", Lang.as("进货价："), ds2.getString("OriUP_")));
        var span6 = new UISpan(line5);
        span6.setText(String.format("%s<i style='color:#f20000;'>%s</i>", Lang.as("零售价："), ds2.getString("ListUP_")));
        if (ds2.getInt("Classify_") == 1) {
                Block115 bk115_2 = new Block115(jspPage.getContent());
                bk115_2.setCssClass("tabs");
                String partName = String.format("<i class='children tabs-select' onclick=\"select('.children', false)\">%s</i>", Lang.as("商品列表"));
                partName += String.format("<i class='parts' onclick=\"select('.parts', true)\">%s</i>", Lang.as("配件"));
                bk115_2.getTitle().setText(partName);
                DataSet option = new DataSet();
                option.setJson(ds2.getString("Option_"));
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form1");
                while (option.fetch()) {
                    // Options after the fifth get the option-more class, which the toggle script
                    // shows or hides; the toggle itself is placed before the fifth option.
                    if (option.recNo() > 5) {
                        new UIText(form).setText("<div class='children-list option-more'>");
                        var name = option.getString("Name_");
                        new UIText(form).setText(String.format("<label for='property_%s'>%s：</label><div>", name, name));
                        for (var item : option.getString("Option_").split(",")) {
                            // Each value becomes a button named by the option's record number and
                            // valued with the option name.
                            var btn = new ButtonField(form, item, "" + option.recNo(), option.getString("Name_"));
                            btn.setType("button");
                        }
                    } else {
                        if (option.recNo() == 5) {
                            var uiSpan = new UISpan(form);
                            uiSpan.setText(Lang.as("展开↓"));
                            uiSpan.setCssClass("optionBoxMore");
                        }
                        new UIText(form).setText("<div class='children-list'>");
                        var name = option.getString("Name_");
                        new UIText(form).setText(String.format("<label for='property_%s'>%s：</label><div>", name, name));
                        for (var item : option.getString("Option_").split(",")) {
                            var btn = new ButtonField(form, item, "" + option.recNo(), option.getString("Name_"));
                            btn.setType("button");
                        }
                    }
                    // Closes the value div and the children-list div opened in either branch.
                    new UIText(form).setText("</div></div>");
                }

                LocalService svr2 = new LocalService(this, CrmServices.TAppSupPartInfo.getSupPartList.id());
                DataRow head2 = svr2.dataIn().head();
                head2.setValue("SupCode_", sp_no);
                head2.setValue("Marque_", ds2.getString("PartCode_"));
                // Child items of this model for the grid.
                head2.setValue("Classify_", 2);
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                getGrid(jspPage.getContent(), svr2.dataOut(), sp_no);
                jspPage.addScriptCode(js -> {
                    // initMarque receives the form id so it can find the option buttons.
                    js.println("initMarque('%s');", form.getId());
                    js.println("select('.children', false);");
                });
            }

        // 获取上游促销包
        RemoteToken config = new RemoteToken(this, corpNo);
        // Promotions that include this part.
        ServiceSign svr1 = PdmServices.TAppTranSP.GetSupSPPart.callRemote(config,
                DataRow.of("CusCorpNo_", this.getCorpNo(), "PartCode_", partCode));
        if (svr1.isFail(msg -> jspPage.setMessage(msg))) {
            return jspPage;
        }
        DataSet dsSP = svr1.dataOut();
        while (dsSP.fetch()) {
            String tbNo = dsSP.getString("TBNo_");
            ServiceSign svr2 = PdmServices.TAppTranSP.GetSupSPDetail.callRemote(config,
                    DataRow.of("CusCorpNo_", this.getCorpNo(), "TBNo_", tbNo));
            if (svr2.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            DataSet dsDetail = svr2.dataOut();
            if (!dsDetail.eof()) {
                // SPType_ is read from the promotion list row; 0 means a single-item discount.
                if (dsSP.getInt("SPType_") == 0) {
                    // 单品优惠
                    while (dsDetail.fetch()) {
                        if (!partCode.equals(dsDetail.getString("PartCode_"))){
                            dsDetail.delete();
                        }
                    }
                    dsDetail.first();
                    Block116 bk116_1 = new Block116(jspPage.getContent());
                    bk116_1.getTitle().setText(Lang.as("促销包：单项打折"));
                    bk116_1.getButton().setText(Lang.as("加入购物车"));
                    Map<String, String> params = new HashMap<>();
                    params.put("fromTB", TBType.SP.name());
                    params.put("toTB", TBType.DE.name());
                    params.put("tbNo", tbNo);
                    params.put("partCode", partCode);
                    String json = JsonTool.toJson(params);
                    // Double quotes become single quotes so the JSON fits inside the double-quoted
                    // onclick attribute. Example: {"tbNo":"X"} becomes {'tbNo':'X'}.
                    json = json.replaceAll("\"", "'");
                    bk116_1.getButton().setOnclick(String.format("shop_addTBNo(%s)", json));
                    var bk106 = new Block106(jspPage.getContent());
                    UISpan content = bk106.getContent();
                    content.setText(String.format(Lang.as("当前商品折扣: %s"), dsDetail.getString("Discount_")));
                    String subject = dsDetail.head().getString("Subject_");
                    String remark = dsDetail.head().getString("Remark_");
                    content = new Block106(jspPage.getContent()).getContent();
                    // Remark_ replaces Subject_ when it is not empty.
                    content.setText(String.format(Lang.as("促销说明：%s"), "".equals(remark) ? subject : remark));
                } else {
                    // 组合优惠
                    Block116 bk116_2 = new Block116(jspPage.getContent());
                    bk116_2.getTitle().setText(Lang.as("促销包：组合优惠"));
                    bk116_2.getButton().setText(Lang.as("加入购物车"));
                    Map<String, String> params = new HashMap<>();
                    params.put("fromTB", TBType.SP.name());
                    params.put("toTB", TBType.DE.name());
                    params.put("tbNo", tbNo);
                    String json = JsonTool.toJson(params);
                    json = json.replaceAll("\"", "'");
                    bk116_2.getButton().setOnclick(String.format("shop_addTBNo(%s)", json));
                    String subject = dsDetail.head().getString("Subject_");
                    String remark = dsDetail.head().getString("Remark_");
                    UISpan content = new Block106(jspPage.getContent()).getContent();
                    content.setText(String.format(Lang.as("促销说明：%s"), "".equals(remark) ? subject : remark));
                    content = new Block106(jspPage.getContent()).getContent();
                    content.setText("---------------------");
                    while (dsDetail.fetch()) {
                        content = new Block106(jspPage.getContent()).getContent();
                        content.setText(String.format(Lang.as("品名规格：%s,%s"), dsDetail.getString("Desc_"), dsDetail.getString("Spec_")));
                        String str = String.format(Lang.as("单位：%s，单价：%s"), dsDetail.getString("Unit_"), dsDetail.getString("OriUP_"));
                        if (dsDetail.getBoolean("IsSpare_")) {
                            str += String.format("<font color='red'>%s</font>", Lang.as("（送）"));
                        }
                        content = new Block106(jspPage.getContent()).getContent();
                        content.setText(str);
                        // A separator follows every line but the last.
                        if (dsDetail.recNo()!=dsDetail.size()){
                            content = new Block106(jspPage.getContent()).getContent();
                            content.setText("---------------------");
                        }
                    }
                }
            }
        }

        if (otherImages != null && otherImages.size() > 0) {
            UILabel ui = new UILabel(jspPage.getContent());
            ui.setText(" ");
            ui.setCssClass("tips");
            Block115 bk115_4 = new Block115(jspPage.getContent());
            bk115_4.getTitle().setText(Lang.as("实物图片"));
            Block602 bk602 = new Block602(jspPage.getContent());
            for (var fileUrl : otherImages)
                bk602.addImage(fileUrl);
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProSearch.productDetail")) {
            // One-time msg from the productDetail buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    private static String toJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * BuildRecord: copies one product row into an EasyDetail_Recoder, so obj must be of that type.
     * SalesStatus_ 1 to 4 set the new, hot, special and classic flags, a non-empty TBNo_ marks a
     * promotion, and sales_ above 0 sets sales.
     */
    @Override
    public void build(Object obj, DataRow row) {
        EasyDetail_Recoder item = (EasyDetail_Recoder) obj;
        item.setPartCode(row.getString("PartCode_"));
        item.setDesc(row.getString("Desc_"));
        item.setSpec(row.getString("Spec_"));
        item.setOriup(row.getString("OriUP_"));
        item.setGoodUP(row.getString("GoodUP_"));
        item.setOutup2(row.getString("OutUP2_"));
        item.setListup(row.getString("ListUP_"));
        item.setStock(row.getString("Stock_"));
        item.setBrand(row.getString("Brand_"));
        item.setClass1(row.getString("Class1_"));
        item.setClass2(row.getString("Class2_"));
        item.setClass3(row.getString("Class3_"));
        item.setUnit(row.getString("Unit_"));
        item.setUnit1(row.getString("Unit1_"));
        item.setBoxNum(row.getString("Rate1_"));
        item.setOwnCode(row.getString("Code_"));
        item.setOwnStock(row.getDouble("OwnStock_"));
        item.setImgUrl(row.getString("ImgUrl_"));
        item.setNewProductImg(row.getInt("SalesStatus_") == 1);
        item.setHeatSale(row.getInt("SalesStatus_") == 2);
        item.setSpecialOffer(row.getInt("SalesStatus_") == 3);
        item.setClassic(row.getInt("SalesStatus_") == 4);
        item.setPromotion(!"".equals(row.getString("TBNo_")));
        item.setLowerShelf(row.getBoolean("LowerShelf_"));
        item.setSales(row.getInt("sales_") > 0);
        item.setClassify(row.getInt("Classify_"));
    }

    /**
     * Company page for corpNo: basic details, authentication and certificate images from storage.
     * A 进入商城 button to selectSup appears only for another account.
     */
    public IPage showOurInfo() throws DataValidateException, ServiceExecuteException, CorpNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        //Header
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("企业信息"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("返回"), "javascript:history.go(-1);");
        String corpNo = getRequest().getParameter("corpNo");
        if (!this.getCorpNo().equals(corpNo)) {
            footer.addButton(Lang.as("进入商城"), String.format("TFrmProSearch.selectSup?supCorpNo=%s", corpNo));
        }

        // An unknown account number raises CorpNotFindException.
        OurInfoEntity ourinfo = this.ourInfoList.get(corpNo)
                .orElseThrow(() -> new CorpNotFindException(corpNo));
        List<String> ourImages = new ArrayList<>();
        //公司证件照片：读取公司证照图片
        MyOss myOss = new MyOss(this);
        // Files filed under ourImages for this account; each url_ becomes a slide.
        DataSet setCorpFile = myOss.getFileLinkList(corpNo, null, corpNo, null, "ourImages", true,
                null, null, "", null);
        while (setCorpFile.fetch()) {
            ourImages.add(setCorpFile.getString("url_"));
        }



        //公司信息
        Block102 title1 = new Block102(jspPage.getContent());
        title1.getTitle().setText(Lang.as("企业信息"));
        Block106 bk106_1 = new Block106(jspPage.getContent());
        bk106_1.getContent().setText(String.format(Lang.as("企业简称: %s"), ourinfo.getShortName_()));
        Block106 bk106_2 = new Block106(jspPage.getContent());
        bk106_2.getContent().setText(String.format(Lang.as("企业全称: %s"), ourinfo.getName_()));
        Block106 bk106_3 = new Block106(jspPage.getContent());
        bk106_3.getContent().setText(String.format(Lang.as("联系人: %s"), ourinfo.getContact_()));
        Block106 bk106_4 = new Block106(jspPage.getContent());
        bk106_4.getContent().setText(String.format(Lang.as("联系地址: %s"), ourinfo.getAddress_()));
        Block106 bk106_5 = new Block106(jspPage.getContent());
        bk106_5.getContent().setText(String.format(Lang.as("联系电话: %s"), ourinfo.getTel_()));
        Block106 bk106_6 = new Block106(jspPage.getContent());
        if (ourinfo.getAuthentication_())
            bk106_6.getContent().setText(Lang.as("企业认证: 已认证"));
        else
            bk106_6.getContent().setText(Lang.as("企业认证: 未认证"));

        //证件信息
        if (ourImages != null && ourImages.size() > 0) {
            Block102 title2 = new Block102(jspPage.getContent());
            title2.getTitle().setText(Lang.as("证件信息"));
            Block601 bk601_2 = new Block601(jspPage.getContent());
            for (String item : ourImages) {
                bk601_2.addImage(item);
            }
        }

        return jspPage;
    }


    /**
     * Statement summary with the supplier over a month range, taken from the supplier's
     * receivables service. The buffer is opened without try-with-resources and closed in finally.
     */
    public IPage checkBill() throws DataValidateException, DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线订货"));
        header.setPageTitle(Lang.as("对账单"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看与供应商的对账单"));
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.checkBill");
        try {
            // supCode comes through getValue with the checkBill buffer.
            String supCode = jspPage.getValue(buff, "supCode");
            String supCorpNo = this.getSupCorpNo(supCode);
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            // Short name of the supplier from the cached SupInfoEntity set, looked up by supCode.
            String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);
            MySupCorpInfo my = new MySupCorpInfo(this);
            my.open(supCode);
            // Customer code of this account at the supplier, sent with the query.
            String cusCode = my.getCusCode();

            // 输入框
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmProSearch.checkBill");

            // 输入起始年月
            StringField fdYMFrom = new StringField(search, Lang.as("起始年月"), "YMFrom");
            // Six digits, yyyyMM; both month fields default to the current month before readAll
            // loads submitted values.
            fdYMFrom.setPattern("\\d{4}\\d{2}");
            fdYMFrom.setPlaceholder("yyyyMM");
            fdYMFrom.setDialog(DialogConfig.showYMDialog());
            fdYMFrom.setRequired(true);
            search.current().setValue(fdYMFrom.getField(), new FastDate().getYearMonth());

            // 输入终止年月
            StringField fdYMTo = new StringField(search, Lang.as("截止年月"), "YMTo");
            fdYMTo.setPattern("\\d{4}\\d{2}");
            fdYMTo.setPlaceholder("yyyyMM");
            fdYMTo.setDialog(DialogConfig.showYMDialog());
            fdYMTo.setRequired(true);
            search.current().setValue(fdYMTo.getField(), new FastDate().getYearMonth());

            StringField fdSupName = new StringField(search, Lang.as("上游供应商"), "SupName");
            fdSupName.setReadonly(true);
            search.current().setValue(fdSupName.getField(), supName);
            // Read-only supplier name, also kept in the buffer.
            search.getBuffer().setValue(fdSupName.getField(), supName);

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询
            DataRow headIn = new DataRow();
            headIn.setValue("CorpNo_", supCorpNo);
            headIn.setValue("YMFrom_", fdYMFrom.getString());
            headIn.setValue("YMTo_", fdYMTo.getString());
            headIn.setValue("CusCode_", cusCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // getARInfo2 runs at the supplier; a failure ends the page with the message.
            ServiceSign svr = FinanceServices.TAppTranAR.getARInfo2.callRemote(config, headIn);
            if (svr.isFail(msg -> jspPage.setMessage(msg)))
                return jspPage;

            // 显示结果
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            new ItField(grid);
            DoubleField col1 = new DoubleField(grid, Lang.as("上月余额"), "InitAmount_", 4);
            DoubleField col2 = new DoubleField(grid, Lang.as("本月发货"), "AddAmount_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("本月退货"), "BackAmount_", 4);
            DoubleField col4 = new DoubleField(grid, Lang.as("本月汇款"), "ActualAmount_", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("本月调整"), "AdjAmount_", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("当前余额"), "EndAmount_", 4);
            // Current-balance cells link to showBillDetail with the customer code, supplier
            // account and month range; desktop opens a new tab.
            col6.createUrl((record, url) -> {
                url.setSite("TFrmProSearch.showBillDetail");
                url.putParam("cusCode", cusCode);
                url.putParam("supCorpNo", supCorpNo);
                url.putParam("ymFrom", fdYMFrom.getString());
                url.putParam("ymTo", fdYMTo.getString());
                if (!getClient().isPhone())
                    url.setTarget("_blank");
            });

            if (getClient().isPhone()) {
                // Phone layout: two amounts per line.
                grid.addLine().addItem(new AbstractField[]{col1, col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col3, col4}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col5, col6}).setTable(true);
            }
        } finally {
            buff.close();
        }
        return jspPage;
    }


    /**
     * Transaction detail with the supplier between two dates; the checkBill link parameters are
     * read through getValue with this method's buffer.
     */
    public IPage showBillDetail() throws ParseException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线订货"));
        header.addLeftMenu("TFrmProSearch.checkBill", Lang.as("对账单"));
        header.setPageTitle(Lang.as("对账明细"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看与供应商的对账明细"));
        MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.showBillDetail");
        try {
            String cusCode = jspPage.getValue(buff, "cusCode");
            String supCorpNo = jspPage.getValue(buff, "supCorpNo");
            String ymFrom = jspPage.getValue(buff, "ymFrom");
            String ymTo = jspPage.getValue(buff, "ymTo");

            if (Utils.isEmpty(ymFrom))
                ymFrom = new Datetime().getYearMonth();

            if (Utils.isEmpty(ymTo))
                ymTo = new Datetime().getYearMonth();

            // 输入框
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmProSearch.showBillDetail");

            // 输入起始日期
            DateField fdDateFrom = new DateField(search, Lang.as("起始日期"), "dateFrom");
            fdDateFrom.setPlaceholder("yyyy-MM-dd");
            fdDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateFrom.setRequired(true);
            // From date is the first day of ymFrom and To date the last day of ymTo; both are
            // written to the row and the buffer.
            search.current().setValue(fdDateFrom.getField(), new Datetime(ymFrom).toMonthBof().getDate());
            search.getBuffer().setValue(fdDateFrom.getField(), new Datetime(ymFrom).toMonthBof().getDate());

            // 输入截止日期
            DateField fdDateTo = new DateField(search, Lang.as("截止日期"), "dateTo");
            fdDateTo.setPlaceholder("yyyy-MM-dd");
            fdDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdDateTo.setRequired(true);
            search.current().setValue(fdDateTo.getField(), new Datetime(ymTo).toMonthEof().getDate());
            search.getBuffer().setValue(fdDateTo.getField(), new Datetime(ymTo).toMonthEof().getDate());

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询
            DataRow head = new DataRow();
            head.setValue("CusCode_", cusCode);
            head.setValue("TBDate_From", fdDateFrom.getDate());
            head.setValue("TBDate_To", fdDateTo.getDate());
            // AdjAmountTag is sent true with the query.
            head.setValue("AdjAmountTag", true);

            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = FinanceServices.TAppCusBook.get_custrade_history.callRemote(config, head);
            if (svr.isFail(msg -> jspPage.setMessage(msg)))
                return jspPage;

            DataSet dataOut = svr.dataOut();

            // 最后一行为合计行，取出后从明细中删除
            double Amount1 = 0, Amount5 = 0, Amount4 = 0, Amount2 = 0, Amount3 = 0;
            dataOut.last();
            // Totals must be read before the row is deleted; first() then resets the cursor for
            // the grid.
            Amount1 = dataOut.getDouble("Amount1");
            Amount5 = dataOut.getDouble("Amount5");
            Amount4 = dataOut.getDouble("Amount4");
            Amount2 = dataOut.getDouble("Amount2");
            Amount3 = dataOut.getDouble("Amount3");
            dataOut.delete();
            dataOut.first();

            // 显示结果
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // Up to 1000 rows per page.
            grid.getPages().setPageSize(1000);
            ItField it = new ItField(grid);
            DateField col1 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("单据编号"), "TBNo_", 6);
            StringField col3 = new StringField(grid, Lang.as("单据类型"), "TBName", 6);
            col3.setShortName("");
            DoubleField col4 = new DoubleField(grid, Lang.as("发货额"), "Amount1", 4);
            DoubleField col12 = new DoubleField(grid, Lang.as("退货额"), "Amount5", 4);
            DoubleField col11 = new DoubleField(grid, Lang.as("调整额"), "Amount4", 4);
            DoubleField col5 = new DoubleField(grid, Lang.as("汇款额"), "Amount2", 4);
            DoubleField col6 = new DoubleField(grid, Lang.as("应付账款"), "Amount3", 4);

            if (getClient().isPhone()) {
                // Phone layout: number, date and type on one line, then the amounts in pairs.
                grid.addLine().addItem(new AbstractField[]{it, col1, col3});
                grid.addLine().addItem(new AbstractField[]{col2}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col4, col12}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col11, col5}).setTable(true);
                grid.addLine().addItem(new AbstractField[]{col6}).setTable(true);
            }

            UISheetLine section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            // Totals from the removed last row appear in the toolbar.
            new StrongItem(section2).setName(Lang.as("销售额")).setValue(Amount1);
            new StrongItem(section2).setName(Lang.as("退货额")).setValue(Amount5);
            new StrongItem(section2).setName(Lang.as("调整额")).setValue(Amount4);
            new StrongItem(section2).setName(Lang.as("收款额")).setValue(Amount2);
            new StrongItem(section2).setName(Lang.as("应付账款")).setValue(Amount3);
        } finally {
            buff.close();
        }
        return jspPage;
    }

    /**
     * Replaces &, <, >, double and single quote with entities; null gives an empty string.
     * Example: <b>x</b> becomes &lt;b&gt;x&lt;/b&gt;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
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

    /**
     * Grid of a model's child items, up to 5000 rows, with an editable quantity column; on phones
     * it adds checkboxes and number inputs and lays columns out in lines.
     */
    private DataGrid getGrid(UIComponent owner, DataSet dataSet, String supCode) throws DataValidateException, SupNotFindException {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        grid.getPages().setPageSize(5000);
        // 序号资料
        ItField it = new ItField(grid);
        // 商品编号
        new StringField(grid, Lang.as("商品编号"), "Code_", 0).createText((record, html) -> {
            html.println(escapeHtml(record.getString("PartCode_")));
        });
        // 品名/规格
        var col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
        col1.setShortName("");
        // The description links to productDetail in a new tab; the spec is grey and items with
        // sales_ get a red 促 badge.
        col1.createText((record, html) -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmProSearch.productDetail");
            url.putParam("partCode", record.getString("PartCode_"));
            url.putParam("supCode", supCode);
            url.setTarget("_blank");
            String desc = escapeHtml(record.getString("Desc_"));
            String spec = escapeHtml(record.getString("Spec_"));
            if (!"".equals(spec))
                spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
            if (record.getInt("sales_") > 0)
                desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>", Lang.as("促")) + desc;
            url.setName(desc);
            html.println("<a href=\"%s\" target=\"%s\">%s</a>，%s", url.getUrl(), url.getTarget(), url.getName(), spec);
        });
        // 商品类别
        AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class3_", 3);
        // Example: A, B and an empty Class3 print A-B.
        col2.createText((record, html) -> {
            String partClass1 = record.getString("Class1_");
            if (!"".equals(record.getString("Class2_")))
                partClass1 += "-" + record.getString("Class2_");
            if (!"".equals(record.getString("Class3_")))
                partClass1 += "-" + record.getString("Class3_");
            html.print(escapeHtml(partClass1));
        });
        // 包装量
        new StringField(grid, Lang.as("包装量"), "Rate1_", 0);
        // 单位
        new StringField(grid, Lang.as("单位"), "Unit_", 0);
        // 库存
        AbstractField col5 = new StringField(grid, Lang.as("库存"), "Stock_", 3);
        // Only the current, first record is checked: an empty Stock_ there hides the stock column.
        if (!dataSet.eof() && "".equals(dataSet.getString(col5.getField()))) {
            col5.setWidth(0);
            col5 = null;
        }
        // 单价
        AbstractField col6 = new StringField(grid, Lang.as("进货价"), "OriUP_", 3);
        // No link card: the purchase price column is hidden.
        if ("".equals(getLinkCard(getSupCorpNo(supCode)))) {
            col6.setWidth(0);
            col6 = null;
        }
        AbstractField col7 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3);
        // 数量
        DoubleField col9 = new DoubleField(grid, Lang.as("数量"), "Num_", 6);
        // Quantity is editable and centred.
        col9.setReadonly(false).setAlign("center");
        if (getClient().isPhone()) {
            col1.createText((record, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmProSearch.productDetail");
                url.putParam("partCode", record.getString("PartCode_"));
                url.putParam("supCode", supCode);
                url.setTarget("_blank");
                String desc = escapeHtml(record.getString("Desc_"));
                String spec = escapeHtml(record.getString("Spec_"));
                if (!"".equals(spec))
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                if (record.getInt("sales_") > 0)
                    desc = String.format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>", Lang.as("促")) + desc;
                url.setName(desc);
                String link = String.format("<a href=\"%s\" target=\"%s\">%s</a>，%s", url.getUrl(), url.getTarget(), url.getName(), spec);
                html.println("<span role='%s'>%s</span>", col1.getField(), link);
            });
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.setField("select");
            select.createText((record, html) -> {
                // The checkbox value is the HTML-escaped part code.
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", escapeHtml(record.getString("PartCode_")));
            });
            col9.createText((record, html) -> {
                html.print("<div class='numChangeBox'>");
                html.print("<span class='numRed disable' onclick='redShop()'></span>");
                // Each row starts with quantity 1.
                html.print("<input type=\"number\" name=\"num\" value=\"1\" style=\"width:5rem;\"/>");
                html.print("<span class='numAdd' onclick='addShop()'></span>");
                html.print("</div>");
            });
            // Phone lines: checkbox, number and description, then prices, stock and quantity.
            grid.addLine().addItem(select, it, col1);
            grid.addLine().addItem(col6, col7).setTable(true);
            grid.addLine().addItem(col5).setTable(true);
            grid.addLine().addItem(col9).setTable(true);
        }
        return grid;
    }


    /**
     * 优惠券商品列表
     */
    public IPage useCoupon() throws Exception {
        // Desktop coupon page: supplier ads, then the products covered by one coupon, looked up
        // from the coupon's configuration.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");
        jspPage.addCssFile("css/mallIndex.css");
        jspPage.addCssFile("js/swiper/swiper2.css");
        jspPage.addScriptFile("js/swiper/swiper2.min.js");
        jspPage.addScriptFile("jui/phone/phone-block.js");
        // header 加载菜单
        UIHeader header = jspPage.getHeader();
        // 左菜单
        header.addLeftMenu("FrmMyCoupon", Lang.as("我的优惠券"));
        // 标题
        header.setPageTitle(Lang.as("优惠券使用"));
        // 查询框
        UIGroupBox uiSearch = new UIGroupBox(jspPage.getContent());
        uiSearch.setCssClass("shopSearchBox");
        jspPage.addScriptCode(html -> {
            html.println("initSwiper();");
            html.println("$('.block601').css('position', 'relative');");
            html.println("setTimeout(function(){");
            html.println("  $('#rightSide').hide();");
            html.println("    $('.titel_top img').css('margin-left','6em');");
            html.println("    $('.logo_box').css('width','23.2em');");
            html.println("},200);");
        });
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !"".equals(newSupCode)) {
            ts.saveEasyDefaultBook(newSupCode);
        }
        String supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }
        ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
        // Binds the cart before reading its order number.
        updateShop(jspPage, shop, supCode);
        // 记录当前购物单号
        ShoppingRecord record = shop.read(TBType.DE);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranDE.modify")) {
            buff.setValue("tbNo", record.getTbNo());
        }
        // 商品分类
        UISpan uiSpan = new UISpan(uiSearch);
        // Link to commoditySearch for this supplier.
        uiSpan.setCssClass("commodityClassification");
        uiSpan.setText(Lang.as("商品分类"));
        UrlRecord url1 = new UrlRecord();
        url1.setSite("TFrmProSearch.commoditySearch");
        url1.putParam("code", supCode);
        uiSpan.setUrl(url1.getUrl());
        // This buffer is keyed "TFrmProSearch" and shared with the other search pages of this
        // form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch")) {
            String searchText = jspPage.getValue(buff, "searchBox");
            String submit = getRequest().getParameter("submit");
            if (submit != null) {
                buff.setValue("searchBox", searchText);
                return new RedirectPage(this, String.format("TFrmProSearch.commoditySearch?code=%s&submit=true", supCode));
            }
            // 优惠券编号
            String couponCode = jspPage.getValue(buff, "couponCode");
            // 商品查询
            UIForm form1 = new UIForm(uiSearch);
            // The form posts to mallIndex, whose submit handling forwards to commoditySearch.
            form1.setAction("TFrmProSearch.mallIndex");
            form1.setId("form2");
            var block104 = new Block104(form1);
            block104.getInput().setName("searchBox");
            block104.getInput().setValue("");
            block104.getInput().setAutofocus(true);
            block104.getInput().setPlaceholder(Lang.as("请输入品名或规格进行搜索"));
            block104.getSubmit().setName("submit");
            block104.getSubmit().setValue("search");
            // 供应商促销广告
            UIGroupBox uiAd = new UIGroupBox(jspPage.getContent());
            uiAd.setCssClass("adBox");
            String supCorpNo = this.getSupCorpNo(supCode);
            ServiceSign svr = ScmServices.TAppSupInfo.getSupCorpNoAD.callLocal(this,
                    DataRow.of("Source_", "pc", "SupCorpNo_", supCorpNo, "SrcType_", 5));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            if (dataOut.eof()) {
                var bk601 = new BlockAD(uiAd);
                bk601.setHeight(220);
                bk601.addImage(imageConfig.EASY_PIC_5_PC());
            } else {
                var bk601 = new BlockAD(uiAd);
                bk601.setHeight(220);
                for (int count = 0; count < 5 && dataOut.size() > 0; count++) {
                    // Same random pick as mallIndex: up to five ads, each removed after use.
                    dataOut.setRecNo(Utils.random(dataOut.size()) + 1);
                    bk601.addImage(dataOut.getString("FileUrl_"));
                    dataOut.delete();
                }
            }
            // 切换供应商
            header.addRightMenu("TFrmProSearch", Lang.as("切换供应商"));
            // 取订单详细信息
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // The draft order is downloaded for its CusType_; a failure ends the page.
            String tbNo = shop.read(TBType.DE).getTbNo();
            svr = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
            if (svr.isFail(msg -> jspPage.setMessage(msg))) {
                return jspPage;
            }
            int cusType = svr.dataOut().head().getInt("CusType_");
            // 获取优惠券商品
            svr = TradeServices.SvrCoupon.getMyCoupon.callRemote(config, DataRow.of("Code_", couponCode, "VineCorp_", this.getCorpNo()));
            // The coupon is looked up by code for this account; no row means it cannot be used
            // here.
            DataSet dataCoupon = svr.dataOut();
            if (dataCoupon.eof()) {
                jspPage.setMessage(Lang.as("您无法使用此优惠券！"));
                return jspPage;
            }
            String configStr = dataCoupon.getString("Config_");
            // Config_ holds the coupon's product rules as JSON rows with PartCode_ and IsFree_.
            DataSet data = new DataSet().setJson(configStr);
            DataSet nonFreeData = new DataSet();
            while (data.fetch()) {
                // nonFreeData receives only the rows whose IsFree_ is false.
                if (!data.getBoolean("IsFree_")) {
                    nonFreeData.append();
                    nonFreeData.copyRecord(data.current());
                }
            }
            StringBuilder str = new StringBuilder();
            // Builds a bracketed list of the non-free part codes. Example: P1, P2, P3 give
            // [P1,P2,P3]; one code gives [P1]; none leaves an empty string.
            while (nonFreeData.fetch()) {
                if (nonFreeData.recNo() == 1)
                    str.append("[");
                str.append(nonFreeData.getString("PartCode_"));
                if (nonFreeData.recNo() == nonFreeData.size()) {
                    str.append("]");
                } else {
                    str.append(",");
                }
            }
            // 读取商品信息
            svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, DataRow.of("SupCode_", supCode, "CusType_", cusType, "SearchText_", str.toString()));
            // The bracketed list goes in as SearchText_.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut3 = svr.dataOut();
            UIGroupBox uiItemBox = new UIGroupBox(jspPage.getContent());
            uiItemBox.setCssClass("commodityItemBox");
            UIGroupBox uiTitle = new UIGroupBox(uiItemBox);
            uiTitle.setCssClass("item-boxTitle");
            new UISpan(uiTitle).setText(Lang.as("限时优惠：") + dataCoupon.getString("Subject_"));
            boolean linkCard = "".equals(getLinkCard(supCorpNo));
            if (linkCard) {
                dataOut3.first();
                while (dataOut3.fetch())
                    dataOut3.setValue("GoodUP_", Lang.as("未授权"));
            }
            showProduct_pc(jspPage, supCode, dataOut3, uiItemBox, linkCard);
        }
        return jspPage;
    }

    // 使用优惠券
    public IPage useCoupon_phone() throws Exception {
        // Phone version of useCoupon: same coupon lookup and bracketed part list, drawn with
        // showProduct under the useCoupon history key.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addCssFile("css/selectCoupon.css");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("优惠券使用"));
        this.setName(Lang.as("优惠券使用"));

        var ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);

        // 1.获取供应商厂商代码(优先选择链接值)
        var newSupCode = this.getRequest().getParameter("code");
        if (null != newSupCode && !"".equals(newSupCode))
            ts.saveEasyDefaultBook(newSupCode);

        // 2.获取浏览器查询条码
        var supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode))
            supCode = ts.getAndSetDefaultBook(); // 获取默认供应商设置

        try {
            // 3.获取查询的商品内容
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "TFrmProSearch.useCoupon")) {
                // Records the supplier in the useCoupon buffer; couponCode comes through getValue.
                buff.setValue("supCode", supCode);
                var couponCode = jspPage.getValue(buff, "couponCode");
                var supCorpNo = getSupCorpNo(supCode);// 获取供应商企业编号

                // 表单部分
                UIGroupBox uiSearch = new UIGroupBox(jspPage.getContent());
                uiSearch.setCssClass("shopSearchBox");

                UIForm form1 = new UIForm(uiSearch);
                form1.setAction("TFrmProSearch.useCoupon");
                form1.setId("dropLoadForm");
                // Hidden couponCode keeps the coupon across form posts.
                form1.addHidden("couponCode", couponCode);

                // 4.判断是否登陆到远程服务器
                var shop = Application.getBean(this, ShoppingImpl.class);
                // Binds the cart so the record below belongs to this supplier.
                this.updateShop(jspPage, shop, supCode);
                var record = shop.read(TBType.DE);

                // 5.获取顾客类别
                var config = new RemoteToken(this, supCorpNo);
                ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", record.getTbNo()));
                if (svr1.isFail(jspPage::setMessage))
                    return jspPage;
                int cusType = svr1.dataOut().head().getInt("CusType_");

                // 6.获取优惠券信息
                ServiceSign svr2 = TradeServices.SvrCoupon.getMyCoupon.callRemote(config, DataRow.of("Code_", couponCode, "VineCorp_", getCorpNo()));
                DataSet dataCoupon = svr2.dataOut();
                if (dataCoupon.eof()) {
                    jspPage.setMessage(Lang.as("您无法使用此优惠券！"));
                    return jspPage;
                }
                String configStr = dataCoupon.getString("Config_");
                DataSet data = new DataSet().setJson(configStr);

                DataSet nonFreeData = new DataSet();
                while (data.fetch()) {
                    if (!data.getBoolean("IsFree_")) {
                        nonFreeData.append();
                        nonFreeData.copyRecord(data.current());
                    }
                }
                // Same bracket list as useCoupon: [A,B] for two non-free parts.
                StringBuilder searchText = new StringBuilder();
                while (nonFreeData.fetch()) {
                    if (nonFreeData.recNo() == 1)
                        searchText.append("[");
                    searchText.append(nonFreeData.getString("PartCode_"));
                    if (nonFreeData.recNo() == nonFreeData.size())
                        searchText.append("]");
                    else
                        searchText.append(",");
                }
                // 7.获取供应商商品信息
                ServiceSign svr3 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this,
                        DataRow.of("SupCode_", supCode, "CusType_", cusType, "SearchText_", searchText.toString()));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }
                var dataOut = svr3.dataOut();

                // 8.判断商品单价授权显示
                var linkCard = "".equals(getLinkCard(supCorpNo));
                if (linkCard) {
                    dataOut.first();
                    while (dataOut.fetch()) {
                        dataOut.setValue("GoodUP_", Lang.as("未授权"));
                    }
                }
                // 9.显示优惠券信息
                UIGroupBox uiScroll = new UIGroupBox(jspPage.getContent());
                uiScroll.setCssClass("salesStatusList");
                UIDiv conpon = new UIDiv(uiScroll);
                conpon.setCssClass("conponNotice");
                UISpan span = new UISpan(conpon);
                span.setText(Lang.as("限时优惠：") + dataCoupon.getString("Subject_"));
                // 10.显示商品信息
                this.showProduct(jspPage, supCode, dataOut, uiScroll, linkCard, "useCoupon" + this.getCorpNo(),
                        "useCoupon");
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    // 我的收藏
    public IPage myCollect() throws Exception {
        // Desktop favourites: class1 navigation and the favourite products at the current
        // supplier, drawn with delete buttons.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.mallIndex", Lang.as("在线订货"));
        header.setPageTitle(Lang.as("我的收藏"));

        try {
            // 获取缓存
            try (var buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmProSearch")) {
                var ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
                var supCode = MallConfig.getSupCode(this);
                if (supCode == null || "".equals(supCode))
                    supCode = ts.getAndSetDefaultBook(); // 获取默认供应商设置
                String supCorpNo = getSupCorpNo(supCode);// 获取供应商企业编号
                RemoteToken config = new RemoteToken(this, supCorpNo);
                ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);

                var searchTitle = new UIProSearchTitle(jspPage.getContent());
                searchTitle.setAction("TFrmProSearch.mallIndex");
                searchTitle.setFormId("form2");

                var shop = Application.getBean(this, ShoppingImpl.class);
                // Binds the cart before reading its order number.
                this.updateShop(jspPage, shop, supCode);
                var tbNo = shop.read(TBType.DE).getTbNo();
                DataSet partClassList = svr.dataOut();
                while (partClassList.fetch()) {
                    if (partClassList.recNo() <= 5)
                        searchTitle.addHot(partClassList.getString("Class1_"));
                }

                // The literal text null counts as blank, and a missing parameter becomes blank.
                // Example: class1=null and no class1 both give an empty class1.
                String class1 = "null".equals(this.getRequest().getParameter("class1")) ? ""
                        : this.getRequest().getParameter("class1");
                if (class1 == null)
                    class1 = "";

                UIGroupBox shopContent = new UIGroupBox(jspPage.getContent());
                shopContent.setId("shopContent");
                {
                    // 大类导航
                    UIGroupBox uiGroupBox = new UIGroupBox(shopContent);
                    uiGroupBox.setCssClass("classification_block");
                    // 单个
                    {
                        UIGroupBox uiGroupBox2 = new UIGroupBox(uiGroupBox);
                        uiGroupBox2.setCssClass("classification_nav");

                        var span = new UISpan(uiGroupBox2);// 全部大类
                        span.setText(Lang.as("全部大类"));
                        // class1Send handles the choice in the page script.
                        span.setOnclick("class1Send(this)");
                        if ("".equals(class1))
                            span.setCssClass("active");
                    }
                    // 滚动
                    {
                        UIGroupBox uiGroup = new UIGroupBox(uiGroupBox);
                        uiGroup.setCssClass("classification_content");
                        // 内容
                        {
                            var uiSpanBox2 = new UIGroupBox(uiGroup);
                            partClassList.first();
                            while (partClassList.fetch()) {
                                UISpan span = new UISpan(uiSpanBox2);
                                span.setText(escapeHtml(partClassList.getString("Class1_")));
                                span.setOnclick("class1Send(this)");
                                if (class1.equals(partClassList.getString("Class1_")))
                                    span.setCssClass("active");
                            }
                        }
                    }
                }

                // 3.获取顾客类别
                ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail(jspPage::setMessage)) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }
                int cusType = svr1.dataOut().head().getInt("CusType_");

                DataRow headIn = new DataRow();
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("CusType_", cusType);
                // IsCollect_ limits the list to favourites; Class1_ is added only on submit.
                headIn.setValue("Classify_", 1);// 大类搜索
                headIn.setValue("IsCollect_", true);
                var submit = this.getRequest().getParameter("submit");
                if (submit != null)
                    headIn.setValue("Class1_", class1);
                ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }

                var dataOut = svr2.dataOut();
                // 判断商品单价授权显示
                if ("".equals(getLinkCard(supCorpNo))) {
                    dataOut.first();
                    while (dataOut.fetch())
                        dataOut.setValue("GoodUP_", Lang.as("未授权"));
                }

                if (dataOut.size() > 0) {
                    UIGroupBox uiScroll = new UIGroupBox(jspPage.getContent());
                    uiScroll.setCssClass("commodityItemBox");
                    // true shows the delete icon on each card.
                    this.showNewProduct_collect(jspPage, supCode, dataOut, uiScroll, true);
                } else {
                    UIGroupBox nullBox = new UIGroupBox(jspPage.getContent());
                    nullBox.setCssClass("no-content");
                    new UIImage(nullBox).setSrc(imageConfig.shopping_Empty());
                    new UISpan(nullBox).setText(Lang.as("暂无数据"));
                }
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    // 我的收藏-式
    public IPage myCollect_phone() {
        // Phone favourites with class1 links that reload this page with submit=true. Only
        // DataValidateException and SupNotFindException are caught; each ends the page with its
        // message.
        final UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmProSearch-phone-1.css");
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addCssFile("css/TFrmProSearch_order.css");// 订货app相关样式
        jspPage.addScriptFile("js/commodityClassification-4.js");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        jspPage.addScriptCode(html -> {
            html.print("pageInit();");
            html.println("hidePhoneBar();");
        });

        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("我的收藏"));
        this.setName(Lang.as("我的收藏"));

        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);

        // 1.获取供应商厂商代码(优先选择链接值)
        var newSupCode = this.getRequest().getParameter("code");
        try {
            if (Utils.isNotEmpty(newSupCode))
                ts.saveEasyDefaultBook(newSupCode);
        } catch (DataValidateException e) {
            return jspPage.setMessage(e.getMessage());
        }

        // 2.获取浏览器查询条码
        var supCode = MallConfig.getSupCode(this);
        try {
            if (Utils.isEmpty(supCode)) {
                // The default supplier is read without being stored.
                supCode = ts.getEasyDefaultBook(); // 获取默认供应商设置
                ts.getVineCorp(supCode); // 获取供应商企业编号
            }
        } catch (DataValidateException e) {
            return jspPage.setMessage(e.getMessage());
        }

        try {

            // Conditions live in the TFrmProSearch.myCollect buffer.
            try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.myCollect")) {
                // 获取缓存表单数据
                String class1 = jspPage.getValue(buff, "class1");
                // The 全部大类 label counts as blank.
                if (class1 == null || Lang.as("全部大类").equals(class1))
                    class1 = "";

                // 获取供应商企业编号
                String supCorpNo = getSupCorpNo(supCode);
                RemoteToken config = new RemoteToken(this, supCorpNo);
                // 获取商品大类
                ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);
                // 获取大类分类明细
                DataSet ds = svr.dataOut();
                DataSet partClass = new DataSet();
                partClass.appendDataSet(ds);
                {
                    UIGroupBox uiBox = new UIGroupBox(jspPage.getContent());
                    uiBox.setCssClass("classifyBox");
                    {
                        // 主要大类分类
                        UIGroupBox uiGroupBox2 = new UIGroupBox(uiBox);
                        uiGroupBox2.setCssClass("classifyNav");
                        UISpan span = new UISpan(uiGroupBox2);// 全部大类
                        span.setText(Lang.as("全部大类"));
                        // 全部大类 reloads with class1 blank and submit=true.
                        span.setOnclick("javascript:location.href=\"TFrmProSearch.myCollect?class1=&submit=true\"");
                        if ("".equals(class1))
                            span.setCssClass("active");

                        partClass.first();
                        while (partClass.fetch()) {
                            UISpan span11 = new UISpan(uiGroupBox2);
                            span11.setText(escapeHtml(partClass.getString("Class1_")));
                            span11.setOnclick(String.format(
                                    "javascript:location.href=\"TFrmProSearch.myCollect?class1=%s&submit=true\"",
                                    partClass.getString("Class1_")));
                            if (class1.equals(partClass.getString("Class1_")))
                                span11.setCssClass("active");
                        }
                        // 全部搜索
                        partClass.first();
                        // More than four classes add an expand toggle; if the chosen class is past
                        // the third, the line opens expanded.
                        if (partClass.size() > 4) {
                            UISpan span3 = new UISpan(uiGroupBox2);
                            span3.setText(Lang.as("展开全部 ↓"));
                            span3.setOnclick("itemMore(this)");
                            span3.setCssClass("itemMore");
                            while (partClass.fetch()) {
                                if (class1.equals(partClass.getString("Class1_")) && partClass.recNo() > 3) {
                                    span3.setText(Lang.as("收起 ↑"));
                                    span3.setCssClass("itemMore more");
                                    uiGroupBox2.setCssClass("classifyNav itemBoxMore");
                                }
                            }
                        }
                    }
                }
                // 3.判断是否登陆到远程服务器
                var shop = Application.getBean(this, ShoppingImpl.class);
                updateShop(jspPage, shop, supCode);
                var record = shop.read(TBType.DE);

                // 4.获取顾客类别
                var tbNo = record.getTbNo();
                ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
                if (svr1.isFail(jspPage::setMessage))
                    return jspPage;
                int cusType = svr1.dataOut().head().getInt("CusType_");

                DataRow headIn = new DataRow();
                headIn.setValue("SupCode_", supCode);
                headIn.setValue("CusType_", cusType);
                headIn.setValue("Classify_", 1);// 大类搜索
                headIn.setValue("IsCollect_", true);// 仅显示收藏品
                var submit = this.getRequest().getParameter("submit");
                // Class1_ is sent only on submit with a non-empty class.
                if (submit != null && !"".equals(class1))
                    headIn.setValue("Class1_", class1);
                ServiceSign svr2 = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }

                DataSet dataOut = svr2.dataOut();
                if ("".equals(getLinkCard(supCorpNo))) {

                    dataOut.first();
                    while (dataOut.fetch())
                        dataOut.setValue("GoodUP_", Lang.as("未授权"));

                }

                UIGroupBox uiScroll = new UIGroupBox(jspPage.getContent());
                uiScroll.setCssClass("scrollArea salesStatusList");
                if (dataOut.size() > 0) {
                    this.showNewProduct_collect_phone(jspPage, supCode, dataOut, uiScroll);
                } else {
                    UIGroupBox noContent = new UIGroupBox(jspPage.getContent());
                    noContent.setCssClass("no-content");
                    new UIImage(noContent).setSrc(imageConfig.shopping_Empty());
                    new UISpan(noContent).setText(Lang.as("暂无数据"));
                }
            }

        } catch (SupNotFindException | DataValidateException e) {
            return jspPage.setMessage(e.getMessage());
        }
        return jspPage;
    }

    // 切换供应商手机
    private void showNewProduct_collect_phone(UICustomPage jspPage, String supCode, DataSet dataOut,
                                              UIComponent component)
            throws DataValidateException, SupNotFindException {
        // Phone card renderer for favourites: paging by MutiGrid defaults, images looked up by
        // Marque_ when set, a history save on click, and model add buttons calling
        // newAppendAllPartList.
        MutiGrid<DataRow> items = new MutiGrid<DataRow>(dataOut);
        // 读取当前页资料
        int count = items.map(getRequest(), DataRow.class,
                (target, row) -> ((DataRow) target).copyValues(row), true);
        // No rows on this page: the no-products message is shown.
        if (count == 0) {
            jspPage.setMessage(Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));
        }
        // 每页条数
        jspPage.addScriptFunction(html -> {
            html.println("var pageSize=%d;", items.getPages().getPageSize());
        });

        // 切换供应商图片div大小
        jspPage.addScriptCode(html -> {
            // Square images sized after window load.
            html.print("window.onload=function(){");
            html.print("var width = $('.salesStatusList .block401 img[role=\"product\"]').width();");
            html.print("$('.salesStatusList .block401 img[role=\"product\"]').css({'height':width,'max-height':width});");
            html.print("$('.salesStatusList .block401 .up_con,.salesStatusList .block401').css({'height':width + 100});");
            html.print("};");
        });
        // 商品品牌图片
        String supCorpNo = getSupCorpNo(supCode);
        String bookImg = AdminTools.getBookImage(this, supCorpNo, imageConfig.BLOCK301_LEFT());
        // An empty book image falls back to BLOCK301_LEFT.
        if ("".equals(bookImg))
            bookImg = imageConfig.BLOCK301_LEFT();
        MyOss myOss = new MyOss(this);

        var box = new UIGroupBox(component);
        box.setId("Board1");
        box.setCssClass("supPartList");

        for (DataRow item : items.getList()) {
            String partCode = item.getString("PartCode_");
            // Images are looked up under the model code when Marque_ is set.
            if (!Utils.isEmpty(item.getString("Marque_"))) {
                partCode = item.getString("Marque_");
            }
            item.setValue("ImgUrl_", bookImg);
            getImgUrl(myOss, supCorpNo, item, partCode);
            Block401 bk102 = new Block401(box);
            // 商品销售状态
            int sales = item.getInt("SalesStatus_");
            UISpan img = null;
            if (sales > 0) {
                img = new UISpan();
                img.setRole("sales");
                if (sales == 1)
                    img.setText("<i class='sales1'>%s</i>", Lang.as("新品"));
                else if (sales == 2)
                    img.setText("<i class='sales2'>%s</i>", Lang.as("热销"));
                else if (sales == 3)
                    img.setText("<i class='sales3'>%s</i>", Lang.as("特价"));
                else if (sales == 4)
                    img.setText("<i class='sales4'>%s</i>", Lang.as("经典"));
            }
            // 商品下架状态
            UISpan lowerShelf = null;
            if (item.getBoolean("LowerShelf_")) {
                lowerShelf = new UISpan();
                lowerShelf.setRole("sales");
                lowerShelf.setText("<i class='sales6'>%s</i>", Lang.as("下架"));
            }
            // 标签
            UISpan classify = null;
            if (item.getInt("Classify_") == 1) {
                classify = new UISpan();
                classify.setRole("sales-model");
                classify.setText("<img class='modelIcon' src='%s'/>", imageConfig.shopping_Model());
            }

            if (item.hasValue("ImgUrl_"))
                bk102.getProduct().setSrc(item.getString("ImgUrl_"), 200);
            // 浏览历史记录
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmProSearch.productDetail");
            url.putParam("partCode", item.getString("PartCode_"));
            url.putParam("supCode", supCode);
            // A click saves history and opens productDetail.
            bk102.getProduct().setOnclick("saveHistory(\"" + url.getUrl() + "\")");
            bk102.setTitle("%s %s%s%s,%s", img != null ? img.toString() : "",
                    lowerShelf != null ? lowerShelf.toString() : "", classify != null ? classify.toString() : "",
                    item.getString("Desc_"), item.getString("Spec_")); // title

            if (item.getInt("sales_") > 0)
                bk102.addImage("jui/phone/block401_003.png");
            if ("".equals(getLinkCard(supCorpNo))) {
                bk102.getDescribe().setText(
                        String.format("%s <i>%s %s</i>", Lang.as("库存量:"), Lang.as("未开放"), item.getString("Unit_")));
            } else {
                String stockText;
                if ("".equals(item.getString("Stock_")))
                    stockText = String.format("%s <i>0 %s</i>", Lang.as("库存量:"), item.getString("Unit_"));
                else
                    stockText = String.format("%s <i>%s %s</i>", Lang.as("库存量:"), item.getString("Stock_"),
                            item.getString("Unit_"));
                if (item.getInt("Classify_") == 1) {
                    stockText = String.format("%s <i>%s</i>", Lang.as("单位:"), item.getString("Unit_"));
                }
                bk102.getDescribe().setText(stockText); // describe
            }
            if (item.getInt("Classify_") == 1) { // remark
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    bk102.getRemark().setText(String.format(
                            "<span class='price'>%s<i style='color:#058FCA'>%s</i></span><span class='price'>%s<i>%s</i></span>",
                            Lang.as("售价"), item.getString("ListUP_"), Lang.as("进价"), item.getString("OriUP_")));
                } else {
                    bk102.getRemark()
                            .setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getString("ListUP_")));
                }
            } else {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    bk102.getRemark().setText(String.format(
                            "<span class='price'>%s<i style='color:#058FCA'>%s</i></span><span class='price'>%s<i>%s</i></span>",
                            Lang.as("售价"), item.getDouble("ListUP_", -2), Lang.as("进价"), item.getDouble("OriUP_", -2)));
                } else {
                    bk102.getRemark().setText(
                            String.format("%s<i>%s</i>", Lang.as("售价"), item.getDouble("ListUP_", -2)));
                }
            }

            if (item.getInt("Classify_") == 1) {
                // For models, the OriUP_ text 0.0-0.0 hides the button; any other text shows it.
                if (!"0.0-0.0".equals(item.getString("OriUP_"))) {
                    bk102.getButton().setText(" ");
                } else {
                    bk102.getButton().setRole("hiddenButton");
                }
                bk102.getButton()
                        .setOnclick(String.format("newAppendAllPartList('%s', '%s')",
                                Utils.encode(item.getString("PartCode_"), StandardCharsets.UTF_8.name()), supCode));
            } else {
                if (item.getDouble("OriUP_") != 0) {
                    bk102.getButton().setText(" ");
                } else {
                    bk102.getButton().setRole("hiddenButton");
                }
                bk102.getButton().setOnclick(String.format("newAppendPartCode('%s')",
                        Utils.encode(item.getString("PartCode_"), StandardCharsets.UTF_8.name())));
            }
        }
    }

    // PC端新闻更多
    public IPage newsMore() throws Exception {
        // Desktop paged news list, three items per block, with first, previous, next, last and
        // jump controls.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_pc-5.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        // 头部
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("新闻列表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProSearch.newsMore")) {
            jspPage.addScriptCode(html -> {
                html.println("initNewsList();");
            });
            String pageNow = getRequest().getParameter("pageno");
            if (pageNow == null || "".equals(pageNow)) {
                pageNow = "1";
            }
            // pageno defaults to 1; non-numeric text throws and becomes the page message.
            int pageNo = Integer.parseInt(pageNow);
            TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
            String supCode = MallConfig.getSupCode(this);
            if (supCode == null || "".equals(supCode)) {
                supCode = ts.getAndSetDefaultBook();
            }

            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);

            UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
            searchTitle.setAction("TFrmProSearch.mallIndex");
            searchTitle.setFormId("form2");
            // 展示分类
            DataSet partClassList = svr.dataOut();
            while (partClassList.fetch()) {
                if (partClassList.recNo() <= 5)
                    searchTitle.addHot(partClassList.getString("Class1_"));
            }
            // PageNow selects the page; a failure ends the page.
            ServiceSign svr2 = OaServices.TAppJournalism.searchMore.callRemote(config,
                    DataRow.of("PageNow", pageNo));
            if (svr2.isFail(msg -> {
                jspPage.setMessage(msg);
            }))
                return jspPage;
            DataSet dataOut = svr2.dataOut();
            if (dataOut.eof()) {
                new UINoData(jspPage.getContent());
            } else {
                UIGroupBox newsListBox = new UIGroupBox(jspPage.getContent());
                newsListBox.setId("newsListBox");
                DataRow head = svr2.dataOut().head();
                UIGroupBox imgDiv = new UIGroupBox(newsListBox);
                imgDiv.setCssClass("journalism_block");

                UrlRecord url2 = new UrlRecord();
                url2.setSite("TFrmProSearch.newsDetails");
                url2.putParam("supCorpNo", supCorpNo);
                url2.putParam("supCode", supCode);

                while (dataOut.fetch()) {
                    url2.putParam("title", dataOut.getString("Title_"));
                    Block_Img_div div = new Block_Img_div(imgDiv);
                    div.getImage().setSrc(dataOut.getString("NewsUrl_"));
                    div.addBlock(dataOut.getString("Title_"));
                    // External links open in a new window; others go to newsDetails with the
                    // title.
                    if (!Utils.isEmpty(dataOut.getString("LinkUrl_"))) {
                        div.setDivOnClick(
                                String.format("window.open(\"%s\", \"_blank\")", escapeJsString(dataOut.getString("LinkUrl_"))));
                    } else {
                        div.setDivOnClick(String.format("javascript:location.href='%s'", url2.getUrl()));
                    }
                    // After the third item a new block starts. Example: six items per page give
                    // two blocks of three.
                    if (dataOut.recNo() == 3) {
                        imgDiv = new UIGroupBox(newsListBox);
                        imgDiv.setCssClass("journalism_block");
                    }
                }
                UIGroupBox pageBox = new UIGroupBox(newsListBox);
                pageBox.setCssClass("page_block");

                new UISpan(pageBox).setText(Lang.as("共%s条记录"), head.getString("count"));
                new UISpan(pageBox).setText(Lang.as("共%s页"), head.getString("pageCount"));
                new UISpan(pageBox).setText(Lang.as("每页6条"));
                new UISpan(pageBox).setText("<a href='TFrmProSearch.newsMore?supCorpNo=%s&supCode=%s&pageno=%s'>首页</a>",
                        supCorpNo, supCode, 1);
                UISpan prevSpan = new UISpan(pageBox);
                prevSpan.setText(Lang.as("上一页"));
                // prevPage gets pageNo - 1; nextPage gets the current page and pageCount.
                prevSpan.setOnclick(String.format("prevPage(%s)", pageNo - 1));
                prevSpan.setCssClass("page_btn");
                UISpan nextSpan = new UISpan(pageBox);
                nextSpan.setText(Lang.as("下一页"));
                nextSpan.setOnclick(String.format("nextPage(%s,%s)", pageNo, head.getInt("pageCount")));
                nextSpan.setCssClass("page_btn");
                new UISpan(pageBox).setText("<a href='TFrmProSearch.newsMore?supCorpNo=%s&supCode=%s&pageno=%s'>末页</a>",
                        supCorpNo, supCode, head.getString("pageCount"));
                new UISpan(pageBox).setText(Lang.as("跳转到："));
                UIOption field = new UIOption(pageBox);
                field.setId("toPage");
                // The jump list offers 1 to pageCount with the current page selected.
                for (int i = 1; i <= head.getInt("pageCount"); i++) {
                    field.add(String.valueOf(i), String.valueOf(i));
                }
                field.setSelectedKey(String.valueOf(pageNo));
                new UISpan(pageBox).setText(Lang.as("页"));
            }
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    // 移动端新闻更多
    public IPage newsMore_phone() throws Exception {
        // Phone list of all news; each title opens its external link or newsDetails.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        // 头部
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("新闻列表"));
        this.setName(Lang.as("新闻列表"));
        jspPage.addScriptCode(html -> {
            html.println("hidePhoneBar();");
        });
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }
        String supCorpNo = getSupCorpNo(supCode);
        RemoteToken config = new RemoteToken(this, supCorpNo);
        ServiceSign svr2 = OaServices.TAppJournalism.searchAllNews.callRemote(config);
        if (svr2.isFail(msg -> {
            jspPage.setMessage(msg);
        }))
            return jspPage;
        DataSet dataOut = svr2.dataOut();
        dataOut.first();
        UIGroupBox imgDiv = new UIGroupBox(jspPage.getContent());
        imgDiv.setCssClass("journalism_block");
        Block115 block115;
        UrlRecord url = new UrlRecord();
        url.setSite("TFrmProSearch.newsDetails");
        while (dataOut.fetch()) {
            block115 = new Block115(imgDiv);
            block115.getImage().setSrc(dataOut.getString("NewsUrl_"));
            block115.getTitle().setText(dataOut.getString("Title_"));
            // Reused URL: title is replaced on each pass.
            url.putParam("title", dataOut.getString("Title_"));
            if (!Utils.isEmpty(dataOut.getString("LinkUrl_"))) {
                block115.getTitle()
                        .setOnclick(String.format("openWindow(\"%s\")", escapeJsString(dataOut.getString("LinkUrl_"))));
            } else {
                block115.getTitle().setOnclick(String.format("javascript:location.href=\"%s\"", url.getUrl()));
            }
        }
        return jspPage;
    }

    // 新闻详情
    public IPage newsDetails() throws Exception {
        // One news item by title from the TFrmProSearch.details buffer; the desktop version adds
        // the search title with hot words.
        UICustomPage jspPage = new UICustomPage(this);
        if (getClient().isPhone()) {
            jspPage.addCssFile("css/GetSupPartList_phone-1.css");
            jspPage.addScriptCode(html -> {
                html.println("hidePhoneBar();");
            });
        } else {
            jspPage.addCssFile("css/GetSupPartList_pc-5.css");
        }
        // 头部
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProSearch.newsMore", Lang.as("新闻列表"));

        header.setPageTitle(Lang.as("新闻详情"));
        this.setName(Lang.as("新闻详情"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProSearch.details")) {
            String title = jspPage.getValue(buff, "title");
            TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
            String supCode = MallConfig.getSupCode(this);
            if (supCode == null || "".equals(supCode)) {
                supCode = ts.getAndSetDefaultBook();
            }
            String supCorpNo = getSupCorpNo(supCode);
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // Share classes are fetched on every device but only used on desktop.
            ServiceSign svr = CrmServices.TAppCusShareBrand.getSupShareClass.callRemote(config);

            if (!getClient().isPhone()) {
                UIProSearchTitle searchTitle = new UIProSearchTitle(jspPage.getContent());
                searchTitle.setAction("TFrmProSearch.mallIndex");
                searchTitle.setFormId("form2");
                // 展示分类
                DataSet partClassList = svr.dataOut();
                while (partClassList.fetch()) {
                    if (partClassList.recNo() <= 5)
                        searchTitle.addHot(partClassList.getString("Class1_"));
                }
            }
            // Details are looked up by Title_; a failure ends the page.
            ServiceSign svr2 = OaServices.TAppJournalism.details.callRemote(config,
                    DataRow.of("Title_", title));
            if (svr2.isFail(msg -> {
                jspPage.setMessage(msg);
            }))
                return jspPage;
            // 标题
            DataRow head = svr2.dataOut().head();

            UIGroupBox newsBox = new UIGroupBox(jspPage.getContent());
            newsBox.setId("newsBox");

            UIGroupBox contentBox = new UIGroupBox(newsBox);
            contentBox.setCssClass("news_detail");
            new UILabel(contentBox).setText(head.getString("Title_"));
            new UISpan(contentBox).setText(Lang.as("发布时间：%s"), head.getString("UpdateDate_"));

            UIGroupBox box2 = new UIGroupBox(contentBox);
            new UISpan(box2).setText(head.getString("Value_"));

        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            log.error(e.getMessage(), e);
        }
        return jspPage;
    }

    /**
     * Shortcut without delete icons, used by productDetail's favourites list.
     */
    private void showNewProduct_collect(UIPageSearch jspPage, String supCode, DataSet dataOut, UIComponent component)
            throws UnsupportedEncodingException, DataValidateException, SupNotFindException {
        this.showNewProduct_collect(jspPage, supCode, dataOut, component, false);
    }

    /**
     * Desktop favourites renderer; showDelete adds a delete icon per card. Text is HTML-escaped
     * with htmlText and the part code in the delete call with jsText.
     */
    private void showNewProduct_collect(UIPageSearch jspPage, String supCode, DataSet dataOut, UIComponent component,
            Boolean showDelete) throws UnsupportedEncodingException, DataValidateException, SupNotFindException {
        MutiGrid<DataRow> items = new MutiGrid<>(dataOut);
        // map returns the row count of the current page; 0 shows the no-products message.
        if (items.map(this.getRequest(), DataRow.class, (target, source) -> {
            DataRow dest = (DataRow) target;
            dest.copyValues(source);
        }, true) == 0) {
            jspPage.setMessage(Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));
        }

        jspPage.addScriptFunction(html -> html.println("var pageSize=%d;", items.getPages().getPageSize()));
        String supCorpNo = this.getSupCorpNo(supCode);
        String bookImg = AdminTools.getBookImage(this, supCorpNo, imageConfig.BLOCK301_LEFT());

        // 图片
        MyOss myOss = new MyOss(this);
        UIGroupBox box = new UIGroupBox(component);
        box.setId("Board1");
        box.setCssClass("supPartList");
        for (DataRow item : items.getList()) {
            item.setValue("ImgUrl_", bookImg);

            // 图片UR,先用商品图片，若无则用OSS图片
            String partCode = item.getString("PartCode_");
            // Images are looked up under Marque_ when set.
            if (!Utils.isEmpty(item.getString("Marque_"))) {
                partCode = item.getString("Marque_");
            }
            getImgUrl(myOss, supCorpNo, item, partCode);

            Block401 bk102 = new Block401(box);

            // 新品、热销、特价标签
            UISpan img = null;
            int sales = item.getInt("SalesStatus_");
            if (sales > 0) {
                img = new UISpan();
                img.setRole("sales");
                if (sales == 1) {
                    img.setText("<i class='sales1'>%s</i>", Lang.as("新品"));
                } else if (sales == 2) {
                    img.setText("<i class='sales2'>%s</i>", Lang.as("热销"));
                } else if (sales == 3) {
                    img.setText("<i class='sales3'>%s</i>", Lang.as("特价"));
                } else if (sales == 4) {
                    img.setText("<i class='sales4'>%s</i>", Lang.as("经典"));
                }
            }
            //下架标签
            UISpan lowerShelf = null;
            if (item.getBoolean("LowerShelf_")) {
                lowerShelf = new UISpan();
                lowerShelf.setRole("sales");
                lowerShelf.setText("<i class='sales6'>%s</i>", Lang.as("下架"));
            }
            UISpan classify = null;
            if ((item.getInt("Classify_") == 1)) {
                classify = new UISpan();
                classify.setRole("sales-model");
                classify.setText("<i class='sales7'>%s</i>", Lang.as("型号"));
            }
            // 图片
            if (item.hasValue("ImgUrl_")) {
                bk102.getProduct().setSrc(item.getString("ImgUrl_"));
            }
            // 跳转地址
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmProSearch.productDetail");
            url.putParam("partCode", item.getString("PartCode_"));
            url.putParam("supCode", supCode);
            bk102.setUrl(url.getUrl());
            // 标签
            UIGroupBox removeBox = new UIGroupBox(null);
            removeBox.setCssClass("removeBox");
            if (showDelete) {
                UIImage imageRemove = new UIImage(removeBox);
                imageRemove.setSrc(imageConfig.Shopping_Delete());
                // deleteCollect gets the jsText-escaped part code.
                imageRemove.setOnclick(String.format("deleteCollect(this,\"%s\")", jsText(item.getString("PartCode_"))));
                imageRemove.setRole("delete");
            }
            String title = "";
            if (img != null) {
                title = title + img.toString();
            }
            if (lowerShelf != null) {
                title = title + lowerShelf.toString();
            }
            if (classify != null) {
                title = title + classify.toString();
            }
            // Description and spec are HTML-escaped; the spec is added with a comma when present.
            title = title + htmlText(item.getString("Desc_"));
            if (!Utils.isEmpty(item.getString("Spec_"))) {
                title = title + String.format(",%s", htmlText(item.getString("Spec_")));
            }
            bk102.setTitle("%s %s", title, removeBox != null ? removeBox.toString() : "");
            if (item.getInt("sales_") > 0) {
                bk102.addImage("jui/phone/block401_003.png");
            }
            // 库存量
            if ("".equals(getLinkCard(supCorpNo))) {
                bk102.getDescribe()
                        .setText(String.format("%s <i>%s %s</i>", Lang.as("库存量:"), Lang.as("未开放"), item.getString("Unit_")));
            } else {
                String stockText;
                if (!"".equals(item.getString("Stock_"))) {
                    stockText = String.format("%s <i>%s %s</i>", Lang.as("库存量:"), item.getString("Stock_"),
                            item.getString("Unit_"));
                } else {
                    stockText = String.format("%s <i>0 %s</i>", Lang.as("库存量:"), item.getString("Unit_"));
                }
                if ((item.getInt("Classify_") == 1)) {
                    stockText = String.format("%s <i>%s</i>", Lang.as("单位:"), item.getString("Unit_"));
                }
                bk102.getDescribe().setText(stockText);
            }
            // 价格
            if ((item.getInt("Classify_") == 1)) {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    bk102.getRemark().setText(String.format("%s<i>%s</i>&nbsp;&nbsp;%s<i style='color:#058FCA'>%s</i>",
                            Lang.as("进价"), item.getString("OriUP_"), Lang.as("售价"), item.getString("ListUP_")));
                } else {
                    bk102.getRemark().setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getString("ListUP_")));
                }
            } else {
                if (!Lang.as("未授权").equals(item.getString("GoodUP_"))) {
                    bk102.getRemark()
                            .setText(String.format("%s<i>%s</i>&nbsp;&nbsp;%s<i style='color:#058FCA'>%s</i>",
                                    Lang.as("进价"), item.getDouble("OriUP_", -2), Lang.as("售价"),
                                    item.getDouble("ListUP_", -2)));
                } else {
                    bk102.getRemark()
                            .setText(String.format("%s<i>%s</i>", Lang.as("售价"), item.getDouble("ListUP_", -2)));
                }
            }
            // 加入购物车按钮
            if ((item.getInt("Classify_") == 1)) {
                // A model price of 0.0-0.0 hides the add button.
                if (!"0.0-0.0".equals(item.getString("OriUP_"))) {
                    bk102.getButton().setText(" ");
                } else {
                    bk102.getButton().setRole("hiddenButton");
                }
                bk102.getButton().setOnclick(String.format("newAppendAllPartList('%s', '%s', '%s')",
                        Utils.encode(item.getString("PartCode_"), StandardCharsets.UTF_8.name()), supCode, TBType.DE));
            } else {
                if (!(item.getDouble("OriUP_") == 0)) {
                    bk102.getButton().setText(" ");
                } else {
                    bk102.getButton().setRole("hiddenButton");
                }
                bk102.getButton().setOnclick(String.format("newAppendPartCode('%s', '%s')",
                        Utils.encode(item.getString("PartCode_"), StandardCharsets.UTF_8.name()), TBType.DE));
            }
        }
    }

    /**
     * AJAX: adds the part to favourites and prints JSON msg and result; returns null because the
     * reply is already written.
     */
    public IPage addCollect() throws IOException {
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String newSupCode = this.getRequest().getParameter("code");
        Map<String, Object> map = new HashMap<>();
        try {
            // 传入了供应商代码时，保存为默认供应商
            if (Utils.isNotEmpty(newSupCode)) {
                ts.saveEasyDefaultBook(newSupCode);
            }
            String supCode = MallConfig.getSupCode(this);

            // No supplier: the default book is read and its account checked.
            if (Utils.isEmpty(supCode)) {
                supCode = ts.getEasyDefaultBook();
                ts.getVineCorp(supCode);
            }

            String supCorpNo = getSupCorpNo(supCode);
            String partCode = this.getRequest().getParameter("partCode");
            // Local favourites service with supplier account and part code.
            ServiceSign svr = CrmServices.TAppCusShareBrand.addCollect.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "PartCode_", partCode));
            if (svr.isFail()) {
                map.put("msg", svr.message());
                map.put("result", false);
            } else {
                map.put("msg", Lang.as("收藏成功"));
                map.put("result", true);
            }
        } catch (DataValidateException | SupNotFindException e) {
            map.put("msg", e.getMessage());
            map.put("result", false);
        }
        this.getResponse().getWriter().print(JsonTool.toJson(map));
        return null;
    }

    /**
     * Mirror of addCollect that calls cancelCollect.
     */
    public IPage cancelCollect() throws IOException {
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String newSupCode = this.getRequest().getParameter("code");
        Map<String, Object> map = new HashMap<>();
        try {
            // 传入了供应商代码时，保存为默认供应商
            if (newSupCode != null && !"".equals(newSupCode)) {
                ts.saveEasyDefaultBook(newSupCode);
            }
            String supCode = MallConfig.getSupCode(this);

            if (supCode == null || "".equals(supCode)) {
                supCode = ts.getEasyDefaultBook();
                ts.getVineCorp(supCode);
            }
            String supCorpNo = getSupCorpNo(supCode);
            String partCode = this.getRequest().getParameter("partCode");

            ServiceSign svr = CrmServices.TAppCusShareBrand.cancelCollect.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "PartCode_", partCode));
            if (svr.isFail()) {
                map.put("msg", svr.message());
                map.put("result", false);
            } else {
                map.put("msg", Lang.as("取消收藏成功"));
                map.put("result", true);
            }
        } catch (DataValidateException | SupNotFindException e) {
            map.put("msg", e.getMessage());
            map.put("result", false);
        }
        this.getResponse().getWriter().print(JsonTool.toJson(map));
        return null;
    }

    /**
     * Phone order list at the current supplier, filtered by progress tab; each order shows up to
     * two lines, a total and a link to orderDetail.
     */
    public IPage order() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addCssFile("css/TFrmProSearch_order.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");
        this.setName(Lang.as("我的订单"));
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }

        // 商城页头信息
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("我的订单"));

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        updateShop(jspPage, shop, supCode);

        // 查询 订单进度
        String status = this.getRequest().getParameter("status");
        // Empty or missing status means all (-1).
        if ("".equals(status) || status == null) {
            status = "-1";
        }
        // ************状态选择导航条**************************

        UIGroupBox statusBox = new UIGroupBox(jspPage.getContent());
        statusBox.setCssClass("order_nav");
        new UIUrl(statusBox).setHref("TFrmProSearch.order?status=-1").setText(Lang.as("全部"))
                .setCssClass("-1".equals(status) ? "active" : "");
        new UIUrl(statusBox).setHref("TFrmProSearch.order?status=0").setText(Lang.as("待接收"))
                .setCssClass("0".equals(status) ? "active" : "");
        new UIUrl(statusBox).setHref("TFrmProSearch.order?status=1").setText(Lang.as("待出货"))
                .setCssClass("1".equals(status) ? "active" : "");
        new UIUrl(statusBox).setHref("TFrmProSearch.order?status=2").setText(Lang.as("已出货"))
                .setCssClass("2".equals(status) ? "active" : "");

        // 调用已上传订单
        String supCorpNo = getSupCorpNo(supCode);
        RemoteToken config = new RemoteToken(this, supCorpNo);
        // Status_ -2 asks for valid orders; Process filters by tab.
        DataRow headIn = DataRow.of("CusCorpNo_", getCorpNo(), "Status_", "-2", "Process", status);
        ServiceSign svr = TradeServices.TAppTranDE.searchPhone.callRemote(config, headIn);
        if (svr.isFail(msg -> jspPage.setMessage(msg))) {
            return jspPage;
        }
        // ********有上传订单**********************
        UIGroupBox orderList = new UIGroupBox(jspPage.getContent());
        orderList.setCssClass("order_list");
        DataSet ds = svr.dataOut();
        ds.first();
        if (ds.eof()) {
            UIGroupBox noContent = new UIGroupBox(orderList);
            noContent.setCssClass("no-content");
            new UIImage(noContent).setSrc(imageConfig.shopping_Empty());
            new UISpan(noContent).setText(Lang.as("暂无数据"));
            return jspPage;
        }
        MyOss myOss = new MyOss(this);
        // Counts only orders that have lines, for their numbers.
        int recNo = 0;
        while (ds.fetch()) {
            UIGroupBox orderItem = new UIGroupBox(orderList);
            orderItem.setCssClass("order_item_hide");
            // 订单标题
            UIGroupBox orderTb = new UIGroupBox(orderItem);
            orderTb.setCssClass("order_tbno");
            String text = String.format(Lang.as("订单单号：%s"), ds.getString("TBNo_"));
            // The draft or effective suffix appears only in the 待接收 tab.
            if ("0".equals(status)) {
                if (ds.getInt("Status_") == 0) {
                    text = text + Lang.as("(草稿)");
                } else if (ds.getInt("Status_") == 1) {
                    text = text + Lang.as("(生效)");
                }
            }
            UISpan orderNb = new UISpan(orderTb);
            new UISpan(orderTb).setText(processItems.get(ds.getString("Process_")));
            // Each order is downloaded to show its lines, one remote call per order.
            ServiceSign svr2 = TradeServices.TAppTranDE.download.callRemote(config,
                    DataRow.of("TBNo_", ds.getString("TBNo_")));
            // A failure shows a message but the loop continues.
            if (svr2.isFail() && jspPage != null) {
                jspPage.setMessage(svr2.message());
            }
            DataSet dataOut = svr2.dataOut();
            // Highest GoodUP_ first.
            dataOut.setSort("GoodUP_ DESC");
            // 最多显示两条商品
            UIGroupBox boxShop = new UIGroupBox(orderItem);
            boxShop.setCssClass("order_shop");
            int count = 0;
            boolean isResult = false;
            for (DataRow record2 : dataOut) {
                if (!isResult) {
                    // 商品图片
                    record2.setValue("ImgUrl_", imageConfig.BLOCK301_LEFT());
                    // 图片UR,先用商品图片，若无则用OSS图片
                    String partCode = record2.getString("PartCode_");
                    if (record2.hasValue("Marque_")) {
                        partCode = record2.getString("Marque_");
                    }
                    getImgUrl(myOss, supCorpNo, record2, partCode);
                    // 商品详情
                    Block_Img_div imgDiv = new Block_Img_div(boxShop);
                    imgDiv.getImage().setSrc(record2.getString("ImgUrl_"));
                    imgDiv.addBlock(String.format("%s,%s", htmlText(record2.getString("Desc_")),
                            htmlText(record2.getString("Spec_"))));
                    imgDiv.addBlock(String.format("<span class='price'>%s%s&nbsp;　%s<span id='goodUP'>%s</span></span>",
                            Lang.as("售价："), record2.getDouble("ListUP_", -2), Lang.as("进价："),
                            record2.getDouble("OriUP_", -2)));
                    imgDiv.addBlock(
                            String.format(Lang.as("数量：%s"), Utils.formatFloat("#.####", record2.getDouble("Num_"))));
                }
                if (count > 0) {
                    isResult = true;
                    break;
                }
                count++;
            }
            
            if (count > 0) {
                recNo++;
                // Orders with lines become visible.
                orderItem.setCssClass("order_item");
                // 订单总计
                UIGroupBox boxItemInfo = new UIGroupBox(orderItem);
                boxItemInfo.setCssClass("order_amount");
                new UISpan(boxItemInfo).setText(Lang.as("共%s种商品"), dataOut.size());
                // The total is formatted with #.##.
                new UISpan(boxItemInfo).setText(Lang.as("总金额: %s"), Utils.formatFloat("#.##", ds.getDouble("TOriAmount_")));
                // 订单详单
                UIGroupBox box2_2 = new UIGroupBox(orderItem);
                box2_2.setCssClass("order_time");
                new UISpan(box2_2).setText(Lang.as("下单日期：%s"), ds.getFastDate("TBDate_").getDate());
                new UIUrl(box2_2).setText(Lang.as("查看订单"))
                        .setHref(String.format("TFrmProSearch.orderDetail?tbNo=%s", ds.getString("TBNo_")));
            }
            // Numbered with recNo; a hidden order reuses the previous number.
            orderNb.setText("%s、%s", recNo, text);
        }
        return jspPage;
    }

    /**
     * Same five replacements as escapeHtml; null gives an empty string.
     */
    private static String htmlText(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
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

    private static String jsText(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c < 0x20 || "\"'\\<>&".indexOf(c) >= 0) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Phone order detail: address, progress and status, lines with images and totals, logistics
     * from Mongo, and footer buttons that call updateStatus. A draft is loaded into the cart.
     */
    public IPage orderDetail() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("订单详情"));
        this.setName(Lang.as("订单详情"));
        jspPage.addCssFile("css/TFrmProSearch_order.css");
        //接收参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProSearch.orderDetail")) {
            // tbNo comes through getValue with this buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
            //读取当前商城的默认供应商
            String supCode = MallConfig.getSupCode(this);
            if (supCode == null || "".equals(supCode)) {
                supCode = ts.getAndSetDefaultBook();
            }
            String supCorpNo = getSupCorpNo(supCode);
            // updateStatus reads supCorpNo and tbNo back from this buffer.
            buff.setValue("supCorpNo", supCorpNo);
            //下载订单数据
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(
                    config,
                    DataRow.of("TBNo_", tbNo));
            if (svr1.isFail(msg1 -> jspPage.setMessage(msg1))) {
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();
            //对订单数据进行排序
            ds1.setSort("It_");
            ServiceSign svr2 = TradeServices.TAppTranDE.getBookInfo.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            // Delivery address from the local book info.
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            DataRow record2 = svr2.dataOut().head();
            int status = ds1.head().getInt("Status_");
            //地址信息区
            {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("order_detail");
                new Block112(box).setLeftText(Lang.as("收件人员：")).setRightText(record2.getString("Contact_"));
                new Block112(box).setLeftText(Lang.as("联系电话：")).setRightText(record2.getString("Mobile_"));
                new Block112(box).setLeftText(Lang.as("收货地址：")).setRightText(record2.getString("Address_"));
            }
            //订单状态区
            {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("order_status");
                // Labels from processItems and statusItems.
                new Block112(box)
                        .setLeftText(String.format(Lang.as("出货进度：%s"), processItems.get(ds1.head().getString("Process_"))))
                        .setRightText(String.format(Lang.as("订单状态：%s"), statusItems.get(ds1.head().getString("Status_"))));
            }
            //商品明细区
            {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("order_item order_detail_box");
                new UILabel(box).setText(Lang.as("商品明细"));
                //获取桶对象
                MyOss myOss = new MyOss(this);
                while (ds1.fetch()) {
                    // Default image first; getImgUrl replaces it when a main image exists.
                    ds1.setValue("ImgUrl_", imageConfig.BLOCK301_LEFT());
                    String partCode;
                    if(!"".equals(ds1.getString("Marque_")))
                    {
                    	partCode = ds1.getString("Marque_");
                    } else {
                    	partCode = ds1.getString("PartCode_");
                    }
                    //根据品名获取id, 从桶中获取url;
                    getImgUrl(myOss, supCorpNo, ds1.current(), partCode);
                }
                // Total quantity over all lines.
                SumRecord sum = new SumRecord(ds1);
                sum.addField("Num_");
                sum.run();
                UIGroupBox boxShop = new UIGroupBox(box);
                for (DataRow record : ds1) {
                    boxShop.setCssClass("order_shop");
                    String promotion = "";
                    if (!"".equals(record.getString("SPNo_"))) {
                        promotion = String.format("<span role='sales'>%s</span>", Lang.as("促销"));
                    }
                    String gift = "";
                    // Gift lines get a 赠 tag and amount 0.
                    if (record.getDouble("SpareNum_") > 0) {
                        gift = String.format("<span role='spare'>%s</span>", Lang.as("赠"));
                    }
                    Block_Img_div imgDiv = new Block_Img_div(boxShop);
                    imgDiv.getImage().setSrc(record.getString(("ImgUrl_")), 200);
                    //名称
                    imgDiv.addBlock(String.format("%s %s %s,%s", promotion, gift,
                            record.getString("Desc_"), record.getString("Spec_")));
                    //单价
                    imgDiv.addBlock(String.format("%s%s <i>&nbsp;&nbsp;&nbsp;%s%s</i>",
                            Lang.as("售价："), record.getDouble("ListUP_", -2),
                            Lang.as("进价："), record.getDouble("OriUP_", -2)));
                    //数量
                    imgDiv.addBlock(String.format("%s%s<i>&nbsp;&nbsp;&nbsp;%s%s</i>",
                            Lang.as("数量："),
                            Utils.formatFloat("#.####", record.getDouble("Num_")),
                            Lang.as("金额："),
                            Utils.formatFloat("#.##",
                                    record.getDouble("SpareNum_") > 0 ? 0
                                            : record.getDouble("OriUP_") * record.getDouble("Num_"))));
                    //备注
                    imgDiv.addBlock(String.format(Lang.as("备注：%s"), record.getString("Remark_")));
                }
                UISheetLine line = new UISheetLine(boxShop);
                line.setCaption(String.format(Lang.as("共 %s 件商品"), ds1.size()));
                UISheetLine line1 = new UISheetLine(boxShop);
                // Quantity total and the head's TOriAmount_.
                line1.setCaption(String.format("%s %s<i>&nbsp;&nbsp;&nbsp;%s￥ %s</i>",
                        Lang.as("数量："),
                        sum.getDouble("Num_"),
                        Lang.as("共计："),
                        ds1.head().getString("TOriAmount_")));
            }
            //备注区
            {
                UIGroupBox box = new UIGroupBox(jspPage.getContent());
                box.setCssClass("order_status");
                new Block112(box).setLeftText(Lang.as("订单编号：")).setRightText(ds1.head().getString("TBNo_"));
                new Block112(box).setLeftText(Lang.as("下单时间：")).setRightText(ds1.head().getFastDate("TBDate_").getDate());
                new Block112(box).setLeftText(String.format(Lang.as("备注信息：%s"), ds1.head().getString("Remark_"))).setRightText("");
            }
            MongoQuery mongoLogistics = new MongoQuery(this);
            mongoLogistics.add("select * from %s", MongoTable.getTranDEH());
            // Logistics are stored per supplier account and order number.
            mongoLogistics.add("where corpNo_='%s' and tbNo_='%s' ", supCorpNo, tbNo);
            mongoLogistics.open();
            if (!mongoLogistics.eof()) {
                //物流区
                {
                    UIGroupBox box = new UIGroupBox(jspPage.getContent());
                    box.setCssClass("order_status");
                    Block306 block306 = new Block306(box);
                    block306.getTitle().setText(Lang.as("物流公司：%s"), "".equals(mongoLogistics.getString("logistics_")) ? Lang.as("（空）") : mongoLogistics.getString("logistics_"));
                    block306.addItem(Lang.as("物流单号：%s"), "".equals(mongoLogistics.getString(("fastMail_"))) ? Lang.as("（空）") : mongoLogistics.getString(("fastMail_")));
                }
            }
            UIFooter footer = jspPage.getFooter();
            footer.setCssClass("orderDetail_footer");
            ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
            // Draft: cancel (-1) and submit (1) buttons; the draft also becomes the cart.
            if (status == 0) {
                footer.addButton(Lang.as("取消订单"), String.format("TFrmProSearch.updateStatus?status=-1&supCorpNo=%s", supCorpNo));
                footer.addButton(Lang.as("提交订单"), String.format("TFrmProSearch.updateStatus?status=1&supCorpNo=%s", supCorpNo));
                //将当前订单写入购物车
                shop.write(TBType.DE, tbNo, ds1.size());
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "TFrmTranDE.modify")) {
                    buff1.setValue("tbNo", tbNo);
                }
            } else {
                //清空购物车
                shop.clear();
                //订单已提但尚未开始出货，可以撤销
                if (status == 1 && ds1.head().getInt("Process_") < 1) {
                    // Revoke is offered only for submitted orders not yet shipping.
                    footer.addButton(Lang.as("撤销"), String.format("TFrmProSearch.updateStatus?status=0&supCorpNo=%s", supCorpNo));
                }
            }
            // One-time msg from updateStatus.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Changes an order's status at the supplier and returns to orderDetail with a msg in its
     * buffer. 0 revokes, 1 submits, and other values void the order.
     */
    public IPage updateStatus() {
        String status = getRequest().getParameter("status");
        int updateStatus = Integer.valueOf(status);
        String name;
        if (updateStatus == 0) {
            name = Lang.as("撤销");
        } else if (updateStatus == 1) {
            name = Lang.as("提交");
        } else {
            name = Lang.as("作废");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProSearch.orderDetail")) {
            // Supplier and order come from the orderDetail buffer.
            String supCorpNo = buff.getString("supCorpNo");
            //该供应商提交前需检查库存
            if (updateStatus == 1 && "141004".equals(supCorpNo)) {
                // Account 141004 checks stock before submitting; a failure stops here with the
                // reason.
                String msg = checkStock(supCorpNo, buff.getString("tbNo"));
                if (!Utils.isEmpty(msg)) {
                    buff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), msg));
                    return new RedirectPage(this, "TFrmProSearch.orderDetail");
                }
            }
            RemoteToken config = new RemoteToken(this, supCorpNo);
            // The service is chosen by getUpdateStatusService.
            ServiceSign svr3 = new ServiceSign(getUpdateStatusService(updateStatus)).callRemote(config,
                    DataRow.of("Status_", updateStatus, "TBNo_", buff.getString("tbNo")));
            // isFail writes the failure msg; success writes the success msg.
            if (!svr3.isFail(msg1 -> buff.setValue("msg",
                    String.format(Lang.as("单据%s失败，原因：%s"), name, msg1)))) {
                buff.setValue("msg", String.format(Lang.as("单据%s成功！"), name));
            }
        }
        return new RedirectPage(this, "TFrmProSearch.orderDetail");
    }

    /**
     * Ensures the cart exists and its draft downloads, then opens the order editor.
     */
    public IPage shopCar() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
        String newSupCode = getRequest().getParameter("code");
        if (newSupCode != null && !"".equals(newSupCode)) {
            ts.saveEasyDefaultBook(newSupCode);
        }
        String supCode = MallConfig.getSupCode(this);
        if (supCode == null || "".equals(supCode)) {
            supCode = ts.getAndSetDefaultBook();
        }
        ShoppingImpl shop = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
        updateShop(jspPage, shop, supCode);
        ShoppingRecord record = shop.read(TBType.DE);
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmTranDE.modify")) {
            buff1.setValue("tbNo", record.getTbNo());
        }
        String supCorpNo = getSupCorpNo(supCode);
        RemoteToken config = new RemoteToken(this, supCorpNo);
        String tbNo = record.getTbNo();
        ServiceSign svr1 = TradeServices.TAppTranDE.download.callRemote(config, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        return new RedirectPage(this, "TFrmTranDE.modify");
    }

    //检查供应商库存，失败时返回原因
    private String checkStock(String supCorpNo, String tbNo) {
        // Returns the failure message, or null when the stock check passes.
        RemoteToken config = new RemoteToken(this, supCorpNo);
        ServiceSign svr2 = TradeServices.TAppTranDE.checkStock.callRemote(config,
                DataRow.of("TBNo_", tbNo));
        if (svr2.isFail()) {
            return svr2.message();
        }
        return null;
    }

    //按目标状态选择对应的服务
    private String getUpdateStatusService(int updateStatus) {
        // 0 and 1 map to updateStatus0 and updateStatus1; anything else, such as -1 from cancel,
        // maps to updateStatus3.
        if (updateStatus == 0) {
            return "TAppTranDE.updateStatus0";
        }
        if (updateStatus == 1) {
            return "TAppTranDE.updateStatus1";
        }
        return "TAppTranDE.updateStatus3";
    }

    //根品名获取供应商url
    public static void getImgUrl(MyOss myOss, String supVineCorp, DataRow item, String partCode) {
        // Sets ImgUrl_ to the first mainImages file; with none it leaves the caller's default.
        DataSet partFile = myOss.getFileLinkList(supVineCorp, partCode);
        while (partFile.fetch()) {
            if ("mainImages".equals(partFile.getString("key2_"))) {
                Optional<String> url = myOss.getUrl(supVineCorp, partFile.getString("file_id_"), null);
                item.setValue("ImgUrl_", url.get());
                break;
            }
        }
    }

    /**
     * Adds URLs of mainImages and otherImages files in listing order; other kinds are ignored.
     */
    public static void getImgUrlList(IHandle handle, String supVineCorp, String partCode, List<String> mainImages, List<String> otherImages) {
        MyOss myOss = new MyOss(handle);
        DataSet ds = myOss.getFileLinkList(supVineCorp, partCode);
        while (ds.fetch()) {
            String fileType = ds.getString("key2_");
            String fileId = ds.getString("file_id_");
            if ("mainImages".equals(fileType)) {
                Optional<String> fileUrl = myOss.getUrl(supVineCorp, fileId, null);
                mainImages.add(fileUrl.get());
            }
            if ("otherImages".equals(fileType)) {
                Optional<String> fileUrl = myOss.getUrl(supVineCorp, fileId, null);
                otherImages.add(fileUrl.get());
            }
        }
    }

    /**
     * Delegates to callDefault.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
    
}
