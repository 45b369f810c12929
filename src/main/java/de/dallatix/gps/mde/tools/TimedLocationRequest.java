/*
 * Obtains one location fix asynchronously from the GPS and/or network provider and hands it to a
 * LocationResult. getLocation registers a listener per enabled provider and an optional timer
 * task. Whichever of these first wins claimResult delivers the result, and the others then return
 * without effect. On timeout the task removes the listeners and delivers the newer last-known
 * location, or null. An instance can be reused, since each getLocation call resets the timer and
 * the delivered flag.
 */
package de.dallatix.gps.mde.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class TimedLocationRequest {
    LocationManager lm;
    LocationResult locationResult;
    /**
     * Provider states are read once per getLocation call and reused by the timeout task to decide
     * which last-known locations to query.
     */
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Timer timer;
    boolean delivered = false;

    /**
     * Synchronized check-and-set that lets exactly one delivery through per request and stops the
     * pending timeout.
     */
    private synchronized boolean claimResult() {
        if ( delivered )
            return false;
        delivered = true;
        timer.cancel();
        return true;
    }

    public boolean getLocation( Context context, LocationResult result ) {
        // Default timeout of 20000 ms, i.e. 20 seconds.
        return getLocation( context, result, 20000 );
    }

    /**
     * Start die Informationsbeschaffung.
     *
     * @param timeout Millisekunden, wie lange gewartet werden soll. 0 = unendlich
     * @return false, wenn GPS abgeschaltet oder kein Provider aktiv ist
     */
    public boolean getLocation( Context context,  LocationResult result, int timeout )
    {
        if ( !Consts.ENABLE_GPS )
            return false;

        // LocationResult callback passes the location value to the caller.
        locationResult = result;
        if( lm == null )
            lm = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );

        //exceptions will be thrown if provider is not permitted.
        try{
            gps_enabled = lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
        }catch( Exception ex ){}
        try{
            network_enabled = lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        }catch( Exception ex ){}
        // A null result is replaced by a no-op, so the listeners and the timer task can call
        // gotLocation without null checks.
        if ( locationResult == null )
            locationResult = new LocationResult()
            {
                @Override
                public void gotLocation( Location location )
                {

                }
            };

        //don't start listeners if no provider is enabled
        if( !gps_enabled && !network_enabled )
            return false;

        // A minimum time and distance of 0 request every update; the first one to arrive ends the
        // request.
        if( gps_enabled )
            lm.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps );
        if( network_enabled )
            lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork );
        // Uses the same lock as claimResult, so resetting the timer and the flag cannot interleave
        // with a delivery check; any previous timer is cancelled.
        synchronized ( this ) {
            if ( timer != null )
                timer.cancel();
            delivered = false;
            timer = new Timer();
        }
        // With timeout 0 no task is scheduled, and delivery waits for a provider update.
        if ( timeout != 0 )
            timer.schedule( new GetLastLocation(), timeout );
        return true;
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            if ( !claimResult() )
                return;
            locationResult.gotLocation( location );
            // Both listeners are removed so that no further update reaches the finished request.
            lm.removeUpdates( this );
            lm.removeUpdates( locationListenerNetwork );
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            if ( !claimResult() )
                return;
            locationResult.gotLocation(location);
            lm.removeUpdates(this);
            lm.removeUpdates( locationListenerGps );
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            if ( !claimResult() )
                return;
            lm.removeUpdates( locationListenerGps );
            lm.removeUpdates( locationListenerNetwork );

            Location net_loc = null, gps_loc = null;
            if( gps_enabled )
                gps_loc = lm.getLastKnownLocation( LocationManager.GPS_PROVIDER );
            if( network_enabled )
                net_loc = lm.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );

            //if there are both values use the latest one
            if( gps_loc != null && net_loc != null ){
                // The fix with the later getTime wins, and equal times pick the network fix; e.g.
                // GPS at 1000 and network at 2000 deliver the network location.
                if( gps_loc.getTime() > net_loc.getTime() )
                    locationResult.gotLocation( gps_loc );
                else
                    locationResult.gotLocation( net_loc );
                return;
            }

            if( gps_loc != null ){
                locationResult.gotLocation( gps_loc );
                return;
            }
            if( net_loc != null ){
                locationResult.gotLocation( net_loc );
                return;
            }
            // Neither enabled provider had a last known location, so the caller receives null.
            locationResult.gotLocation( null );
        }
    }

    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }
}
