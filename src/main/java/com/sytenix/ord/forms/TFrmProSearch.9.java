package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.phone.Block115;
import cn.cerc.ui.phone.Block116;
import cn.cerc.ui.phone.Block117;
import cn.cerc.ui.phone.Block601;
import cn.cerc.ui.phone.Block602;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UICheckBox;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.CrmServices;
import site.diteng.common.sign.PdmServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {

    @Autowired
    private ImageConfig imageConfig;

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
            UICheckBox box = new UICheckBox(jspPage.getContent());
            box.setChecked(true);
            box.setName("chkPartCode");
            box.setRole("chkPartCode");
            box.setValue(partCode);
        }
        // 更新购物车
        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        updateShop(jspPage, shop, sp_no);
        ShoppingRecord record = shop.read(TBType.DE);
        UIGroupBox uiFooter = new UIGroupBox(jspPage.getContent());
        uiFooter.setCssClass("footer-box");
        var block117 = new Block117(uiFooter);
        String shopNums;
        // 如果购物车中的商品为0，则不显示数量
        if (record.getCount() == 0) {
            shopNums = "<i role='shopNums'></i>";
        } else {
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
            if (svrCollect.isFail()) {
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
            block117.addUrl(Lang.as("加入购物车"), String.format("postPartSubList_phone(\"%s\")", TBType.DE.name()));
        } else {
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
                    if (option.recNo() > 5) {
                        new UIText(form).setText("<div class='children-list option-more'>");
                        var name = option.getString("Name_");
                        new UIText(form).setText(String.format("<label for='property_%s'>%s：</label><div>", name, name));
                        for (var item : option.getString("Option_").split(",")) {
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
                    new UIText(form).setText("</div></div>");
                }

                LocalService svr2 = new LocalService(this, CrmServices.TAppSupPartInfo.getSupPartList.id());
                DataRow head2 = svr2.dataIn().head();
                head2.setValue("SupCode_", sp_no);
                head2.setValue("Marque_", ds2.getString("PartCode_"));
                head2.setValue("Classify_", 2);
                if (!svr2.exec()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                getGrid(jspPage.getContent(), svr2.dataOut(), sp_no);
                jspPage.addScriptCode(js -> {
                    js.println("initMarque('%s');", form.getId());
                    js.println("select('.children', false);");
                });
            }

        // 获取上游促销包
        RemoteToken config = new RemoteToken(this, corpNo);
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
                    json = json.replaceAll("\"", "'");
                    bk116_1.getButton().setOnclick(String.format("shop_addTBNo(%s)", json));
                    var bk106 = new Block106(jspPage.getContent());
                    UISpan content = bk106.getContent();
                    content.setText(String.format(Lang.as("当前商品折扣: %s"), dsDetail.getString("Discount_")));
                    String subject = dsDetail.head().getString("Subject_");
                    String remark = dsDetail.head().getString("Remark_");
                    content = new Block106(jspPage.getContent()).getContent();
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

}
