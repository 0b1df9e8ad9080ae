/*
 * Caches TopicBean rows in discover.db through ORMLite. None of the queries filter the rows.
 * getHelper returns a lazily built static instance with no usage count, so any close shuts the
 * connection and clears the instance for every holder, and the next getHelper creates a new
 * helper. All the methods use the cached DAO from getTopicDao and turn SQLException into a printed
 * trace plus -1, false or null.
 */
package cn.lanrabex.social.library.DataCenter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanrabex.social.library.bean.TopicBean;
import cn.lanrabex.social.library.bean.TopicList;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * 话题的数据库帮助类
 */
public class DiscoverDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "discover.db";
	/**
	 * Existing files below this version pass through onUpgrade, and new files get the full table
	 * from onCreate.
	 */
	private static final int DATABASE_VERSION = 2;


	/**
	 * 帮助类实例
	 */
	private static DiscoverDatabaseHelper helper = null;

	/**
	 * TopicBean的数据库访问对象
	 */
	private Dao<TopicBean, Long> topicDao = null;

	private DiscoverDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DiscoverDatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DiscoverDatabaseHelper(context);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, TopicBean.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Only a version 1 file needs the describes column. createTable in onCreate builds new
		// tables from TopicBean's current fields.
		if (oldVersion < 2)
		{
			//add describes
			try {
				getTopicDao().executeRaw("ALTER TABLE 'topicbean' ADD COLUMN describes TEXT;");
			} catch (SQLException e){
				e.printStackTrace();
			}
		}
	}

	public Dao<TopicBean, Long> getTopicDao() throws SQLException {
		if (topicDao == null) {
			topicDao = getDao(TopicBean.class);
		}
		return topicDao;
	}

	/**
	 * This runs unconditionally, with no counting. It closes the connection, drops the cached DAO
	 * and clears the static instance.
	 */
	@Override
	public void close() {
		super.close();
		topicDao = null;
		helper = null;
	}

	/**
	 * 查询是否本地数据库有保存话题
	 * 
	 * @return 有数据返回true，没有数据返回false
	 */
	public boolean isExists() {

		// All rows are loaded to test that at least one exists, and a query failure reports false.
		try {
			QueryBuilder<TopicBean, Long> queryBuilder = getTopicDao().queryBuilder();
			PreparedQuery<TopicBean> preparedQuery = queryBuilder.prepare();
			List<TopicBean> list = getTopicDao().query(preparedQuery);
			if (list != null && list.size() > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	public int insertTopic(TopicBean topic) {
		int ret = -1;
		try {
			ret = getTopicDao().create(topic);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Each topic is created separately, and a failure on one is printed while the loop continues
	 * with the next. A partly failed call can therefore leave only some topics stored, and nothing
	 * is returned to show it.
	 */
	public void insertTopics(TopicList topicList)
	{
		for (int i=0;i<topicList.getTopics().size();i++)
		{
			try
			{
				getTopicDao().create(topicList.getTopics().get(i));
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	public int updateTopic(TopicBean topic) {
		int ret = -1;
		try {
			ret = getTopicDao().update(topic);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public int deleteTopic(TopicBean topic) {
		int ret = -1;
		try {
			ret = getTopicDao().delete(topic);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * With no where clause this deletes every topic row and returns the count deleted, or -1 on
	 * failure.
	 */
	public int cleanTopicList() {
		int ret = -1;
		try {
			DeleteBuilder<TopicBean, Long> deleteBuilder = getTopicDao().deleteBuilder();
			ret = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}


	/**
	 * The query has no ordering, so the row returned is whichever the database yields first, or
	 * null when the table is empty or the query fails.
	 */
	public TopicBean queryTopic() {
		TopicBean topic = null;
		try {
			QueryBuilder<TopicBean, Long> queryBuilder = getTopicDao().queryBuilder();
			PreparedQuery<TopicBean> preparedQuery = queryBuilder.prepare();
			List<TopicBean> list = getTopicDao().query(preparedQuery);
			if (list != null && list.size() > 0) {
				topic = list.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return topic;
	}

	/**
	 * queryForAll returns every stored topic, and the result is null only when the query throws.
	 */
	public List<TopicBean> queryTopics() {
		List<TopicBean> list = null;
		try {
			list = getTopicDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}


}
