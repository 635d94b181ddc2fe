/*
 * Numbers purchase response statuses for switch dispatch by ordinal: FAILED gets case 1 and every
 * other status stays 0.
 */
package com.elnerel.Xplorf.utils;

import com.amazon.device.iap.model.PurchaseResponse;

public final class ResponseStatusMap {
    public static final int[] $SwitchMap$com$amazon$device$iap$model$PurchaseResponse$RequestStatus = new int[PurchaseResponse.RequestStatus.values().length];

    static {
        $SwitchMap$com$amazon$device$iap$model$PurchaseResponse$RequestStatus[PurchaseResponse.RequestStatus.FAILED.ordinal()] = 1;
    }
}
