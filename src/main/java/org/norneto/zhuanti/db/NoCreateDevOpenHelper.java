/*
 * Keeps DevOpenHelper's drop-on-upgrade path, but its empty onCreate makes no tables on a new
 * database or after an upgrade drops them.
 */
package org.norneto.zhuanti.db;

import android.content.Context;

public class NoCreateDevOpenHelper extends DaoMaster.DevOpenHelper {

	public NoCreateDevOpenHelper(Context context, String name) {
		super(context, name);
	}

	/** Creates no tables. */
	@Override
	public void onCreate(org.greenrobot.greendao.database.Database db) {
	}
}
