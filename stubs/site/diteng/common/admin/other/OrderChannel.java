// Stand-in for the platform's order channels: the shop platforms an order or shop comes from.
package site.diteng.common.admin.other;

public enum OrderChannel {
    DITENG, TB, TM, JD, PIN_DUO_DUO, JST_OPEN, DIAOYOU
}
