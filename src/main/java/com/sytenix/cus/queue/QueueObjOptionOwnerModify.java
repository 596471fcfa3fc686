/*
 * Handles queued option changes for an object by upserting one ObjptionsEntity row found by object
 * code and option code. An existing row only gets its value replaced. A missing row is created
 * from the option definition bean looked up by that code, and if no bean is found, nothing is
 * written.
 */
package com.sytenix.cus.queue;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.cus.queue.data.QueueObjOptionOwnerModifyData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import site.diteng.common.crm.entity.ObjptionsEntity;
import site.diteng.common.crm.other.option.IObjOption;

@Component
@LastModified(name = "赵六", date = "2023-10-31")
public class QueueObjOptionOwnerModify extends AbstractObjectQueue<QueueObjOptionOwnerModifyData> {
  private static final Logger log = LoggerFactory.getLogger(QueueObjOptionOwnerModify.class);

  @Override
  public Class<QueueObjOptionOwnerModifyData> getClazz() {
    return QueueObjOptionOwnerModifyData.class;
  }

  @Override
  public boolean execute(IHandle handle, QueueObjOptionOwnerModifyData entity, MessageProps props) {
    String code = entity.getCode_();
    String objCode = entity.getObj_code_();
    EntityOne<ObjptionsEntity> cusOne = EntityOne.open(handle, ObjptionsEntity.class, (where) -> {
      where.eq("obj_code_", entity.getObj_code_());
      where.eq("code_", code);
    });
    if (cusOne.isEmpty()) {
      // 记录不存在时，按选项代码取得对应的选项定义后新增
      String beanCode = code.substring(0, 1).toLowerCase().concat(code.substring(1));
      IObjOption bean = Application.getBean(beanCode, IObjOption.class);
      // The message returns true here even though nothing was inserted; only a warning is logged.
      if (bean == null) {
        log.warn("{} 获取bean失败！", beanCode);
        return true;
      }
      cusOne.orElseInsert((item) -> {
        item.setObj_code_(objCode);
        // The new row's code and name come from the bean's key and title, not from the queued
        // code.
        item.setCode_(bean.getKey());
        item.setName_(bean.getTitle());
        item.setValue_(entity.getValue_());
      });
    } else {
      cusOne.update((item) -> {
        item.setValue_(entity.getValue_());
      });
    }
    return true;
  }
}
