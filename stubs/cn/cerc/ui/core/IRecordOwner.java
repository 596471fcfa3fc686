// Stand-in for the framework's record holder: a form whose fields read and write one record.
package cn.cerc.ui.core;

import cn.cerc.db.core.DataRow;

public interface IRecordOwner {
    DataRow getRecord();
}
