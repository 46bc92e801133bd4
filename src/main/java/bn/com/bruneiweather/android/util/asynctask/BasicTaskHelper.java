/*
 * Contract for work run by AsyncTaskHanlder: doTask runs off the UI thread, getResult is read
 * afterwards, and cancel is called on cancellation.
 */
package bn.com.bruneiweather.android.util.asynctask;

import android.content.Context;

public abstract class BasicTaskHelper {

	protected Context context = null;

	public BasicTaskHelper(Context context) {
		super();
		this.context = context;
	}

	public abstract Boolean doTask(Object... obj);

	public abstract Object getResult();

	public abstract void cancel();
}
