/*
 * Stores MyDraft rows in draft.db through ORMLite, looked up per userId by _id or videoPath.
 * getHelper hands out a lazily built static instance with no usage count, so close always shuts
 * the connection and clears it for every caller. Every method goes through the cached DAO from
 * getMyDraftDao, prints any SQLException and returns -1, false or null.
 */
package cn.lanrabex.social.library.DataCenter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.lanrabex.social.library.bean.MyDraft;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DraftDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "draft.db";
	/**
	 * Files stored below version 2 receive the topicIds and tagIds columns in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * 帮助类实例
	 */
	private static DraftDatabaseHelper helper = null;

	/**
	 * MyDraft的数据库访问对象
	 */
	private Dao<MyDraft, Long> dao = null;

	private DraftDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DraftDatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DraftDatabaseHelper(context);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, MyDraft.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		if (oldVersion < 2)
		{
			try
			{
				// Both ALTERs share one try, so if the first throws, tagIds is never added for
				// that file.
				getMyDraftDao().executeRaw("ALTER TABLE 'mydraft' ADD COLUMN topicIds TEXT;");
				getMyDraftDao().executeRaw("ALTER TABLE 'mydraft' ADD COLUMN tagIds TEXT;");
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}

	public Dao<MyDraft, Long> getMyDraftDao() throws SQLException {
		if (dao == null) {
			dao = getDao(MyDraft.class);
		}
		return dao;
	}

	@Override
	public void close() {
		// This closes unconditionally and resets the DAO and the static instance, so later calls
		// must go through getHelper again.
		super.close();
		dao = null;
		helper = null;
	}

	/**
	 * This checks the table across all users, not per userId, by loading every row.
	 */
	public boolean isExists() {

		try {
			QueryBuilder<MyDraft, Long> queryBuilder = getMyDraftDao()
					.queryBuilder();
			PreparedQuery<MyDraft> preparedQuery = queryBuilder.prepare();
			List<MyDraft> list = getMyDraftDao().query(preparedQuery);
			if (list != null && list.size() > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 添加草稿
	 * @param draft
	 * @return
	 */
	public int insertMyDraft(MyDraft draft) {
		int ret = -1;
		try {
			// ORMLite's create returns the number of rows inserted, or -1 here if it threw.
			ret = getMyDraftDao().create(draft);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 更新
	 * 
	 * @return
	 */
	public int updateMyDraft(MyDraft draft) {
		int ret = -1;
		try {
			// The row is matched by the draft's id field, and 0 rows means none had that id.
			ret = getMyDraftDao().update(draft);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 删除单条草稿
	 */
	public int deleteMyDraft(MyDraft draft) {
		int ret = -1;
		try {
			// This deletes by the draft's id field.
			ret = getMyDraftDao().delete(draft);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 全部删除
	 */
	public int cleanMyDrafts() {
		int ret = -1;
		try {
			// There is no where clause, so drafts of every user are deleted.
			DeleteBuilder<MyDraft, Long> deleteBuilder = getMyDraftDao().deleteBuilder();
			ret = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Both terms must match, so a draft whose _id belongs to another userId is not returned. The
	 * first matching row is used, or null.
	 */
	public MyDraft queryMyDraft(int id,long userId) {
		MyDraft draft = null;
		try {
			QueryBuilder<MyDraft, Long> queryBuilder = getMyDraftDao().queryBuilder();
			PreparedQuery<MyDraft> preparedQuery = queryBuilder.where().eq("userId", userId).and()
					.eq("_id", id).prepare();
			List<MyDraft> msgs = getMyDraftDao().query(preparedQuery);
			if (msgs != null && msgs.size() > 0) {
				draft = msgs.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return draft;
	}

	/**
	 * Several drafts of one user can share a videoPath, so a list is returned. It is null only on
	 * a query failure.
	 */
	public List<MyDraft> queryMyDraft(String videoPath, long userId) {
		List<MyDraft> list = null;
		try {
			QueryBuilder<MyDraft, Long> queryBuilder = getMyDraftDao().queryBuilder();
			PreparedQuery<MyDraft> preparedQuery = queryBuilder.where().eq("userId", userId).and()
					.eq("videoPath", videoPath).prepare();
			list = getMyDraftDao().query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<MyDraft> queryMyDrafts(long userId) {
		List<MyDraft> list = null;
		try {
			QueryBuilder<MyDraft, Long> queryBuilder = getMyDraftDao().queryBuilder();
			// All drafts of the user, in no fixed order.
			PreparedQuery<MyDraft> preparedQuery = queryBuilder.where().eq("userId", userId).prepare();
			list = getMyDraftDao().query(preparedQuery);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

}
