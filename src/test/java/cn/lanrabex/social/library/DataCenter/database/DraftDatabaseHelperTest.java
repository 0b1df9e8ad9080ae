/*
 * Checks that stored drafts are scoped by user id: listing, fetching by id and deleting each touch
 * only the owning user's rows.
 */
package cn.lanrabex.social.library.DataCenter.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.lanrabex.social.library.bean.MyDraft;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraftDatabaseHelperTest {

	private static MyDraft draft(long userId, String videoPath) {
		MyDraft draft = new MyDraft();
		draft.setUserId(userId);
		draft.setVideoPath(videoPath);
		draft.setTopicIds("3");
		return draft;
	}

	@Test
	public void draftsBelongToTheirUser() {
		DraftDatabaseHelper helper = DraftDatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
		MyDraft mine = draft(1, "/v/a.mp4");
		helper.insertMyDraft(mine);
		helper.insertMyDraft(draft(2, "/v/b.mp4"));

		assertEquals(1, helper.queryMyDrafts(1).size());
		// get_id is read after the insert, so the test relies on insertMyDraft filling in the
		// generated id. The same id asked for as user 2 yields null.
		assertEquals("3", helper.queryMyDraft(mine.get_id(), 1).getTopicIds());
		assertNull(helper.queryMyDraft(mine.get_id(), 2));

		// Deleting user 1's draft leaves user 2's draft in place.
		helper.deleteMyDraft(mine);
		assertEquals(0, helper.queryMyDrafts(1).size());
		assertEquals(1, helper.queryMyDrafts(2).size());
		helper.close();
	}
}
