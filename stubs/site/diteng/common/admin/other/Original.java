// Stand-in for the platform's server origins: which kind of server an industry setting names.
package site.diteng.common.admin.other;

public enum Original {
    ERP, CSP, FPL
}
