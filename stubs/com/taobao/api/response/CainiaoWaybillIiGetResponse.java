// Stand-in for the TOP reply of cainiao.waybill.ii.get: one module per waybill with its number and print data.
package com.taobao.api.response;

import java.util.List;

import com.taobao.api.TaobaoResponse;

public class CainiaoWaybillIiGetResponse extends TaobaoResponse {
    private List<WaybillCloudPrintResponse> modules;

    public List<WaybillCloudPrintResponse> getModules() {
        return modules;
    }

    public static class WaybillCloudPrintResponse {
        private String objectId;
        private String waybillCode;
        private String printData;

        public String getObjectId() {
            return objectId;
        }

        public String getWaybillCode() {
            return waybillCode;
        }

        public String getPrintData() {
            return printData;
        }
    }
}
