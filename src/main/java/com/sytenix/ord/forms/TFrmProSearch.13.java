package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.MutiGrid;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.phone.Block115;
import cn.cerc.ui.phone.Block401;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UIOption;
import com.sytenix.ord.forms.ui.UIProSearchTitle;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.other.AdminTools;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UINoData;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.Block_Img_div;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.OaServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {
    private static final Logger log = LoggerFactory.getLogger(TFrmProSearch.class);

    @Autowired
    private ImageConfig imageConfig;

    // 切换供应商手机
    private void showNewProduct_collect_phone(UICustomPage jspPage, String supCode, DataSet dataOut,
                                              UIComponent component)
            throws DataValidateException, SupNotFindException {
        MutiGrid<DataRow> items = new MutiGrid<DataRow>(dataOut);
        // 读取当前页资料
        int count = items.map(getRequest(), DataRow.class,
                (target, row) -> ((DataRow) target).copyValues(row), true);
        if (count == 0) {
            jspPage.setMessage(Lang.as("暂无该种类商品，请重新选择条件进行搜索！"));
        }
        // 每页条数
        jspPage.addScriptFunction(html -> {
            html.println("var pageSize=%d;", items.getPages().getPageSize());
        });

        // 切换供应商图片div大小
        jspPage.addScriptCode(html -> {
            html.print("window.onload=function(){");
            html.print("var width = $('.salesStatusList .block401 img[role=\"product\"]').width();");
            html.print("$('.salesStatusList .block401 img[role=\"product\"]').css({'height':width,'max-height':width});");
            html.print("$('.salesStatusList .block401 .up_con,.salesStatusList .block401').css({'height':width + 100});");
            html.print("};");
        });
        // 商品品牌图片
        String supCorpNo = getSupCorpNo(supCode);
        String bookImg = AdminTools.getBookImage(this, supCorpNo, imageConfig.BLOCK301_LEFT());
        if ("".equals(bookImg))
            bookImg = imageConfig.BLOCK301_LEFT();
        MyOss myOss = new MyOss(this);

        var box = new UIGroupBox(component);
        box.setId("Board1");
        box.setCssClass("supPartList");

        for (DataRow item : items.getList()) {
            String partCode = item.getString("PartCode_");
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
            bk102.getProduct().setOnclick("saveHistory(\"" + url.getUrl() + "\")");
            bk102.setTitle("%s %s%s%s,%s", img != null ? img.toString() : "",
                    lowerShelf != null ? lowerShelf.toString() : "", classify != null ? classify.toString() : "",
                    item.getString("Desc_"), item.getString("Spec_")); // title

            if (item.getInt("sales_") > 0)
                bk102.addImage("jui/phone/block401_003.png");
            if ("".equals(getLinkCard(supCode))) {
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
                    if (!Utils.isEmpty(dataOut.getString("LinkUrl_"))) {
                        div.setDivOnClick(
                                String.format("window.open(\"%s\", \"_blank\")", dataOut.getString("LinkUrl_")));
                    } else {
                        div.setDivOnClick(String.format("javascript:location.href='%s'", url2.getUrl()));
                    }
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
            url.putParam("title", dataOut.getString("Title_"));
            if (!Utils.isEmpty(dataOut.getString("LinkUrl_"))) {
                block115.getTitle()
                        .setOnclick(String.format("openWindow(\"%s\")", dataOut.getString("LinkUrl_")));
            } else {
                block115.getTitle().setOnclick(String.format("javascript:location.href=\"%s\"", url.getUrl()));
            }
        }
        return jspPage;
    }

    // 新闻详情
    public IPage newsDetails() throws Exception {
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
}
