/*
 * Hooks AsyncTaskHanlder calls as a background task begins, fails, completes or cancels.
 */
package bn.com.bruneiweather.android.util.asynctask;

public interface AsyncTaskCallback {
	public void OnTaskBegin();
	
	public void OnTaskFailed();
	
	public void OnTaskComplete(Object result);
	
	public void OnTaskCancel(); 
}
