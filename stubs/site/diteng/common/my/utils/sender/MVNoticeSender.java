// Stand-in for the platform's notice sender: a notice (subject, HTML content) to a user of the handle's corp.
package site.diteng.common.my.utils.sender;

import cn.cerc.db.core.IHandle;
import site.diteng.common.my.queue.data.MessageQueue;

public class MVNoticeSender {
    private final String userCode;
    private final String subject;
    private final String content;

    public MVNoticeSender(String userCode, String subject, String content) {
        this.userCode = userCode;
        this.subject = subject;
        this.content = content;
    }

    public void send(IHandle handle) {
        MessageQueue queue = new MessageQueue(userCode);
        queue.setSubject(subject);
        queue.append(content);
        queue.send(handle);
    }
}
