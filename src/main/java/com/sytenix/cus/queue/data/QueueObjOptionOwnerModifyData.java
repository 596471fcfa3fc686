/*
 * Queue message payload that carries three strings: an object code, a code and a value. validate
 * rejects the message when any of them is empty, and otherwise defers to the base class check.
 */
package com.sytenix.cus.queue.data;

import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.queue.CustomMessageData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@LastModified(name = "张三", date = "2023-10-31")
public class QueueObjOptionOwnerModifyData extends CustomMessageData {
    private static final Logger log = LoggerFactory.getLogger(QueueObjOptionOwnerModifyData.class);
    private String code_;
    private String obj_code_;
    private String value_;

    /**
     * Fields are checked in the order object code, code, value; the first empty one is logged and
     * returns false, so later fields are not checked, and the base validate runs only when all
     * three are present.
     */
    @Override
    public boolean validate() {
        if (Utils.isEmpty(obj_code_)) {
            log.error("参数：对象代码不允许为空！");
            return false;
        }

        if (Utils.isEmpty(code_)) {
            log.error("参数：代码不允许为空！");
            return false;
        }

        if (Utils.isEmpty(value_)) {
            log.error("参数：值不允许为空！");
            return false;
        }
        return super.validate();
    }

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getObj_code_() {
        return obj_code_;
    }

    public void setObj_code_(String obj_code_) {
        this.obj_code_ = obj_code_;
    }

    public String getValue_() {
        return value_;
    }

    public void setValue_(String value_) {
        this.value_ = value_;
    }
}
