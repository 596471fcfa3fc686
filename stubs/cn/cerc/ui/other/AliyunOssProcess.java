// Stand-in for the framework's OSS image process: appends the resize and quality parameters to an image URL.
package cn.cerc.ui.other;

public class AliyunOssProcess {
    private int width;
    private int quality;

    public AliyunOssProcess setWidth(int width) {
        this.width = width;
        return this;
    }

    public AliyunOssProcess setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public String apply(String url) {
        StringBuilder process = new StringBuilder("image");
        if (width > 0)
            process.append("/resize,w_").append(width);
        if (quality > 0)
            process.append("/quality,q_").append(quality);
        return url + (url.contains("?") ? "&" : "?") + "x-oss-process=" + process;
    }
}
