/*
 * Contract for choosing a print backend and reading the stored token; SF selects its own backend.
 */
package com.sytenix.admin;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;

public interface LogisticsFactoryImpl {
    String SF = "SF";
    ILogisticsRequest get(IHandle handle, String logisticsCode, String shopCode) throws DataException;

    String getCainiaoToken(IHandle handle);
}
