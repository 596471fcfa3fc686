package com.sytenix.ord.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.phone.Block102;
import cn.cerc.ui.phone.Block301;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.sytenix.cus.services.SupPartInfoAgent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.CorpNotFindException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.scm.other.SupNotFindException;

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

    @Autowired
    private ImageConfig imageConfig;

    @Autowired
    private OurInfoList ourInfoList;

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

    private static Map<String, String> statusItems;

    static {
        // LinkedHashMap keeps insertion order, so "-2" is always the first entry.
        statusItems = new LinkedHashMap<>();
        statusItems.put("-2", Lang.as("有效单据"));
        statusItems.put("0", Lang.as("草稿状态"));
        statusItems.put("1", Lang.as("生效状态"));
        statusItems.put("-1", Lang.as("作废状态"));
    }

    private static Map<String, String> processItems;

    static {
        // LinkedHashMap keeps insertion order, so "-1" is always the first entry.
        processItems = new LinkedHashMap<>();
        processItems.put("-1", Lang.as("所有进度"));
        processItems.put("0", Lang.as("等待接收"));
        processItems.put("1", Lang.as("等待出货"));
        processItems.put("2", Lang.as("部分出货"));
        processItems.put("3", Lang.as("全部出货"));
    }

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
        var jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("切换供应商"));

        UIGroupBox ui = new UIGroupBox(jspPage.getContent());
        ui.setCssClass("selectSup");

        // 当前供应商打钩图标的位置
        jspPage.addScriptCode(html -> {
            // This targets the check-mark image tagged with role "nowSupCorpNo" in the loop below.
            // Changing that role breaks the positioning.
            html.println("$('.block301 img[role=\"nowSupCorpNo\"]').css({'position':'absolute','right':'0.7em',");
            html.println("'width':'2em','height':'auto','top':'1.5em'});");
        });

        String sourcePage = jspPage.getRequest().getParameter("sourcePage");
        TFrmSupFirst ts = Application.getBean(this, TFrmSupFirst.class);
        String supCode = MallConfig.getSupCode(this);
        try {
            if (supCode == null || "".equals(supCode))
                supCode = ts.getAndSetDefaultBook();   //未设置时取默认的主供应商
            // Compared with each row's VineCorp_ to decide which block gets the check mark.
            String nowSupCorpNo = getSupCorpNo(supCode);

            // 读取已授权的供应商
            DataSet dataSet = this.getSupInfo();
            // Rewinds before fetching so the loop always starts at the first record.
            dataSet.first();
            while (dataSet.fetch()) {
                String supCorpNo = dataSet.getString("VineCorp_");
                // Rows without a linked corp number get no block.
                if (Utils.isEmpty(supCorpNo))
                    continue;

                Block301 block = new Block301(ui);
                block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());
                String link = String.format("javaseript:location.href=\"TFrmProSearch.showOurInfo?corpNo=%s\"",
                        supCorpNo);
                block.getLeftIcon().setOnclick(link);

                String iconImage = dataSet.getString("iconImage_");
                // An icon set on the row replaces the default set above; an empty value keeps the
                // default.
                if (!"".equals(iconImage))
                    block.getLeftIcon().setSrc(iconImage);

                String readme = dataSet.getString("readme_");

                //当前供应商打钩
                if (nowSupCorpNo.equals(supCorpNo)) {
                    block.getRightIcon().setSrc(imageConfig.DuiGou());
                    block.getRightIcon().setRole("nowSupCorpNo");
                }

                UISpan img = new UISpan();
                // A supplier missing from the corp cache throws CorpNotFindException. The catch
                // below turns it into a message page, so one bad row replaces the whole list.
                OurInfoEntity ourinfo = ourInfoList.get(supCorpNo).orElseThrow(() -> new CorpNotFindException(supCorpNo));
                if (ourinfo.getAuthentication_()) {
                    img.setRole("green");
                    img.setText(Lang.as("已认证"));
                } else {
                    img.setRole("red");
                    img.setText(Lang.as("未认证"));
                }
                block.setTitle("%s %s", img.toString(), dataSet.getString("ShortName_"));
                block.add(Lang.as("主营商品"), "".equals(readme) ? Lang.as("(未设置)") : readme);

                UrlRecord url = block.getOperator();
                url.setSite("TFrmProSearch.selectSup");
                url.putParam("supCorpNo", dataSet.getString("VineCorp_"));
                // The source page is forwarded only when the request carried one.
                if (Utils.isNotEmpty(sourcePage))
                    url.putParam("sourcePage", sourcePage);
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("欢迎使用系统"));

            UISheetHelp section2 = new UISheetHelp(toolbar);
            section2.setCaption(Lang.as("用户信息"));
            String shortName = ourInfoList.getShortName(getCorpNo());
            section2.addLine(Lang.as("帐套：%s"), shortName);
            section2.addLine(Lang.as("帐号：%s"), getUserCode());
            section2.addLine(Lang.as("姓名：%s"), getSession().getUserName());
        } catch (DataValidateException | CorpNotFindException | SupNotFindException e) {
            return jspPage.setMessage(e.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return jspPage.setMessage(e.getMessage());
        }

        // 读取消息缓存区中的信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmProSearch"})) {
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
        var jspPage = new UICustomPage(this);

        jspPage.addCssFile("css/GetSupPartList_phone-1.css");
        jspPage.addScriptFile("js/jui.vine/Vine008-7.js");

        jspPage.addScriptCode(html -> {
            html.println("hidePhoneBar();");//移动端供需商列表页隐藏底部工具栏
        });

        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("选择供应商"));
        this.setName(Lang.as("选择供应商"));//设置标题名字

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
        // An empty supplier list adds a notice block, but the page still renders; the loop below
        // then produces no rows.
        if (dataLink.eof()) {
            Block901 block = new Block901(jspPage.getContent());
            block.addLine(Lang.as("未有任何供应商与您建立互联关系，请您与您的供应商业务员联络，以取得授权。"));
        }
        // Rewinds before fetching so the loop always starts at the first record.
        dataLink.first();
        while (dataLink.fetch()) {
            String supCorpNo = dataLink.getString("VineCorp_");
            // Rows without a linked corp number get no block.
            if (Utils.isEmpty(supCorpNo))
                continue;

            Block301 block = new Block301(jspPage.getContent());
            block.getLeftIcon().setSrc(imageConfig.BLOCK301_LEFT());
            // The corp number fills the first two placeholders and the supplier fills the third.
            // Example: corp 100 and supplier 200 give
            // clearAllHistoryTo("mallIndex_100,Classification100",
            // "TFrmProSearch.showOurInfo?corpNo=200").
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
            int category = dataLink.getInt("attestCategory_");

            UISpan auth = null;
            // A supplier missing from the corp cache throws CorpNotFindException. Nothing here
            // catches it, so it leaves execute_phone and no partial list is shown.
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
            UIImage img = getCatImage(category);
            block.addIcon(img);

            // Unverified suppliers get no badge here, only the short name. The desktop page labels
            // them in red instead.
            block.setTitle("%s%s", auth != null ? auth.toString() : "", dataLink.getString("ShortName_"));
            block.add(Lang.as("主营商品"), "".equals(readme) ? "(未设置)" : readme);
            UrlRecord url = block.getOperator();
            url.setSite("javascript:clearAllHistoryTo(\"mallIndex_%s,Classification%s\", \"TFrmProSearch.selectSup?supCorpNo=%s\")", getCorpNo(), getCorpNo(), dataLink.getString("VineCorp_"));
        }

        // 读取消息缓存区中的信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, new String[]{getUserCode(), "TFrmProSearch"})) {
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        //更换了供应商重新保存
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        // Saves the supplier in use, which may be the default just obtained when none was
        // configured.
        this.updateShop(jspPage, shop, supCode);

        return jspPage;
    }

    /**
     * Maps attestation categories 1 to 4 to their own icons. Any other value, including 0, gets
     * the grass icon.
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
    
}
