/*
 * Upserts per-SSID settings into ssid_info, including priority, EAP failure counters and flags,
 * and the ids of the setting's handling and routing rule rows.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.SsidInfoDao;
import com.talrovel.accuroam.core.dao.entity.SsidSetting;

import java.util.List;

public class SsidInfoWriter extends DaoWriter {
	private static final String TAG = AccuRoamPreferences
			.getTag(SsidInfoWriter.class);
	private List<SsidSetting> infos = null;
	private SsidInfoDao infoTable = null;

	@Override
	public Object execute(SQLiteDatabase db) {
		return writeRows(db);
	}

	public SsidInfoWriter(List<SsidSetting> infos, SsidInfoDao table) {
		this.infos = infos;
		this.infoTable = table;
	}

	public Void writeRows(SQLiteDatabase mDb) {
		String sql = "INSERT OR REPLACE INTO ssid_info (ssid_id, ssid, ssid_priority, eap_consecutive_fails, eap_wifi_config_zap, eap_failed, ssid_handling_id, ssid_routing_rule_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
		// One compiled statement serves the whole list and is rebound for each setting.
		SQLiteStatement statement = mDb.compileStatement(sql);

		for (SsidSetting info : infos) {
			statement.bindLong(1, info.getSsidId());
			// bindString throws on null, so every setting needs a non-null SSID.
			statement.bindString(2, info.getSsid());
			statement.bindLong(3, info.getSsidPriority());
			statement.bindLong(4, info.getEapConsecutiveFails());
			// The two flags become 1 or 0, since SQLite stores booleans as integers.
			statement.bindLong(5, (info.isEapWifiConfigZap() ? (long) 1 : (long) 0));
			statement.bindLong(6, (info.isEapFailed() ? (long) 1 : (long) 0));
			statement.bindLong(7, info.getHandlingId());
			// A row that conflicts on a unique column is replaced whole, so no column keeps its
			// old value.
			statement.bindLong(8, info.getRoutingRule());
			statement.execute();
			statement.clearBindings();
		}

		return null;
	}
}
