// Stand-in for the TOP reply of cainiao.waybill.ii.cancel: success or the gateway's error fields.
package com.taobao.api.response;

import com.taobao.api.TaobaoResponse;

public class CainiaoWaybillIiCancelResponse extends TaobaoResponse {
}
