// Stand-in for the SF SDK's express service codes: the SF gateway services this project calls.
package com.sf.csim.express.service.code;

import com.sf.csim.express.service.IServiceCodeStandard;

public enum ExpressServiceCodeEnum implements IServiceCodeStandard {
    EXP_RECE_CREATE_ORDER,
    EXP_RECE_UPDATE_ORDER,
    EXP_RECE_GET_SUB_MAILNO,
    COM_RECE_CLOUD_PRINT_WAYBILLS;

    @Override
    public String getCode() {
        return name();
    }
}
