/*
 * Callback contract for receiving each new Location as it is reported.
 */
package com.solbetia.iyeah;

import android.location.Location;

public interface OnLocationChangedListener {
    public abstract void onLocationChanged(Location location);
}
