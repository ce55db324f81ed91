/*
 * Upserts a list of package entities into the package table through one compiled INSERT OR REPLACE
 * statement that is reused for every entry; a row that clashes with an existing one on a unique
 * key is replaced.
 */
package com.talrovel.accuroam.core.dao.writer;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talrovel.accuroam.core.dao.PackageDao;
import com.talrovel.accuroam.core.dao.entity.PackageEntity;

import java.util.List;

public class PackageWriter extends DaoWriter {
	private List<PackageEntity> packages = null;
	private PackageDao table = null;
	
	@Override
	public Object execute(SQLiteDatabase db) {
		return write(db);
	}
	
	public PackageWriter(List<PackageEntity> packages, PackageDao table) {
		this.packages = packages;
		this.table = table;
	}
	
	public Void write(SQLiteDatabase db) {
		String query = "INSERT OR REPLACE INTO " + "package"
				+ " (package_id, package_name, package_description, package_description_subtext, currency_code, displayed_currency, amount) VALUES "
				+ "(?, ?, ?, ?, ?, ?, ?);";
		SQLiteStatement statement = db.compileStatement(query);

		for (PackageEntity packageEntity : packages) {
			statement.bindLong(1, packageEntity.getPackageId());
			statement.bindString(2, packageEntity.getName());
			statement.bindString(3, packageEntity.getDescription());
			statement.bindString(4, packageEntity.getDescriptionSubtext());
			statement.bindString(5, packageEntity.getCurrencyCode());
			statement.bindString(6, packageEntity.getDisplayedCurrency());
			// amount is bound as a string rather than a number, and bindString throws
			// IllegalArgumentException on null, as it does for the other five text fields.
			statement.bindString(7, packageEntity.getAmount());
			
			statement.execute();
			statement.clearBindings();
		}
		return null;
	}
}
