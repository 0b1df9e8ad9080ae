/*
 * Checks that each database helper restores columns added after schema version 1. assertUpgrades
 * strips the named columns, marks the file as version 1, reopens it through the helper so its
 * upgrade path runs, and then lists which of the columns are present again.
 */
package cn.lanrabex.social.library.DataCenter.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	/** Rolls the helper's database back to version 1 without the given table.column columns, reopens it and checks they are back. */
	private static void assertUpgrades(Supplier<? extends OrmLiteSqliteOpenHelper> helper, String... columns) {
		OrmLiteSqliteOpenHelper h = helper.get();
		SQLiteDatabase db = h.getWritableDatabase();
		// Each "table.column" becomes one statement, e.g. "userinfo.likeTime" gives ALTER TABLE
		// userinfo DROP COLUMN likeTime; this needs an SQLite that supports DROP COLUMN.
		for (String column : columns)
			db.execSQL("ALTER TABLE " + column.replace(".", " DROP COLUMN "));
		// With the stored version lowered to 1, the next open sees an upgrade. The helper is
		// closed first so that open happens afresh.
		db.setVersion(1);
		h.close();
		h = helper.get();
		db = h.getWritableDatabase();
		List<String> found = new ArrayList<>();
		for (String column : columns) {
			String[] part = column.split("\\.");
			// Only the column names matter here, because getColumnIndex returns -1 for a column
			// the table lacks.
			Cursor cursor = db.rawQuery("SELECT * FROM " + part[0], null);
			if (cursor.getColumnIndex(part[1]) >= 0)
				found.add(column);
			cursor.close();
		}
		h.close();
		// Comparing lists also requires the columns to come back in the order they were given.
		assertEquals(Arrays.asList(columns), found);
	}

	@Test
	public void oldDatabasesGainTheNewColumns() {
		Context context = RuntimeEnvironment.getApplication();
		assertUpgrades(() -> ContactDatabaseHelper.getHelper(context), "userinfo.distanceDetail", "userinfo.likeTime");
		assertUpgrades(() -> NearDatabaseHelper.getHelper(context), "userinfo.distanceDetail", "userinfo.likeTime");
		assertUpgrades(() -> ChatStatDatabaseHelper.getHelper(context), "userinfo.likeTime");
		assertUpgrades(() -> FaceMessageDatabaseHelper.getHelper(context), "sendimpushcontent.ref", "faceimconversation.draftTxt");
		assertUpgrades(() -> DiscoverDatabaseHelper.getHelper(context), "topicbean.describes");
		assertUpgrades(() -> DraftDatabaseHelper.getHelper(context), "mydraft.topicIds", "mydraft.tagIds");
		assertUpgrades(() -> VideoDatabaseHelper.getHelper(context), "video.videoPlayNum");
	}
}
