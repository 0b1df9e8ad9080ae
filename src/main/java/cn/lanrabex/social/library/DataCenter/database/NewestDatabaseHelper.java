/*
 * Keeps a local SQLite file, "newest.db", holding VideoAndUser rows through OrmLite. One static
 * helper instance is shared and handed out by getHelper, and it reaches the table through a DAO
 * that is created lazily and cached. Every data method catches SQLException, prints it, and
 * returns -1, false or null instead of throwing, so callers must check the return values. close()
 * clears both the static instance and the cached DAO, so the next getHelper call builds a fresh
 * helper.
 */
package cn.lanrabex.social.library.DataCenter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanrabex.social.library.bean.VideoAndUser;
import cn.lanrabex.social.library.bean.VideoAndUserList;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class NewestDatabaseHelper extends OrmLiteSqliteOpenHelper {
	private final static String DATABASE_NAME = "newest.db";
	private final static int DATABASE_VERSION = 1;
	/**
	 * Shared instance returned by getHelper; reset to null by close().
	 */
	private static NewestDatabaseHelper helper = null;
	/**
	 * Cached DAO, created on the first getVideoAndUserDao call and cleared by close().
	 */
	private Dao<VideoAndUser, Long> dao = null;

	private NewestDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Synchronized so two threads cannot each construct an instance. The context is used only on
	 * the first call, and contexts passed later are ignored.
	 */
	public synchronized static NewestDatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new NewestDatabaseHelper(context);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource source) {
		try {
			// Builds the table from the VideoAndUser class. A failure is only printed, so the
			// database can be left without the table.
			TableUtils.createTable(source, VideoAndUser.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource source,
			int oldVersion, int newVersion) {
		try {
			// Upgrading discards every stored row: the table is dropped (the final true ignores
			// drop errors) and then recreated. Unlike onCreate, a failure here is rethrown as a
			// RuntimeException.
			TableUtils.dropTable(source, VideoAndUser.class, true);
			onCreate(db, source);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Dao<VideoAndUser, Long> getVideoAndUserDao() throws SQLException {
		if (dao == null) {
			dao = getDao(VideoAndUser.class);
		}
		return dao;
	}

	@Override
	public void close() {
		super.close();
		// The cached DAO was obtained from this helper, so it is dropped together with it.
		dao = null;
		// There is no usage count here, so one caller's close() ends the shared instance for every
		// holder.
		helper = null;
	}

	public boolean isExists() {
		try {
			// Loads all rows only to test whether the table is non-empty.
			List<VideoAndUser> videos = getVideoAndUserDao().query(
					getVideoAndUserDao().queryBuilder().prepare());
			if (videos != null && videos.size() > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public int insertVideoAndUser(VideoAndUser object) {
		// -1 marks an exception. Otherwise the value is the row count that OrmLite's create
		// returns.
		int result = -1;
		try {
			result = getVideoAndUserDao().create(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void insertVideoAndUsers(VideoAndUserList videos) {
		// The list and its videos must be non-null. Each row is inserted in its own try, so one
		// failure does not stop the rest, and rows already inserted stay.
		for (int i = 0; i < videos.getVideos().size(); ++i) {
			try {
				getVideoAndUserDao().create(videos.getVideos().get(i));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public int updateVideoAndUser(VideoAndUser object) {
		int result = -1;
		try {
			// Matches the row by its id field and returns the number of rows changed, which is 0
			// if no row has that id.
			result = getVideoAndUserDao().update(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int deleteVideoAndUser(VideoAndUser object) {
		int result = -1;
		try {
			result = getVideoAndUserDao().delete(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int cleanVideoAndUsers() {
		int result = -1;
		try {
			// A DeleteBuilder with no where clause deletes every row. The result is the number
			// removed, or -1 on error.
			DeleteBuilder<VideoAndUser, Long> builder = getVideoAndUserDao()
					.deleteBuilder();
			result = builder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public VideoAndUser queryVideoAndUser() {
		try {
			// The query has no ordering, so which row comes back first is up to SQLite.
			List<VideoAndUser> videos = getVideoAndUserDao().query(
					getVideoAndUserDao().queryBuilder().prepare());
			if (videos != null && videos.size() > 0) {
				return videos.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<VideoAndUser> queryVideoAndUsers() {
		List<VideoAndUser> videos = null;
		try {
			// Returns an empty list for an empty table; null is returned only after an exception.
			videos = getVideoAndUserDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return videos;
	}

}
