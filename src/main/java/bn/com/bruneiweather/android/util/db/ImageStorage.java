/*
 * Caches downloaded image bytes in an ImageCache table keyed by url and tagged with a group,
 * inside the same SQLite file that DownloadsStorage uses. getInstance hands out a single instance.
 * Every read, write and delete synchronizes on one static lock and opens its own database handle,
 * normally closing it before returning. add inserts only when the url is not yet stored, get
 * returns a copy of the stored bytes, and the delete methods remove rows by group, by url, or by a
 * set of urls in one transaction.
 */
package bn.com.bruneiweather.android.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Set;

public class ImageStorage extends SQLiteOpenHelper {

	
	private static final String dbPath = "starbeer.db";
	private static int DBVersion = 1;
	private final String tableName = "ImageCache";

	private final String imageId = "imageId";
	private final String imageUrl = "imageUrl";
	private final String imageGroup = "imageGroup";
	private final String imageBytes = "imageBytes";
	private static boolean hasInit = false;
	/**
	 * Static string object used as the monitor for all database access in this class, so calls
	 * from different threads run one at a time.
	 */
	private static final String ImageStorageLock = "ImageStorageLock";

	private static ImageStorage instance = null;

	private ImageStorage(Context con) {
		super(con.getApplicationContext(), dbPath, null, DBVersion);
		SQLiteDatabase db = getWritableDatabase();
		// Invoked directly because the framework calls onCreate only for a newly created file, and
		// DownloadsStorage may already have made that file.
		onCreate(db);
		db.close();
	}

	public static ImageStorage getInstance(Context con) {
		if (instance == null) {
			instance = new ImageStorage(con);
		}
		return instance;
	}

	public void delByImageGroup(String imageGroup) {
		synchronized (ImageStorageLock) {
	    
	    try       				
		{	
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	db.delete(tableName, this.imageGroup +"=?", new String[]{imageGroup});
	    	db.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		}
		
		
		Log.i("del by group", imageGroup);
	}

	public void delByImageUrl(String imageUrl) {
		synchronized (ImageStorageLock) {
		try {
			
			SQLiteDatabase db = this.getWritableDatabase();
			db.delete(tableName, this.imageUrl + "=?", new String[]{imageUrl});
			db.close();
		} catch (Exception s) {
			s.printStackTrace();

		}
		}
	}
	public void delByImageUrls(Set<String> urls) {
		synchronized (ImageStorageLock) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// All deletes commit together; if any of them throws, ending the transaction without
			// marking it successful rolls every delete back.
			db.beginTransaction();

			for (String url : urls) {
				db.delete(tableName, this.imageUrl + "=?", new String[]{url});
			}
			db.setTransactionSuccessful();
			db.endTransaction();

			   
			db.close();
		} catch (Exception s) {
			// roll back the unfinished batch, if any
			if (db.inTransaction())
				db.endTransaction();
			db.close();
			s.printStackTrace();

		}
		}
	}
	
	public void update() {
		
	}
	public void add(String imageUrl, String imageGroup, byte[] imageBytes) {
		synchronized (ImageStorageLock) {
	        try {
	       	  String[] colums = new String[] {this.imageGroup};
			  String queryStr = this.imageUrl + "=?";
			  SQLiteDatabase db = getReadableDatabase();
				// Reads through a readable handle first and opens a separate writable one for the
				// insert; calling add twice with the same url keeps the first bytes.
				Cursor cur=db.query(tableName, colums, queryStr, new String[]{imageUrl},null,null,null);
				if(cur != null){
					
					// an entry for this url already exists
					if( cur.moveToFirst() && cur != null && cur.getBlob(0) != null){
						cur.close();	
						db.close();
						return ;
					}
					cur.close();
				}
				db.close();
				if(cur!=null)
				     cur.close();
				ContentValues values = new ContentValues();
				values.put(this.imageBytes, imageBytes);
				values.put(this.imageUrl, imageUrl);
				values.put(this.imageGroup, imageGroup);
	
				 db = this.getWritableDatabase();
				db.insert(this.tableName, null, values);
				db.close();
				Log.i("add", imageUrl);

	        
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	public byte[] get(String imageUrl) {

		byte[] imageBytes = null;
		synchronized (ImageStorageLock) {
			Cursor cur = null;
			
			String[] colums = new String[] {this.imageBytes};
			String queryStr = this.imageUrl + "=?";
			try {
				SQLiteDatabase db = this.getReadableDatabase();
				cur = db.query(this.tableName, colums, queryStr, new String[]{imageUrl}, null, null, null);
				cur.moveToFirst();
				// Returns a copy of the blob; a missing row or a read failure is swallowed and
				// yields null.
				imageBytes=cur.getBlob(cur.getColumnIndex(this.imageBytes)).clone();
				cur.close();
				db.close();
				return imageBytes;
			} catch (SQLException se) {
			} catch (Exception ex) {
			}
	
			if (cur != null)
				cur.close();
		}
		
		
		return null;
	}

	/**
	 * Does nothing, so callers cannot close the shared helper; each method manages the handle it
	 * opened.
	 */
	@Override
	public void close() {
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (!hasInit) {
			String createSql = "CREATE TABLE if not exists " + this.tableName + " ("
					+ this.imageId + " INTEGER primary key autoincrement, "
					+ this.imageGroup + " text, "
					+ this.imageUrl + " text, "
					+ this.imageBytes + " blob"
					+ ");";
			db.execSQL(createSql);

			hasInit = true;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
