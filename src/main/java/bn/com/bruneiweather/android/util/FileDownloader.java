/*
 * Downloads one URL on its own thread into a file under dirName, named after the URL's last path
 * segment, and reports to networkHandler. Each chunk written sends File_Downloading with a
 * percentage. The end sends File_DownloadFinish, File_DownloadStoped when setRunning(false) ended
 * the loop, or File_DownloadFailed on any exception.
 */
package bn.com.bruneiweather.android.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * @mark: 文件下载
 */
public class FileDownloader extends  Thread{
	private String urlStr;
	private int holderId;
	private String jsonstr;
	public boolean isRunning;
	public   static  final int File_Downloading=5;
	public static final int File_DownloadStoped=4;
	public static final int File_DownloadFinish=2;
	public static final int File_DownloadFailed=3;
	public static final String File_Has_Downloaded="HasDownloaded";
	private String dirName;
	private Handler networkHandler=null;
	public FileDownloader(int holderId,String urlStr, String _dirName,String jsonstr,Handler networkHandler){
		this.holderId=holderId;
		this.urlStr=urlStr;
		this.dirName=_dirName;
		this.networkHandler=networkHandler;
		this.jsonstr = jsonstr;
		this.isRunning=false;
	}
	/**
	 * holderId and jsonstr keep their defaults here, 0 and null.
	 */
	public FileDownloader(String urlStr, String _dirName,Handler networkHandler){
		this.urlStr=urlStr;
		this.dirName=_dirName;
		this.networkHandler=networkHandler;
	}
	@Override
	public void run() {
		Log.i(getClass().getName(),urlStr);
		isRunning=true;
		String fileName = urlStr.substring(urlStr.lastIndexOf("/")+1);
		String filepath=dirName+fileName;
		File file = new File(filepath);
		if(file.exists()){
			file.delete();
		}
		try {
			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			int fileSize = conn.getContentLength();
			InputStream is = conn.getInputStream();
			int downLoadFileSize = 0;
			byte[] buffer = new byte[128];
			OutputStream outstream = new FileOutputStream(filepath);
			while (true) {
				int readsize = is.read(buffer);
				// The flag is checked after each read, so a chunk read after a stop is discarded.
				if (readsize == -1||!isRunning) {
					break;
				}
				outstream.write(buffer, 0, readsize);
				downLoadFileSize += readsize;
				// 640 of 1000 bytes gives 64; when the length is unknown, getContentLength returns
				// -1 and the value is negative.
				int hadDowned = (int) ((double) downLoadFileSize / fileSize * 100);
				Message msg = new Message();
				msg.what = File_Downloading;
				Bundle data = new Bundle();
				data.putInt(File_Has_Downloaded, hadDowned);
				msg.setData(data);
				networkHandler.sendMessage(msg);
			}
			if(isRunning){
				Message msg = new Message();
				msg.what = File_DownloadFinish;
				networkHandler.sendMessage(msg);
			}else{
				networkHandler.sendEmptyMessage(File_DownloadStoped);
			}
			outstream.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = new Message();
			msg.what = File_DownloadFailed;
			networkHandler.sendMessage(msg);
		}
		// Reset on every exit path, so isRunning() is false once run returns.
		isRunning=false;
	}
	public void setRunning(boolean isRunning){
		this.isRunning=isRunning;
	}
	public boolean isRunning() {
		return isRunning;
	}
}
