// Stand-in for the framework's queue message properties: handed to a consumer with each message (none are read here).
package cn.cerc.db.queue;

public class MessageProps {
}
