/*
 * Runs a BasicTaskHelper's work off the UI thread and reports the outcome through an
 * AsyncTaskCallback. Callers build it with a callback and a helper, then call executeTask once.
 * onPreExecute fires OnTaskBegin, doInBackground runs helper.doTask, and onPostExecute turns the
 * returned status string into OnTaskFailed or into OnTaskComplete with helper.getResult(). The
 * helper is state shared between the worker thread, which fills it, and the UI thread, which reads
 * it afterwards. Exceptions from the callbacks and the helper are caught and printed rather than
 * propagated.
 */
package bn.com.bruneiweather.android.util.asynctask;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import bn.com.bruneiweather.android.util.http.Configurations;

public class AsyncTaskHanlder extends AsyncTask<Object, Integer, String> {

	private final String Tag = AsyncTaskHanlder.class.getName();

	/**
	 * Status strings passed from doInBackground to onPostExecute; only Task_Failed is tested, and
	 * any other value counts as success.
	 */
	private final String Task_Done = "Task_Done";
	private final String Task_Failed = "Task_Failed";

	private AsyncTaskCallback taskCallBack = null;
	private BasicTaskHelper taskHelper = null;

	public AsyncTaskHanlder(AsyncTaskCallback callBack) {
		super();
		setCallBack(callBack);
	}

	public AsyncTaskHanlder(AsyncTaskCallback callBack,
			BasicTaskHelper taskHelper) {
		super();
		setCallBack(callBack);
		setTaskHelper(taskHelper);
	}

	public void setCallBack(AsyncTaskCallback callBack) {
		this.taskCallBack = callBack;
	}

	public void setTaskHelper(BasicTaskHelper taskHelper) {
		this.taskHelper = taskHelper;
	}

	public BasicTaskHelper getTaskHelper() {
		return taskHelper;
	}

	/**
	 * this method help you execute a AsyncTask in a more simple and easy way
	 * 
	 * @param obj
	 *            , this param will be use when we need to pass something to
	 *            doInBackground()
	 */
	public void executeTask(Object obj) {
		// From API 11 the task runs on the shared thread pool, so several tasks can proceed in
		// parallel; older versions only offer execute().
		if(Build.VERSION.SDK_INT >= 11) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, obj);
		} else {
			this.execute(obj);
		}
	}

	@Override
	protected void onPreExecute() {
		try {
			if (this.taskCallBack != null)
				this.taskCallBack.OnTaskBegin();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(Object... params) {
		if (Configurations.DevMode)
			Log.d(Tag, "doInBackground");
		
		// Stays false when no helper is set or doTask throws, so both cases end in OnTaskFailed.
		boolean retResult = false;
		try {
			if (this.taskHelper != null)
				retResult = this.taskHelper.doTask(params);
		} catch (Exception e) {
			if (Configurations.DevMode)
				e.printStackTrace();
		}

		return retResult ? Task_Done : Task_Failed;
	}

	@Override
	protected void onCancelled() {
		try {
			if (this.taskCallBack != null)
				this.taskCallBack.OnTaskCancel();
			
			if (this.taskHelper != null)
				this.taskHelper.cancel();

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result) {
		if (Configurations.DevMode)
			Log.d(Tag, "onPostExecute result->:" + result);

		try {
			if (result.equals(Task_Failed)) {
				if (this.taskCallBack != null)
					this.taskCallBack.OnTaskFailed();
			} else {
				if (this.taskCallBack != null && this.taskHelper != null)
					this.taskCallBack.OnTaskComplete(this.taskHelper.getResult());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
