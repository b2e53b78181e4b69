package com.amap.api.location;

import android.location.LocationListener;

/**
 * Stand-in for the map service's location listener: a platform listener that also takes the
 * service's own fix.
 */
public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
