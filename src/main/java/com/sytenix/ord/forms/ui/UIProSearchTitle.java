/*
 * Renders the mall search header: a logo, a POST form with hidden inputs, the search box with its
 * current value, and a row of hot-search words. Callers configure it through the setters, addHot
 * and addHiddenInput before output runs. Hidden values, the search value and hot-word labels pass
 * through encodeAttr. The logo falls back to ImageConfig's NEW_LOGO when no image was set.
 */
package com.sytenix.ord.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import site.diteng.common.my.forms.ui.config.ImageConfig;

public class UIProSearchTitle extends UIComponent {
    private String imageSrc;
    private String action;
    /**
     * Defaults to searchBox, the same parameter name that the hot-search URLs fill.
     */
    private String searchName = "searchBox";
    private String searchValue = "";
    private String formId;
    private List<String> hotList;
    /**
     * LinkedHashMap keeps hidden inputs in insertion order. Adding a name twice keeps its first
     * position but the last value.
     */
    private Map<String, String> hideInputList;

    public void setAction(String action) {
        this.action = action;
    }

    public void setImg(String imgSrc) {
        this.imageSrc = imgSrc;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void addHot(String hot) {
        this.hotList.add(hot);
    }

    public void addHiddenInput(String name, String value) {
        this.hideInputList.put(name, value);
    }

    public UIProSearchTitle(UIComponent owner) {
        super(owner);
        this.hotList = new ArrayList<>();
        this.hideInputList = new LinkedHashMap<>();
    }

    /**
     * Builds parameters that clear brand, class2 and searchBox, put the given word in class1, and
     * set submit to search.
     */
    private String getUrlRecord(String class1) {
        UrlRecord url = new UrlRecord();
        url.putParam("brand", "");
        url.putParam("class1", class1);
        url.putParam("class2", "");
        url.putParam("searchBox", "");
        url.putParam("submit", "search");
        return url.getUrl();
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class='searchBox'>");
        html.println("<div class='searchTitle'>");
        html.println("<img src='%s'>", getImageSrc());
        html.println("<form method='post' action='%s' %s>", action,
                Utils.isEmpty(formId) ? "" : String.format("id='%s'", formId));
        for (String hideKey : hideInputList.keySet()) {
            // Each hidden input uses its key as both its name and its id.
            html.println("<input type='hidden' name='%s' value='%s' id='%s'>", hideKey,
                    encodeAttr(hideInputList.get(hideKey)), hideKey);
        }
        html.println("<div class='block104'>");
        html.println(
                "<input name='%s' placeholder='请输入品名或规格进行搜索' autocomplete='off' value='%s' autofocus />",
                searchName, encodeAttr(getSearchValue()));
        html.println("<button name='submit' value='search'>搜索</button>");
        html.println("</div>");
        html.println("<div class='hot_search'>");
        html.println("<label>热门搜索：</label>");
        // Each hot word becomes a span that navigates to TFrmProSearch.commoditySearch with that
        // word as class1. With no hot words, only the label is shown.
        for (String hot : hotList) {
            html.println("<span onclick='javascript:location.href=\"TFrmProSearch.commoditySearch%s\"'>%s</span>",
                    getUrlRecord(hot), encodeAttr(hot));
        }
        html.println("</div>");
        html.println("</form>");
        html.println("</div>");
        html.println("</div>");
    }

    public String getSearchValue() {
        return searchValue;
    }

    /**
     * Escapes & first so the entities added afterwards are not escaped again. For example, a"<b
     * becomes a&quot;&lt;b. null stays null.
     */
    private static String encodeAttr(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    public UIProSearchTitle setSearchValue(String searchValue) {
        this.searchValue = searchValue;
        return this;
    }

    public String getImageSrc() {
        // The logo is looked up on first use and then kept. A setImg call made before that first
        // use takes precedence.
        if (imageSrc == null) {
            ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
            imageSrc = imageConfig.NEW_LOGO();
        }
        return imageSrc;
    }
}
