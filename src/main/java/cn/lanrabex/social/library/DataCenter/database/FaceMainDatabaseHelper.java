/*
 * Holds the logged-in HostUser and a Location in face.db through ORMLite. Callers share one
 * helper: getHelper increments a static usageCounter and close decrements it, and the connection
 * is closed only when it returns to 0. queryHostUser and queryLocation read just the first row of
 * their table. Unlike the other helpers here, onUpgrade throws away both tables and recreates them
 * rather than altering them.
 */
package cn.lanrabex.social.library.DataCenter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanrabex.social.library.bean.HostUser;
import cn.lanrabex.social.library.bean.Location;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 主数据库管理工具类
 */
public class FaceMainDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "face.db";
	/**
	 * Raising this version wipes both tables on existing installs, because onUpgrade drops and
	 * recreates them.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * 统计{@link #getHelper(Context)}，{link #close()}。<br>
	 * 每调用一次getHelper方法，该计数器自增1<br>
	 * 每调用一次close方法，该计数器自减1<br>
	 * 当计数器为0时，调用close方法，数据库可以关闭。
	 */
	private static final AtomicInteger usageCounter = new AtomicInteger(0);
	/**
	 * 帮助类实例
	 */
	private static FaceMainDatabaseHelper helper = null;

	/**
	 * HostUser的数据库访问对象
	 */
	private Dao<HostUser, Long> hostUserDao = null;

	private Dao<Location, Long> locationDao = null;

	private FaceMainDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * getHelper shares a class lock with close, and each call must be matched by one close. For
	 * example, three getHelper calls need three close calls before the connection shuts.
	 */
	public static synchronized FaceMainDatabaseHelper getHelper(Context context) {
		if (helper == null) {
            helper = new FaceMainDatabaseHelper(context);
        }
        usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Both tables are created in one try, so if HostUser creation throws, the Location table
		// is not created either.
		try {
			TableUtils.createTable(connectionSource, HostUser.class);
			TableUtils.createTable(connectionSource, Location.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true argument makes dropTable ignore errors such as a missing table. A
			// SQLException is rethrown as RuntimeException, so a failed upgrade aborts opening the
			// database instead of continuing.
			TableUtils.dropTable(connectionSource, HostUser.class, true);
			TableUtils.dropTable(connectionSource, Location.class, true);
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public Dao<HostUser, Long> getHostUserDao() throws SQLException {
		if (hostUserDao == null) {
			hostUserDao = getDao(HostUser.class);
		}
		return hostUserDao;
	}

	public Dao<Location, Long> getLocationDao() throws SQLException {
		if (locationDao == null) {
			locationDao = getDao(Location.class);
		}
		return locationDao;
	}

	/**
	 * This runs only when the last holder closes. It clears both DAO fields and the static
	 * instance.
	 */
	@Override
	public void close() {
		synchronized (FaceMainDatabaseHelper.class) {
			if (usageCounter.decrementAndGet() == 0) {
				super.close();
				hostUserDao = null;
	            locationDao = null;
	            helper = null;
			}
		}
	}

	/**
	 * 查询是否本地数据库有保存用户
	 * 
	 * @return 有数据返回true，没有数据返回false
	 */
	public boolean isHostUserExist() {

		try {
			// Every HostUser row is loaded just to test that one exists.
			List<HostUser> list = getHostUserDao().queryForAll();
			if (list != null && list.size() > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<HostUser> queryAllHostUser() {
		List<HostUser> list = null;
		try {
			list = getHostUserDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 获取当前登录的用户（只有一个用户）
	 * 
	 * @return
	 */
	public HostUser queryHostUser() {
		HostUser hostUser = null;
		try {
			QueryBuilder<HostUser, Long> queryBuilder = getHostUserDao().queryBuilder();
			// queryForFirst returns the first row of an unordered query, or null when the table is
			// empty.
			hostUser = getHostUserDao().queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return hostUser;
	}

	/**
	 * 插入用户
	 * 
	 * @param hostUser
	 *            用户
	 * @return
	 */
	public int insertHostUser(HostUser hostUser) {
		int ret = -1;
		try {
			// This returns the rows inserted, or -1 when create throws.
			ret = getHostUserDao().create(hostUser);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 更新用户信息
	 * 
	 * @param hostUser
	 *            用户
	 * @return 成功返回1，失败返回-1
	 */
	public int updateHostUser(HostUser hostUser) {
		int ret = -1;
		try {
			// The row is matched by the hostUser's id field, and 0 means no row had that id.
			ret = getHostUserDao().update(hostUser);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 删除用户
	 * 
	 * @param hostUser
	 *            用户
	 * @return 成功返回1，失败返回-1
	 */
	public int deleteHostUser(HostUser hostUser) {
		int ret = -1;
		try {
			// This deletes the row matched by the hostUser's id field.
			ret = getHostUserDao().delete(hostUser);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	// ============================================================================
	// 操作location
	// ============================================================================

	public Location queryLocation() {
		Location location = null;
		try {
			QueryBuilder<Location, Long> queryBuilder = getLocationDao().queryBuilder();
			// The first row of an unordered query is returned, or null when no location is stored
			// or the query fails.
			location = getLocationDao().queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return location;
	}

	public int insertLocation(Location location) {
		int ret = -1;
		try {
			// This returns the rows inserted by create, or -1 on failure.
			ret = getLocationDao().create(location);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int updateLocation(Location location) {
		int ret = -1;
		try {
			// The row is matched by the location's id field, and 0 means no row had that id.
			ret = getLocationDao().update(location);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int deleteLocation(Location location) {
		int ret = -1;
		try {
			// This deletes the row matched by the location's id field.
			ret = getLocationDao().delete(location);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
