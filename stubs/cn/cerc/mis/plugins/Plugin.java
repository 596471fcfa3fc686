// Stand-in for the framework's plugin marker: extension points are interfaces extending it, implemented by Spring beans.
package cn.cerc.mis.plugins;

public interface Plugin {
}
