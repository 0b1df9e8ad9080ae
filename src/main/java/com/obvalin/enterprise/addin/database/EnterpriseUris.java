/*
 * Shared uris and type codes for the enterprize_addrbook table. localUri reaches the stored copy
 * and memUri the memory copy, and the LEVEL_ values tag company, department, employee and
 * letter-index rows.
 */
package com.obvalin.enterprise.addin.database;

import android.net.Uri;

public class EnterpriseUris {
	public static final Uri localUri = Uri.parse("content://com.obvalin.teatalkavsdk.guagua.user/enterprize_addrbook?notify=true");
	public static final Uri memUri = Uri.parse("content://com.obvalin.enterprise.addin.mem/enterprize_addrbook?notify=true");

	public static final int LEVEL_COMPANY = 1;
	public static final int LEVEL_DEPT = 2;
	public static final int LEVEL_EMP = 3;
	public static final int LEVEL_ASCII = 4;
	public static final long UNASSIGN_DEPT_ID = -1L;
	public static final int INVALID_ID = -2;

	/**
	 * Accepts 1 to 4: 3 passes, while 0 and 5 fail.
	 */
	public static boolean isValidType(short type) {
		return type >= LEVEL_COMPANY && type <= LEVEL_ASCII;
	}

	/**
	 * Only -2 is rejected, so UNASSIGN_DEPT_ID (-1) and 0 both count as valid.
	 */
	public static boolean isValidId(long id) {
		return id != INVALID_ID;
	}
}
