/*
 * Reverse-geocodes a tapped map coordinate off the UI thread. The constructor stores the LatLng
 * through setData, and run() asks Geocoder for a single address, joins all of its address lines
 * with spaces and posts a CreateEventPlace to the handler. That place carries the coordinate and
 * the joined text. On an IOException or an empty result the exception is only printed, and the
 * handler receives nothing.
 */
package com.zendenix.jink.map.event.runnable;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.zendenix.jink.components.threading.AbstractJinkRunnable;
import com.zendenix.jink.map.event.CreateEventPlace;
import com.zendenix.jink.utils.Utils;
import com.zendenix.jink.model.Const;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * This class is to provide the address information from click point.
 *
 */
public class SearchPlaceRunnable extends AbstractJinkRunnable {

    private Context mContext;

	public SearchPlaceRunnable(Context context, LatLng latLng, Handler handler) {
        super(handler);
        mContext = context;
        // run() reads this coordinate back from mData and casts it to LatLng.
        setData(latLng);
	}

	@Override
	public void run() {
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());    // TBD: Check the locale param.
        
        try {
            LatLng latLng = (LatLng) mData;
            // At most one result is requested. If the list comes back empty, get(0) throws
            // IndexOutOfBoundsException, which the catch below turns into no reply.
            List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            Address address = addressList.get(0);

            // Have address info and then setup.
            CreateEventPlace eventPlace = new CreateEventPlace();
            eventPlace.setCoordinate(latLng);

            int index = 0;
            String addressString = "";
            String tempAddressString = address.getAddressLine(index);
            // getAddressLine returns null past the last line, which ends the loop; for example,
            // the lines "1 Main St" and "Springfield" give "1 Main St Springfield".
            while (tempAddressString != null){
                if (addressString.length() > 0) {
                    addressString += " " + tempAddressString;
                } else {
                    addressString = tempAddressString;
                }

                index++;
                tempAddressString = address.getAddressLine(index);
            }
            Utils.printLog("SearchPlace", "address String = " + addressString);

            eventPlace.setAddress(addressString);
            // The joined address also serves as the location name.
            eventPlace.setLocationName(addressString);

            // Return to UI.
            returnDataByHandler(Const.RUNNABLE_SEARCH_PLACE_COMPLETE, eventPlace);
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (IndexOutOfBoundsException e2) {
            // Do nothing.
            e2.printStackTrace();
        }
    }

}
