/*
 * Holds one cinema's data read from JSON: an id, optional text fields and coordinates.
 * getFullAddress builds a multi-line address from the street, the zip, the city name and the
 * region name. It finds the Location by zip and then the Region by that location's region id
 * through CinemaOverseer. The result is cached in aTmpFullAddress once it is non-empty.
 */
package de.evlator.gong.model.cinema;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import de.evlator.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Theater {

	public static final long NO_ID = 0L;

	private static final String PROP_NAME       = "name";
	private static final String PROP_ID			= "id";
	private static final String PROP_LOCATION	= "location";
	private static final String PROP_ZIP		= "zip";
	private static final String PROP_ADDRESS	= "address";
	private static final String PROP_PHONE		= "phone";
	private static final String PROP_URL		= "url";
	private static final String PROP_DISTRICT	= "district";
	private static final String PROP_LATITUDE	= "latitude";
	private static final String PROP_LONGITUDE	= "longitude";

	public final long   id;
	@Nullable
	@Size(min = 1)
	public       String name;
	@Nullable
	@Size(min = 1)
	public       String location;
	@Nullable
	@Size(min = 1)
	public       String zip;
	@Nullable
	@Size(min = 1)
	public       String address;
	@Nullable
	@Size(min = 1)
	public       String phone;
	@Nullable
	@Size(min = 1)
	public       String url;
	@Nullable
	@Size(min = 1)
	public       String district;
	public       double latitude;
	public       double longitude;

	/**
	 * Cache for getFullAddress. Because it is public, setting it back to null makes the next call
	 * rebuild the address.
	 */
	public       String aTmpFullAddress;

	private Theater(@NonNull final JSONObject aTheaterJSONObject) throws JSONException {

		id        = JSONUtils.toLong(aTheaterJSONObject, PROP_ID);
		name      = JSONUtils.optString(aTheaterJSONObject, PROP_NAME    );
		location  = JSONUtils.optString(aTheaterJSONObject, PROP_LOCATION);
		zip       = JSONUtils.optString(aTheaterJSONObject, PROP_ZIP     );
		address   = JSONUtils.optString(aTheaterJSONObject, PROP_ADDRESS );
		phone     = JSONUtils.optString(aTheaterJSONObject, PROP_PHONE   );
		url       = JSONUtils.optString(aTheaterJSONObject, PROP_URL     );
		district  = JSONUtils.optString(aTheaterJSONObject, PROP_DISTRICT);
		// Missing or non-numeric coordinates become NaN rather than 0, so a real zero coordinate
		// can still be told apart.
		latitude  = aTheaterJSONObject.optDouble(PROP_LATITUDE , Double.NaN);
		longitude = aTheaterJSONObject.optDouble(PROP_LONGITUDE, Double.NaN);
	}

	@Nullable
	public static Theater fromJson(final @Nullable JSONObject aTheaterJsonObject) {
		if (aTheaterJsonObject == null) {
			return null;
		}
		try {
			return new Theater(aTheaterJsonObject);
		} catch (JSONException aE) {
			// invalid data, no theater
		}
		return null;
	}

	/**
	 * Double.compare treats two NaN coordinates as equal, which == would not. The derived
	 * aTmpFullAddress is left out of the comparison.
	 */
	@Override
	public boolean equals(final Object aOther) {
		
		if (aOther == this) {
			return true;
		}
		if (aOther instanceof Theater) {
			final Theater other = (Theater) aOther;
			return other.id == id &&
				Double.compare(other.latitude , latitude ) == 0 &&
				Double.compare(other.longitude, longitude) == 0 &&
				TextUtils.equals(other.name     , name     ) &&
				TextUtils.equals(other.location , location ) &&
				TextUtils.equals(other.zip      , zip      ) &&
				TextUtils.equals(other.address  , address  ) &&
				TextUtils.equals(other.district , district ) &&
				TextUtils.equals(other.phone    , phone    ) &&
				TextUtils.equals(other.url      , url      );
		}
		return false;
	}

	@Nullable
	public String getFullAddress() {

		// Builds only while nothing is cached. An empty result is not stored, so the field stays
		// null and the next call tries again. Example: address A, zip Z, city name C and region
		// name R give "A\nZ C\nR"; without an address the result is "Z C\nR".
		if (aTmpFullAddress == null) {
			StringBuilder sb = new StringBuilder();
			if (!TextUtils.isEmpty(address)) {
				sb.append(address);
			}
			if (!TextUtils.isEmpty(zip)) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(zip);
				// The city and region lines are added only when a zip is present, because the
				// lookup chain starts from it.
				final Location city = CinemaOverseer.getLocationByZip(zip);
				if (city != null) {
					if (!TextUtils.isEmpty(city.aName)) {
						sb.append(" ").append(city.aName);
					}
					final Region region = CinemaOverseer.getRegionById(city.getRegionId());
					if (region != null && !TextUtils.isEmpty(region.aName)) {
						if (sb.length() > 0) {
							sb.append("\n");
						}
						sb.append(region.aName);
					}
				}
			}
			// Stores only a non-empty result, so a theater with no address and no zip always
			// returns null.
			if (sb.length() > 0) {
				aTmpFullAddress = sb.toString();
			}
		}
		return aTmpFullAddress;
	}

}
