/*
 * Contract for a print backend: send a DataSet to request printing, cancel by header row, then
 * read the message, template and built text.
 */
package com.sytenix.admin;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

public interface ILogisticsRequest {
    // 发起请求打印
    boolean send(DataSet dataSet);

    boolean cancel(DataRow head);

    String getMessage();

    String getFastMail();
    
    String getTemplate();
    
    // 返回生成的打印模板
    String getBuildText();
}
