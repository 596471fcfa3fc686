package com.sytenix.ord.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.phone.Block112;
import cn.cerc.ui.phone.Block306;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.other.Block_Img_div;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShoppingRecord;
import site.diteng.common.sign.TradeServices;

@Webform(module = "Pdm", name = "切换供应商", group = MenuGroupEnum.管理报表)
@Permission("users")
@Component
@Scope("prototype")
public class TFrmProSearch extends CustomForm implements BuildRecord {
    private static Map<String, String> statusItems = new LinkedHashMap<>();
    private static Map<String, String> processItems;
    @Autowired
	private ImageConfig imageConfig;

    public IPage orderDetail() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("订单详情"));
        this.setName(Lang.as("订单详情"));
        jspPage.addCssFile("css/TFrmProSearch_order.css");
        //接收参数
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmProSearch.orderDetail")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            TFrmSupFirst ts = (TFrmSupFirst) Application.getBean(this, TFrmSupFirst.class);
            //读取当前商城的默认供应商
            String supCode = MallConfig.getSupCode(this);
            if (supCode == null || "".equals(supCode)) {
                supCode = ts.getAndSetDefaultBook();
            }
            String supCorpNo = getSupCorpNo(supCode);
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
            if (status == 0) {
                footer.addButton(Lang.as("取消订单"), String.format("TFrmProSearch.updateStatus?status=-1&supCorpNo=%s", supCorpNo));
                footer.addButton(Lang.as("提交订单"), String.format("TFrmProSearch.updateStatus?status=1&supCorpNo=%s", supCorpNo));
                //将当前订单写入购物车
                shop.write(TBType.DE, tbNo, ds1.size());
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm,
                        getUserCode(), "TFrmNewTranDE.modify")) {
                    buff1.setValue("tbNo", tbNo);
                }
            } else {
                //清空购物车
                shop.clear();
                //订单已提但尚未开始出货，可以撤销
                if (status == 1 && ds1.head().getInt("Process_") < 1) {
                    footer.addButton(Lang.as("撤销"), String.format("TFrmProSearch.updateStatus?status=0&supCorpNo=%s", supCorpNo));
                }
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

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
            String supCorpNo = buff.getString("supCorpNo");
            //该供应商提交前需检查库存
            if (updateStatus == 1 && "141004".equals(supCorpNo)) {
                String msg = checkStock(supCorpNo, buff.getString("tbNo"));
                if (!Utils.isEmpty(msg)) {
                    buff.setValue("msg", String.format(Lang.as("单据生效失败，原因：%s"), msg));
                    return new RedirectPage(this, "TFrmProSearch.orderDetail");
                }
            }
            RemoteToken config = new RemoteToken(this, supCorpNo);
            ServiceSign svr3 = new ServiceSign(getUpdateStatusService(updateStatus)).callRemote(config,
                    DataRow.of("Status_", updateStatus, "TBNo_", buff.getString("tbNo")));
            if (!svr3.isFail(msg1 -> buff.setValue("msg",
                    String.format(Lang.as("单据%s失败，原因：%s"), name, msg1)))) {
                buff.setValue("msg", String.format(Lang.as("单据%s成功！"), name));
            }
        }
        return new RedirectPage(this, "TFrmProSearch.orderDetail");
    }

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
        DataSet partFile = myOss.getFileLinkList(supVineCorp, partCode);
        while (partFile.fetch()) {
            if ("mainImages".equals(partFile.getString("key2_"))) {
                Optional<String> url = myOss.getUrl(supVineCorp, partFile.getString("file_id_"), null);
                item.setValue("ImgUrl_", url.get());
                break;
            }
        }
    }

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

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
