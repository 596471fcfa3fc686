// Stand-in for the platform's purchase-price visibility of a user: stored as its ordinal in the ShowInUP user option.
package site.diteng.common.admin.entity;

public enum UserPriceControlEnum {
    upShow, upHide
}
