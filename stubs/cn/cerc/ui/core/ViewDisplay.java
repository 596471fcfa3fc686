// Stand-in for the framework's display modes of a search block: hidden at first, shown, always shown.
package cn.cerc.ui.core;

public enum ViewDisplay {
    默认隐藏, 选择显示, 强制显示
}
