/*
 * Keeps a Downloads table of file records (path, name, info, user id) in an SQLite file that it
 * shares with ImageStorage. The constructor opens one writable handle, kept in db, which every
 * method uses until close(). add skips names that are already stored, get lists the names under a
 * path, and delByFileName removes rows by name. Most failures are caught and swallowed, so add and
 * get do not throw to callers.
 */
package bn.com.bruneiweather.android.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DownloadsStorage extends SQLiteOpenHelper {

	
	private static final String dbPath = "starbeer.db";
	private static int DBVersion = 1;
	private final String tableName = "Downloads";

	private final String fileId = "fileId";
	private final String userId = "userId";
	private final String filePath = "filePath";
	private final String fileName = "fileName";
	private final String fileInfo = "fileInfo";

	/**
	 * Static, so the create statement in onCreate runs at most once per process, however many
	 * instances are built.
	 */
	private static boolean hasInit = false;

	private SQLiteDatabase db = null;

	public DownloadsStorage(Context con) {
		super(con.getApplicationContext(), dbPath, null, DBVersion);
		if (db == null)
			db = this.getWritableDatabase();

		// Called directly because the framework only calls onCreate when the database file is new;
		// if ImageStorage created the shared file first, this call is what creates the Downloads
		// table.
		onCreate(db);
	}

	public void delByFileName(String fileName) {
	    try       				
		{	
	    	db.delete(tableName, this.fileName +"=?", new String[]{fileName});
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		Log.i("del by filename", fileName);
	}

	public void update() {
		
	}

	public void add(String userId, String filePath, String fileName, String fileInfo) {
		  Cursor cur = null;
		  String[] colums = new String[] {this.fileName};
		  String queryStr = this.fileName + "=?";
		  try{
				// Looks for an existing row with the same fileName; when none matches, reading the
				// first row throws, the exception is swallowed and the insert below goes ahead.
				cur=db.query(tableName, colums, queryStr, new String[]{fileName},null,null,null);
				if(cur != null){
						cur.moveToFirst();
				if(cur.getBlob(0) != null){
					cur.close();			
					Log.i("has", fileName);
					return ;
				}
				cur.close(); 
				}
				
		  }catch(SQLException se){
		  }catch(Exception ex){
		  }
		  if(cur!=null)
		     cur.close();
		  
	        try {
				ContentValues values = new ContentValues();
				values.put(this.userId, userId);
				values.put(this.filePath, filePath);
				values.put(this.fileName, fileName);
				values.put(this.fileInfo, fileInfo);
		
				db.insert(this.tableName, null, values);
				
				Log.i("add", fileName);
		} catch (Exception e) {
		}
		
	}

	public List<String> get(String filePath) {

		List<String> list = new ArrayList<String>();
		
		Cursor cur = null;
		
		String[] colums = new String[] {this.fileName};
		String queryStr = this.filePath + "=?";
		{
			try {
				cur = db.query(this.tableName, colums, queryStr, new String[]{filePath}, null,
						null, null);
				cur.moveToFirst();
				
				// When no row matches, reading the first row throws, so the method returns null
				// rather than an empty list.
				do{
					String ret = cur.getString(
							cur.getColumnIndex(this.fileName));
					if(ret != null && ret.length() > 0)
						list.add(ret);
				}while(cur.moveToNext());
				
				cur.close();
				return list;
			} catch (SQLException se) {
			} catch (Exception ex) {
			}

			if (cur != null)
				cur.close();
		}
		
		return null;
	}

	@Override
	public void close() {
		if (db != null)
			db.close();
	}
	
	/**
	 * Issues the same statement as onCreate but without the once-per-process guard, and logs a
	 * failure instead of throwing.
	 */
	public void CreateTable(){
		String createSql = "CREATE TABLE if not exists " + this.tableName + " ("
				+ this.fileId + " INTEGER primary key autoincrement, "
				+ this.filePath + " text, "
				+ this.fileName + " text, "
				+ this.fileInfo + " text ,"
				+ this.userId + " text"
				+ ");";
		
		try {
			db.execSQL(createSql);
		} catch (SQLException e) {
			Log.i("err", "create table failed");
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		if (!hasInit) {
			String createSql = "CREATE TABLE if not exists " + this.tableName + " ("
					+ this.fileId + " INTEGER primary key autoincrement, "
					+ this.filePath + " text, "
					+ this.fileName + " text, "
					+ this.fileInfo + " text,"
					+ this.userId + " text"
					+ ");";
			db.execSQL(createSql);

			hasInit = true;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
