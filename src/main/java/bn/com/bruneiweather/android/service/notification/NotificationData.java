package bn.com.bruneiweather.android.service.notification;

import java.io.Serializable;

/**
 * Marker sent with the new-notifications broadcast. It carries nothing: receivers read the items
 * from the "noticeData" preference.
 */
public class NotificationData implements Serializable {

	private static final long serialVersionUID = 1L;
}
