/*
 * Returns the device's last known location without requesting updates, preferring the enabled
 * network provider over GPS. It reads the app's target SDK from the package manager. For targets
 * of API 23 or later, it returns null unless fine or coarse location permission is granted. Every
 * failure, including a collected context or no enabled provider, yields null rather than an
 * exception, so callers must treat null as no location.
 */
package com.fennetec.supertshirt16library.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.util.List;

public class LocationProvider {

    /**
     * Weak, so this provider does not keep the context alive. Once the context is collected,
     * getTargetSdkVersion returns null and getLocation gives up.
     */
    WeakReference<Context> contextRef;
    LocationManager locationManager;

    public LocationProvider(@NonNull Context context) {
        try {
            this.contextRef = new WeakReference<>(context);
            // If this throws, locationManager stays null, and the NullPointerException later
            // raised in findProvider is caught by getLocation, which then returns null.
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Location getLocation() {
        try {
            String provider = findProvider(locationManager);
            if (provider == null)
                return null;

            Location location;
            Integer targetSdkVersion = getTargetSdkVersion();
            if (targetSdkVersion == null)
                return null;

            // For targets below API 23, permissions are granted at install, so the lookup runs
            // without a check. For newer targets, either permission alone is enough.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(contextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(contextRef.get(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return null;
                }

                location = this.locationManager.getLastKnownLocation(provider);
            } else {
                location = this.locationManager.getLastKnownLocation(provider);
            }

            return location;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private String findProvider(LocationManager locationManager) {
        // getProviders(true) lists only enabled providers, so a disabled network provider lets GPS
        // be chosen.
        List<String> availableLocationProviders = locationManager.getProviders(true);
        if (availableLocationProviders.contains(LocationManager.NETWORK_PROVIDER))
            return LocationManager.NETWORK_PROVIDER;
        else if (availableLocationProviders.contains(LocationManager.GPS_PROVIDER))
            return LocationManager.GPS_PROVIDER;

        return null;
    }

    private Integer getTargetSdkVersion() {
        try {
            Context context = contextRef.get();
            if (context == null)
                return null;

            // Throws NameNotFoundException if the package is not found; that is caught below and
            // turned into null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }
}
