/*
 * Models a geocoding reply: a status string, an optional error message, and results that each
 * carry a formatted address, address components and a lat/lng point. isSucceed and getErr read the
 * status and the message to report the outcome.
 */
package bn.com.bruneiweather.android.model.bo;

import java.io.Serializable;
import java.util.List;

public class GeoBo implements Serializable {
	public final static int Succeed = 0;
	public String error_message = "";
	public String status = "";
	public List<Data> results;

	public static class Data implements Serializable {
		public String formatted_address;
		public Geometry geometry;
		public List<Item> address_components;

		public static class Item implements Serializable {
			public String long_name = "";
			public String short_name = "";
		}

		public static class Geometry implements Serializable {
			public Location location;

			public static class Location implements Serializable {
				public float lat;
				public float lng;
			}
		}

	}

	public boolean isSucceed() {

		return status.equalsIgnoreCase("OK");
	}

	/**
	 * The error message comes first and the status is the fallback. For example, status "OK" with
	 * an empty message returns "OK", and with both empty it returns the fixed text.
	 */
	public String getErr() {
		if (error_message != null && !("".equals(error_message)))
			return error_message;
		if (status != null && !"".equals(status))
			return status;
		return "result is null";
	}

	public void setErr(String err) {
		this.error_message = err;
	}

}
