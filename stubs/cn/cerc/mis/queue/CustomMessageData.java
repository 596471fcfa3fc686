// Stand-in for the framework's queue message base: the data a queue consumer gets; validate() guards it before execute().
package cn.cerc.mis.queue;

public class CustomMessageData {

    public boolean validate() {
        return true;
    }
}
