package com.quavivio.ephone;

import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.List;

/** Host part: a device that sees no neighbouring cells answers with an empty list (Robolectric's platform answers null). */
@Implements(TelephonyManager.class)
public class ShadowCellTelephonyManager extends ShadowTelephonyManager {
    @Implementation
    protected List<NeighboringCellInfo> getNeighboringCellInfo() {
        return new ArrayList<>();
    }
}
