// Stand-in for the platform's image settings: the URLs of the icons and pictures the pages show (common files).
package site.diteng.common.my.forms.ui.config;

import org.springframework.stereotype.Component;

import site.diteng.common.my.services.DitengOss;

@Component
public class ImageConfig {
    private final DitengOss oss = new DitengOss();

    private String image(String name) {
        return oss.getCommonFile("images/" + name + ".png");
    }

    public String BLOCK301_LEFT() { return image("BLOCK301_LEFT"); }
    public String CAD() { return image("CAD"); }
    public String CouponUse() { return image("CouponUse"); }
    public String Device_Kanban() { return image("Device_Kanban"); }
    public String Device_Kanban_Hover() { return image("Device_Kanban_Hover"); }
    public String Device_Pc() { return image("Device_Pc"); }
    public String Device_Pc_Hover() { return image("Device_Pc_Hover"); }
    public String DuiGou() { return image("DuiGou"); }
    public String EASY_PIC_5_PC() { return image("EASY_PIC_5_PC"); }
    public String EXCEL() { return image("EXCEL"); }
    public String FLOWER() { return image("FLOWER"); }
    public String GRASS() { return image("GRASS"); }
    public String Icon_TemplateConfig() { return image("Icon_TemplateConfig"); }
    public String MOON() { return image("MOON"); }
    public String NEW_LOGO() { return image("NEW_LOGO"); }
    public String NoCoupon() { return image("NoCoupon"); }
    public String PDF() { return image("PDF"); }
    public String STAR() { return image("STAR"); }
    public String SUN() { return image("SUN"); }
    public String Shopping_Delete() { return image("Shopping_Delete"); }
    public String WORD() { return image("WORD"); }
    public String feel_left() { return image("feel_left"); }
    public String feel_right() { return image("feel_right"); }
    public String icon_ShopCarWhite() { return image("icon_ShopCarWhite"); }
    public String icon_classType() { return image("icon_classType"); }
    public String icon_search() { return image("icon_search"); }
    public String icon_shopIndex() { return image("icon_shopIndex"); }
    public String icon_switch_gray() { return image("icon_switch_gray"); }
    public String newDefaultCorpNoLogo() { return image("newDefaultCorpNoLogo"); }
    public String rotate_left() { return image("rotate_left"); }
    public String rotate_right() { return image("rotate_right"); }
    public String shoppingCart() { return image("shoppingCart"); }
    public String shopping_Empty() { return image("shopping_Empty"); }
    public String shopping_Model() { return image("shopping_Model"); }
    public String shopping_MoreRight() { return image("shopping_MoreRight"); }
    public String shopping_MyCollect() { return image("shopping_MyCollect"); }
    public String shopping_NewsTip() { return image("shopping_NewsTip"); }
    public String shopping_Telephone() { return image("shopping_Telephone"); }
    public String shopping_classic() { return image("shopping_classic"); }
    public String shopping_collect() { return image("shopping_collect"); }
    public String shopping_collected() { return image("shopping_collected"); }
    public String shopping_hotSale() { return image("shopping_hotSale"); }
    public String shopping_product() { return image("shopping_product"); }
    public String shopping_promotion() { return image("shopping_promotion"); }
    public String shopping_specialOffer() { return image("shopping_specialOffer"); }
}
