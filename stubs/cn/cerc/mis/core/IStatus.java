// Stand-in for the framework's call status: what a service method may return instead of a boolean.
package cn.cerc.mis.core;

public interface IStatus {
    int getState();

    String getMessage();
}
