/*
 * Stores Video rows in "video.db" through OrmLite and looks them up by the userId and videoId
 * columns. The static instance is reference-counted: each getHelper call adds one, each close()
 * subtracts one, and the database is really closed only at zero. Every getHelper call therefore
 * needs exactly one matching close. Schema version 2 adds a videoPlayNum column to databases
 * created at version 1. Data methods print SQLException and return -1, false or null.
 */
package cn.lanrabex.social.library.DataCenter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanrabex.social.library.bean.Video;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoDatabaseHelper extends OrmLiteSqliteOpenHelper {
	private final static String DATABASE_NAME = "video.db";
	private final static int DATABASE_VERSION = 2;

	/**
	 * Number of getHelper calls not yet matched by a close().
	 */
	private final static AtomicInteger usageCounter = new AtomicInteger(0);
	private static VideoDatabaseHelper helper = null;
	private Dao<Video, Long> videoDao = null;

	private VideoDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The count goes up even when the instance already exists. For example, two getHelper calls
	 * followed by one close leave the count at 1, and the helper stays open.
	 */
	public synchronized static VideoDatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new VideoDatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// Fresh installs get the current schema straight from the Video class, so the ALTER in
			// onUpgrade is only for existing files.
			TableUtils.createTable(connectionSource, Video.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Runs only when upgrading from version 1. The new column defaults to 0, so rows that
		// already exist get a value.
		if (oldVersion < 2) {
			try {
				// The raw SQL names the table 'video'. A failure is only printed and onUpgrade
				// returns normally.
				getVideoDao().executeRaw("ALTER TABLE 'video' ADD COLUMN videoPlayNum long DEFAULT 0;");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public Dao<Video, Long> getVideoDao() throws SQLException {
		if (videoDao == null) {
			videoDao = getDao(Video.class);
		}
		return videoDao;
	}

	@Override
	public void close() {
		// Locks the same class object as the static synchronized getHelper, so the decrement and
		// reset cannot interleave with a concurrent creation or increment.
		synchronized (VideoDatabaseHelper.class) {
			// For example, with a count of 2, one close leaves 1 and nothing is closed; the next
			// close reaches 0, closes the database and clears both references.
			if (usageCounter.decrementAndGet() == 0) {
				super.close();
				videoDao = null;
				helper = null;
			}
		}
	}

	/**
	 * Deletes every video stored for the user and returns the number removed, or -1 on error.
	 * "userId" must match the column name that Video defines.
	 */
	public int cleanVideoList(long userId) {
		int result = -1;
		try {
			DeleteBuilder<Video, Long> builder = getVideoDao().deleteBuilder();
			builder.where().eq("userId", userId);
			result = builder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean isExists(long videoId) {
		try {
			// Runs the same lookup as queryVideoById and reports only whether a row was found.
			List<Video> videos = getVideoDao().query(
					getVideoDao().queryBuilder().where()
							.eq("videoId", videoId).prepare());
			if (videos != null && videos.size() > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public int insertVideo(Video object) {
		int result = -1;
		try {
			result = getVideoDao().create(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int updateVideo(Video object) {
		int result = -1;
		try {
			result = getVideoDao().update(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public int deleteVideo(Video object) {
		int result = -1;
		try {
			result = getVideoDao().delete(object);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	public List<Video> queryVideos(long userId) {
		List<Video> videos = null;
		try {
			Where<Video, Long> where = getVideoDao().queryBuilder().where();
			// getVideoDao returns the same cached DAO here as on the line above, so the Where
			// built there runs against the same table.
			videos = getVideoDao().query(
					where.eq("userId", userId).prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// An empty list means the user has no rows; null means the query failed.
		return videos;
	}

	public Video queryVideoById(long videoId) {
		try {
			// If several rows share a videoId, the first one returned is used.
			List<Video> videos = getVideoDao().query(
					getVideoDao().queryBuilder().where()
							.eq("videoId", videoId).prepare());
			if (videos != null && videos.size() > 0) {
				return videos.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

}
