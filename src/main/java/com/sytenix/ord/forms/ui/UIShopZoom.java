/*
 * Renders a product image viewer built from two swipers that receive the same images: a large
 * imageSwiper with zoom, and a containSwiper thumbnail strip between previous and next buttons.
 * Both swipers have auto-init turned off, and the inline script creates the main Swiper itself.
 * The script tracks a current index alongside the main swiper's activeIndex and marks the matching
 * thumbnail with currentImage. It animates the strip when that thumbnail would fall outside the
 * visible window, and a clicked thumbnail moves the main swiper to its slide.
 */
package com.sytenix.ord.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.SpringBean;
import cn.cerc.ui.core.UIComponent;

import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.UISwiper;

public class UIShopZoom extends UIComponent {

    private UISwiper imageSwiper;
    private UISwiper containSwiper;

    public UIShopZoom(UIComponent owner) {
        super(owner);
        // Both swipers are built with a null owner and are written explicitly by output, in the
        // order that output sets.
        this.imageSwiper = new UISwiper(null);
        this.imageSwiper.setCssClass("imageSwiper");
        this.containSwiper = new UISwiper(null);
        this.containSwiper.setCssClass("containSwiper");
        this.imageSwiper.setAutoInit(false);
        this.containSwiper.setAutoInit(false);
    }

    /**
     * Every image goes to both swipers, so thumbnail i lines up with slide i of the main swiper.
     */
    public void addImage(String img) {
        this.imageSwiper.addImage(img);
        this.containSwiper.addImage(img);
    }

    @Override
    public void output(HtmlWriter html) {
        ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
        html.println("<div class='shopZoom'>");
        imageSwiper.output(html);
        html.println("<div class='containBox'>");
        containSwiper.output(html);
        html.println("<div class='contain-button-prve'>");
        html.println("<img src='%s' />", imageConfig.feel_left());
        html.println("</div>");
        html.println("<div class='contain-button-next'>");
        html.println("<img src='%s' />", imageConfig.feel_right());
        html.println("</div>");
        html.println("</div>");
        html.println("</div>");
        html.println("<script>");
        html.println("$(function(){");
        html.println("var current = 0;");
        // Widths are read once when the page is ready. jQuery returns the first slide's width, so
        // the offsets below assume every thumbnail is that wide.
        html.println("var containAllWidth = $('.containSwiper').width();");
        html.println("var containWidth = $('.containSwiper .swiper-slide').width();");
        html.println("$('.containSwiper img').eq(current).addClass('currentImage');");
        html.println("$('.imageSwiper .swiper-slide img').imagezoom();");
        html.println("var swiper1 = new Swiper('.imageSwiper', {");
        html.println("autoplayDisableOnInteraction: false");
        html.println("});");
        html.println("$('.contain-button-prve').click(function () {");
        html.println("swiper1.swipePrev();");
        // After swiping back, current is decremented. If it then disagrees with activeIndex, the
        // handler only copies activeIndex into current and returns, without moving the highlight.
        html.println("if(current > 0) current--;");
        html.println("if(current != swiper1.activeIndex){");
        html.println("current = swiper1.activeIndex;");
        html.println("return};");
        html.println("$('.containSwiper img').removeClass('currentImage');");
        html.println("$('.containSwiper img').eq(current).addClass('currentImage');");
        // When the current thumbnail's left edge lies left of the visible window, the strip is
        // animated to put it at the left edge. For example, current 2 with 80px slides gives left
        // -160.
        html.println("if(current*containWidth < Math.abs($('.containSwiper .swiper-wrapper').position().left)) {");
        html.println("$('.containSwiper .swiper-wrapper').animate({");
        html.println("left: 0-current*containWidth");
        html.println("}, 200)};");
        html.println("});");
        html.println("$('.contain-button-next').click(function () {");
        html.println("swiper1.swipeNext();");
        // The upper bound is fixed when the page is rendered, as image count minus one. With 5
        // images, current stops at 4.
        html.println("if(current < %s) current++;", this.containSwiper.getImageList().size() - 1);
        html.println("if(current != swiper1.activeIndex){");
        html.println("current = swiper1.activeIndex;");
        html.println("return};");
        html.println("$('.containSwiper img').removeClass('currentImage');");
        html.println("$('.containSwiper img').eq(current).addClass('currentImage');");
        // When the current thumbnail's right edge passes the strip width, the strip shifts so the
        // thumbnail ends at the right edge. With a 400px strip, 80px slides and current 5, left
        // becomes 400 - 480 = -80.
        html.println("if((current+1)*containWidth > containAllWidth) {");
        html.println("$('.containSwiper .swiper-wrapper').animate({");
        html.println("left: containAllWidth - (current+1)*containWidth");
        html.println("}, 200)};");
        html.println("});");
        html.println("$('.containSwiper img').click(function() {");
        // The clicked thumbnail's index among its sibling slides becomes current. Both edge checks
        // run, and the main swiper then jumps to the same index.
        html.println("current = $(this).closest('.swiper-slide').index();");
        html.println("$('.containSwiper img').removeClass('currentImage');");
        html.println("$('.containSwiper img').eq(current).addClass('currentImage');");
        html.println("if ((current + 1) * containWidth > containAllWidth) {");
        html.println("$('.containSwiper .swiper-wrapper').animate({");
        html.println("left: containAllWidth - (current + 1) * containWidth");
        html.println("}, 200)};");
        html.println("if(current*containWidth < Math.abs($('.containSwiper .swiper-wrapper').position().left)) {");
        html.println("$('.containSwiper .swiper-wrapper').animate({");
        html.println("left: 0-current*containWidth");
        html.println("}, 200)};");
        html.println("swiper1.swipeTo(current);");
        html.println("})");
        html.println("});");
        html.println("</script>");
    }


}
