/*
 * Payment request holding the prepay and partner ids, reporting type code 5.
 */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * 支付请求。
 */
public class PayReq extends BaseReq {

    public String prepayId;
    public String partnerId;

    @Override
    public int getType() {
        return 5;
    }
}
