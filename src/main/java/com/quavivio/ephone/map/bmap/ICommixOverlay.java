/*
 * Lets a caller look up an overlay item by a string key.
 */
package com.quavivio.ephone.map.bmap;

import com.baidu.mapapi.OverlayItem;

public interface ICommixOverlay {

    public OverlayItem getOverlayItemByKey(String key);
}
