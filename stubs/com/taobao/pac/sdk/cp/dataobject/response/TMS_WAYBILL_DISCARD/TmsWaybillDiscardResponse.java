// Stand-in for the LINK reply of TMS_WAYBILL_DISCARD: success or the gateway's error code and message.
package com.taobao.pac.sdk.cp.dataobject.response.TMS_WAYBILL_DISCARD;

import com.taobao.pac.sdk.cp.ResponseDataObject;

public class TmsWaybillDiscardResponse extends ResponseDataObject {
}
