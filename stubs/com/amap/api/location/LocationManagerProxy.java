package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the map service's location client, which can't be had here. It hands on to the
 * platform: "lbs" is the network provider, a negative minTime asks for one fix, and the place
 * names come from the platform's Geocoder. A fix that can't be had reaches the listener with a
 * nonzero error code.
 */
public class LocationManagerProxy {
	public static final String LBS = "lbs";
	/** How long a single fix may take before it counts as not had. */
	static final long SINGLE_FIX_TIMEOUT = 30000;

	private final Context context;
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Request> requests = new HashMap<AMapLocationListener, Request>();
	private boolean gpsEnable;

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		removeUpdates(listener);
		String platformProvider = LBS.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
		if (gpsEnable && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			platformProvider = LocationManager.GPS_PROVIDER;
		}
		Request request = new Request(listener, minTime < 0);
		requests.put(listener, request);
		try {
			if (!manager.isProviderEnabled(platformProvider)) {
				request.fail(provider);
				return;
			}
			if (request.single) {
				manager.requestSingleUpdate(platformProvider, request, Looper.getMainLooper());
				handler.postDelayed(request, SINGLE_FIX_TIMEOUT);
			} else {
				manager.requestLocationUpdates(platformProvider, minTime, minDistance, request,
						Looper.getMainLooper());
			}
		} catch (RuntimeException e) {
			// no such provider, or no permission
			request.fail(provider);
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		Request request = requests.remove(listener);
		if (request != null) {
			request.stop();
		}
	}

	public void destory() {
		for (Request request : requests.values()) {
			request.stop();
		}
		requests.clear();
	}

	private AMapLocation describe(Location location) {
		// place names the geocoder does not know stay empty
		String province = "", city = "", district = "";
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				Address address = addresses.get(0);
				province = name(address.getAdminArea());
				city = name(address.getLocality());
				district = name(address.getSubLocality());
			}
		} catch (Exception e) {
			// the fix stays good without place names
		}
		return new AMapLocation(location, province, city, district);
	}

	private static String name(String name) {
		return name != null ? name : "";
	}

	/** One listener's request: platform fixes go on to it as the service's fixes. */
	private class Request implements LocationListener, Runnable {
		final AMapLocationListener listener;
		final boolean single;

		Request(AMapLocationListener listener, boolean single) {
			this.listener = listener;
			this.single = single;
		}

		public void onLocationChanged(Location location) {
			if (single) {
				removeUpdates(listener);
			}
			listener.onLocationChanged(describe(location));
		}

		/** The single fix did not come in time. */
		public void run() {
			removeUpdates(listener);
			listener.onLocationChanged(new AMapLocation(LBS, AMapException.ERROR_NO_FIX));
		}

		void fail(final String provider) {
			requests.remove(listener);
			handler.post(new Runnable() {
				public void run() {
					listener.onLocationChanged(new AMapLocation(provider, AMapException.ERROR_NO_FIX));
				}
			});
		}

		void stop() {
			handler.removeCallbacks(this);
			manager.removeUpdates(this);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}
}
