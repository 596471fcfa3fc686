// Stand-in for the platform's Mongo collection names: the collections the pages and services read and write.
package site.diteng.common.admin.config;

public class MongoTable {

    public static String getPartInfo() {
        return "partinfo";
    }

    public static String getCusInfo() {
        return "cusinfo";
    }

    public static String getTranDEH() {
        return "trandeh";
    }

    public static String getBookInfo() {
        return "bookinfo";
    }
}
