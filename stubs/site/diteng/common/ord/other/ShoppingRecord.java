// Stand-in for the platform's shopping record: the open cart (sheet type, sheet number, line count) of a user.
package site.diteng.common.ord.other;

public class ShoppingRecord {
    private final String tb;
    private final String tbNo;
    private final int count;

    public ShoppingRecord(String tb, String tbNo, int count) {
        this.tb = tb;
        this.tbNo = tbNo;
        this.count = count;
    }

    public String getTb() {
        return tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public int getCount() {
        return count;
    }
}
