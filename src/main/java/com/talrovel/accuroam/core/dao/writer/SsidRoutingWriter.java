/*
 * Upserts SSID routing configurations (realm, routing prefix, user agent and redirect flag) into
 * ssid_routing in one pass over the list.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.SsidRoutingDao;
import com.talrovel.accuroam.core.dao.entity.RoutingConfig;

import java.util.List;

public class SsidRoutingWriter extends DaoWriter {
	private List<RoutingConfig> routings = null;
	private SsidRoutingDao routingTable = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return writeRows(db);
	}

	public SsidRoutingWriter(List<RoutingConfig> objs, SsidRoutingDao table) {
		this.routings = objs;
		this.routingTable = table;
	}

	public Void writeRows(SQLiteDatabase mDb) {
		String sql = "INSERT OR REPLACE INTO ssid_routing (ssid_routing_id, realm, routing_prefix, ua, ignore_redirects) VALUES (?, ?, ?, ?, ?);";
		SQLiteStatement statement = mDb.compileStatement(sql);

		for (RoutingConfig routing : routings) {
			statement.bindLong(1, routing.getRoutingId());
			// bindString rejects null, so realm, prefix and user agent must all be set on every
			// configuration.
			statement.bindString(2, routing.getRealm());
			statement.bindString(3, routing.getRoutingPrefix());
			statement.bindString(4, routing.getUserAgent());
			// The redirect flag is stored as 1 or 0.
			statement.bindLong(5, routing.isIgnoreRedirects() ? 1 : 0);
			statement.execute();
			// Clearing between rows stops a previous configuration's values from being reused.
			statement.clearBindings();
		}

		return null;
	}
}
