// Stand-in for the platform's link card entity: the card types of SCMNetAccredit.Type_ (stored as ordinal).
package site.diteng.common.link.entity;

public class LinkCardEntity {

    public enum LinkCardType {
        蓝卡, 绿卡, 红卡, 黑卡
    }
}
