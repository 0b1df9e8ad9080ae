/*
 * Keeps each host user's contact list in contact.db through ORMLite as UserInfo rows, and the
 * userRelationType column selects the group. The methods named for follows use 1, those for fans
 * use 2 and those for friends use 3. Callers get the shared instance from getHelper and must pair
 * every such call with one close, because the static usageCounter decides when the connection is
 * really released. Every query and write goes through the lazily cached DAO from getContactDao.
 * Each one catches SQLException, prints it and returns -1, 0, false or null. The "new" queries and
 * counts select rows whose databaseState is 0.
 */
package cn.lanrabex.social.library.DataCenter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanrabex.social.library.bean.ObvalinUser;
import cn.lanrabex.social.library.bean.UserInfo;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 联系人的数据库帮助类
 */
public class ContactDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "contact.db";
	/**
	 * When this is higher than the version stored in an existing contact.db, SQLiteOpenHelper
	 * calls onUpgrade with the stored number, and each step there is keyed to it.
	 */
	private static final int DATABASE_VERSION = 3;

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
	private static ContactDatabaseHelper helper = null;

	/**
	 * UserInfo的数据库访问对象
	 */
	private Dao<UserInfo, Long> contactDao = null;

	private Dao<ObvalinUser, Long> feinnouserDao = null;

	/**
	 * The constructor is private, so instances only come from getHelper.
	 */
	private ContactDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * This is synchronized on the class, which is the same lock close takes, so creating and
	 * counting cannot interleave with decrementing and resetting. For example, two getHelper calls
	 * and one close leave the counter at 1 and the connection open; the second close brings it to
	 * 0 and closes it.
	 */
	public static synchronized ContactDatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new ContactDatabaseHelper(context);
		}
		// The counter is incremented even when an existing instance is reused, so a reused helper
		// still needs its own close.
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// This runs only when contact.db does not exist yet and creates the UserInfo table from
		// the current class, so fresh installs never pass through onUpgrade. A failure is printed,
		// not rethrown.
		try {
			TableUtils.createTable(connectionSource, UserInfo.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The steps are separate ifs without else, so they run cumulatively. A version 1 database gets
	 * distanceDetail and then likeTime, while a version 2 database gets only likeTime. Each step
	 * catches its own SQLException, so one failed ALTER does not stop the next.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// 1 -> 2
		if (oldVersion < 2) {
			try {
				getContactDao().executeRaw("ALTER TABLE 'userinfo' ADD COLUMN distanceDetail double DEFAULT 0;");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// 2 - > 3
		if (oldVersion < 3)
		{
			try
			{
				getContactDao().executeRaw("ALTER TABLE 'userinfo' ADD COLUMN likeTime long DEFAULT 0;");
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The DAO is created on first use and cached until close resets it.
	 */
	public Dao<UserInfo, Long> getContactDao() throws SQLException {
		if (contactDao == null) {
			contactDao = getDao(UserInfo.class);
		}
		return contactDao;
	}

	public Dao<ObvalinUser, Long> getObvalinUserDao() throws SQLException {
		if (feinnouserDao == null) {
			feinnouserDao = getDao(ObvalinUser.class);
		}
		return feinnouserDao;
	}

	/**
	 * This decrements under the same class lock as getHelper. Only when the count reaches 0 does
	 * it close the connection and clear the static instance, so the next getHelper builds a fresh
	 * helper.
	 */
	@Override
	public void close() {
		synchronized (ContactDatabaseHelper.class) {
			if (usageCounter.decrementAndGet() == 0) {
				super.close();
				contactDao = null;
				helper = null;
			}
		}
	}

	/**
	 * 清空联系人库
	 * 
	 * @return 实际删除的条数，失败时为-1
	 */
	public int cleanContactList(long hostUserId) {
		// -1 survives only if getting the DAO or running the delete throws, which keeps failure
		// apart from a legitimate 0 rows deleted.
		int ret = -1;
		try {
			DeleteBuilder<UserInfo, Long> deleteBuilder = getContactDao().deleteBuilder();
			// This filters by host user alone, so rows of every relation type are removed, unlike
			// cleanFollowList and cleanFriendList.
			deleteBuilder.where().eq("hostUserId", hostUserId);
			ret = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 清空关注的联系人库
	 * 
	 * @return 实际删除的条数，失败时为-1
	 */
	public int cleanFollowList(long hostUserId) {
		int ret = -1;
		try {
			DeleteBuilder<UserInfo, Long> deleteBuilder = getContactDao().deleteBuilder();
			// Only rows with relation type 1 for this host user are deleted.
			deleteBuilder.where().eq("hostUserId", hostUserId).and().eq("userRelationType", 1);
			ret = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 清空好友的联系人库
	 * 
	 * @return 实际删除的条数，失败时为-1
	 */
	public int cleanFriendList(long hostUserId) {
		int ret = -1;
		try {
			DeleteBuilder<UserInfo, Long> deleteBuilder = getContactDao().deleteBuilder();
			// Only rows with relation type 3 for this host user are deleted.
			deleteBuilder.where().eq("hostUserId", hostUserId).and()
					.eq("userRelationType", 3);
			ret = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 根据userId查询联系人信息是否存在
	 * 
	 * @param hostUserId
	 *            主用户ID
	 * @param userId
	 *            联系人ID
	 * @return
	 */
	public boolean isExists(long hostUserId, long userId) {
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			// The whole matching list is loaded just to test that it is non-empty. A query failure
			// also ends in false, the same as no match.
			PreparedQuery<UserInfo> preparedQuery = queryBuilder.where().eq("userId", userId).and()
					.eq("hostUserId", hostUserId).prepare();
			List<UserInfo> list = getContactDao().query(preparedQuery);
			if (list != null && list.size() > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 是否以添加联系人
	 * 
	 * @param hostUserId
	 *            主用户ID
	 * @return
	 */
	public boolean hasFriend(long hostUserId) {

		// These are three separate queries. A null result from a failed query counts as empty, so
		// the result is true if any one list has a row.
		List<UserInfo> fans = queryFans(hostUserId);
		List<UserInfo> follows = queryFollows(hostUserId);
		List<UserInfo> friends = queryFriends(hostUserId);

		return (fans != null && fans.size() > 0) || (follows != null && follows.size() > 0)
				|| (friends != null && friends.size() > 0);
	}

	/**
	 * 添加联系人
	 * 
	 * @param contact
	 *            [in] 联系人对象
	 * @return 成功返回1，失败返回-1
	 */
	public int insertFriend(UserInfo contact) {
		int ret = -1;
		try {
			// ORMLite's create returns the number of rows inserted.
			ret = getContactDao().create(contact);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 更新联系人信息
	 * 
	 * @param contact
	 *            [in]联系人对象
	 * @return 成功返回1，失败返回-1
	 */
	public int updateFriend(UserInfo contact) {
		int ret = -1;
		try {
			// update matches the row by the entity's id field and returns the rows changed, which
			// is 0 if no row has that id.
			ret = getContactDao().update(contact);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 删除联系人
	 * 
	 * @param contact
	 *            [in] 要删除的联系人对象
	 * @return 成功返回1，失败返回-1
	 */
	public int deleteFriend(UserInfo contact) {
		int ret = -1;
		try {
			ret = getContactDao().delete(contact);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 根据ID查询联系人对象
	 * 
	 * @param hostUserId
	 *            [in] 主用户ID
	 * @param userId
	 *            [in] 联系人ID
	 * @return 不为空时成功，为null时失败
	 */
	public UserInfo queryFriendByUserId(long hostUserId, long userId) {
		UserInfo contact = null;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			PreparedQuery<UserInfo> preparedQuery = queryBuilder.where().eq("userId", userId).and()
					.eq("hostUserId", hostUserId).prepare();
			List<UserInfo> list = getContactDao().query(preparedQuery);
			if (list != null && list.size() > 0) {
				// No ordering is applied, so when several rows share the userId and host pair,
				// which one comes first is not fixed.
				contact = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return contact;
	}

	/**
	 * 查找所有粉丝
	 * 
	 * @return 成功返回获得接触人列表，失败为null
	 */
	public List<UserInfo> queryFans(long hostUserId) {
		List<UserInfo> list = null;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			// Ascending by localSaveTime, so the oldest saved fans come first. queryFriends orders
			// the same way, while the other list queries apply no order.
			queryBuilder.orderBy("localSaveTime",true);
			PreparedQuery<UserInfo> preparedQuery = queryBuilder.where().eq("userRelationType", 2)
					.and().eq("hostUserId", hostUserId).prepare();
			list = getContactDao().query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 获得粉丝数量
	 * 
	 * @return 联系人数量
	 */
	public long queryFansCount(long hostUserId) {
		long count = 0;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			queryBuilder.where().eq("userRelationType", 2).and()
					.eq("hostUserId", hostUserId);
			// setCountOf turns the prepared statement into a COUNT query, which countOf needs. On
			// failure the method returns 0, which looks the same as having no fans.
			queryBuilder.setCountOf(true);
			count = getContactDao().countOf(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 获得新的粉丝数量
	 * 
	 * @return 新的联系人数量
	 */
	public long queryNewFanCount(long hostUserId) {
		long count = 0;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			// The extra databaseState 0 term makes this count the same rows that queryNewFans
			// returns.
			queryBuilder.where().eq("databaseState", 0).and()
					.eq("userRelationType", 2).and().eq("hostUserId", hostUserId);
			queryBuilder.setCountOf(true);
			count = getContactDao().countOf(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 查找新的粉丝
	 * 
	 * @return 成功返回获得接触人列表，失败为null
	 */
	public List<UserInfo> queryNewFans(long hostUserId) {
		List<UserInfo> list = null;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			PreparedQuery<UserInfo> preparedQuery = queryBuilder.where().eq("databaseState", 0)
					.and().eq("userRelationType", 2).and().eq("hostUserId", hostUserId)
					.prepare();
			list = getContactDao().query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 查找所有关注人
	 * 
	 * @return 成功返回获得接触人列表，失败为null
	 */
	public List<UserInfo> queryFollows(long hostUserId) {
		List<UserInfo> list = null;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			PreparedQuery<UserInfo> preparedQuery = queryBuilder.where()
					.eq("userRelationType", 1).and().eq("hostUserId", hostUserId).prepare();
			list = getContactDao().query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 获得关注人数量
	 * 
	 * @return 关注人数量
	 */
	public long queryFollowsCount(long hostUserId) {
		long count = 0;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			queryBuilder.where().eq("userRelationType", 1).and()
					.eq("hostUserId", hostUserId);
			queryBuilder.setCountOf(true);
			count = getContactDao().countOf(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 查找新的关注人
	 * 
	 * @return 成功返回获得接触人列表，失败为null
	 */
	public List<UserInfo> queryNewFollows(long hostUserId) {
		List<UserInfo> list = null;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			// This uses the same three-term filter as queryNewFans, with relation type 1 in place
			// of 2.
			PreparedQuery<UserInfo> preparedQuery = queryBuilder.where().eq("databaseState", 0)
					.and().eq("userRelationType", 1).and().eq("hostUserId", hostUserId)
					.prepare();
			list = getContactDao().query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 查找所有好友
	 * 
	 * @return 成功返回获得接触人列表，失败为null
	 */
	public List<UserInfo> queryFriends(long hostUserId) {
		List<UserInfo> list = null;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			// Friends come back oldest first by localSaveTime, matching queryFans.
			queryBuilder.orderBy("localSaveTime",true);
			PreparedQuery<UserInfo> preparedQuery = queryBuilder.where().eq("userRelationType", 3)
					.and().eq("hostUserId", hostUserId).prepare();
			list = getContactDao().query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 查找新的好友
	 * 
	 * @param hostUserId
	 * @return
	 */
	public List<UserInfo> queryNewFriends(long hostUserId) {
		List<UserInfo> list = null;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			// These are the same rows that queryFriendsCount counts.
			PreparedQuery<UserInfo> preparedQuery = queryBuilder.where().eq("databaseState", 0)
					.and().eq("userRelationType", 3).and().eq("hostUserId", hostUserId)
					.prepare();
			list = getContactDao().query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 查找新的好友数量
	 * 
	 * @param hostUserId
	 * @return
	 */
	public long queryFriendsCount(long hostUserId) {
		long count = 0;
		try {
			QueryBuilder<UserInfo, Long> queryBuilder = getContactDao().queryBuilder();
			// The filter includes databaseState 0, so this counts the rows queryNewFriends
			// returns, not every friend that queryFriends lists.
			queryBuilder.where().eq("databaseState", 0).and()
					.eq("userRelationType", 3).and().eq("hostUserId", hostUserId);
			queryBuilder.setCountOf(true);
			count = getContactDao().countOf(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return count;
	}

}
