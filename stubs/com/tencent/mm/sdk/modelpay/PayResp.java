// Stand-in for the WeChat SDK's PayResp (WeChat SDK not available): how a WeChat Pay order ended.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelbase.ConstantsAPI;

public class PayResp extends BaseResp {
    public String prepayId, extData;

    @Override
    public int getType() {
        return ConstantsAPI.COMMAND_PAY_BY_WX;
    }
}
