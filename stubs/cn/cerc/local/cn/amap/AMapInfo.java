// Stand-in for the framework's map marker: one place (code, position, address, contact) a map page shows.
package cn.cerc.local.cn.amap;

import java.util.Objects;

public class AMapInfo {
    private String code;
    private String longitude;
    private String latitude;
    private String address;
    private String contact;
    private String mobile;
    private String name;

    public void setCode(String code) {
        this.code = code;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AMapInfo item && Objects.equals(code, item.code) && Objects.equals(longitude, item.longitude)
                && Objects.equals(latitude, item.latitude) && Objects.equals(address, item.address)
                && Objects.equals(contact, item.contact) && Objects.equals(mobile, item.mobile) && Objects.equals(name, item.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, longitude, latitude, address, contact, mobile, name);
    }
}
