// Stand-in for the platform's mall product record: one product row as a page builds it.
package site.diteng.common.pdm.entity;

public class EasyDetail_Recoder {
    private String partCode;
    private String desc;
    private String spec;
    private String oriup;
    private String goodUP;
    private String outup2;
    private String listup;
    private String stock;
    private String brand;
    private String class1;
    private String class2;
    private String class3;
    private String unit;
    private String unit1;
    private String boxNum;
    private String ownCode;
    private double ownStock;
    private String imgUrl;
    private boolean newProductImg;
    private boolean heatSale;
    private boolean specialOffer;
    private boolean classic;
    private boolean promotion;
    private boolean lowerShelf;
    private boolean sales;
    private int classify;

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setSpec(String spec) {
        this.spec = spec;
    }

    public void setOriup(String oriup) {
        this.oriup = oriup;
    }

    public void setGoodUP(String goodUP) {
        this.goodUP = goodUP;
    }

    public void setOutup2(String outup2) {
        this.outup2 = outup2;
    }

    public void setListup(String listup) {
        this.listup = listup;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setClass1(String class1) {
        this.class1 = class1;
    }

    public void setClass2(String class2) {
        this.class2 = class2;
    }

    public void setClass3(String class3) {
        this.class3 = class3;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUnit1(String unit1) {
        this.unit1 = unit1;
    }

    public void setBoxNum(String boxNum) {
        this.boxNum = boxNum;
    }

    public void setOwnCode(String ownCode) {
        this.ownCode = ownCode;
    }

    public void setOwnStock(double ownStock) {
        this.ownStock = ownStock;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setNewProductImg(boolean newProductImg) {
        this.newProductImg = newProductImg;
    }

    public void setHeatSale(boolean heatSale) {
        this.heatSale = heatSale;
    }

    public void setSpecialOffer(boolean specialOffer) {
        this.specialOffer = specialOffer;
    }

    public void setClassic(boolean classic) {
        this.classic = classic;
    }

    public void setPromotion(boolean promotion) {
        this.promotion = promotion;
    }

    public void setLowerShelf(boolean lowerShelf) {
        this.lowerShelf = lowerShelf;
    }

    public void setSales(boolean sales) {
        this.sales = sales;
    }

    public void setClassify(int classify) {
        this.classify = classify;
    }
}
