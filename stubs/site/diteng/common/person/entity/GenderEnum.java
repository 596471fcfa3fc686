// Stand-in for the platform's gender enum: stored as its ordinal.
package site.diteng.common.person.entity;

public enum GenderEnum {
    男, 女
}
