/*
 * Stores and loads PackageEntity rows in the "package" table. insertAll writes a whole list inside
 * one transaction through a PackageWriter that is given this DAO, and getAll reads every row back
 * through runReadOnly. Both paths use fromCursor and toContentValues to map entity fields to
 * columns, which keeps a written entity and its read-back copy in step.
 */
package com.talrovel.accuroam.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrovel.accuroam.core.dao.entity.PackageEntity;
import com.talrovel.accuroam.core.dao.writer.DaoWriter;
import com.talrovel.accuroam.core.dao.writer.PackageWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps PackageEntity rows in the "package" table. Column names here must match those in toContentValues
 * so that a written row reads back unchanged.
 */
public final class PackageDao extends AbstractDao<PackageEntity> {

    public PackageDao(final Context context) {
        super(context);
    }

    @Override
    public String getTableName() {
        return "package";
    }

    @Override
    public List<PackageEntity> fromCursor(final Cursor cur) {
        // Returns an empty list, never null, when the cursor is null or has no rows.
        List<PackageEntity> res = new ArrayList<>();

        if (cur != null) {
            // Column indexes are looked up once by name before the loop, so the physical column
            // order of the table does not matter; getColumnIndex gives -1 for a name the cursor
            // lacks.
            int idIdx = cur.getColumnIndex("package_id");
            int nameIdx = cur.getColumnIndex("package_name");
            int descriptionIdx = cur.getColumnIndex("package_description");
            int subdescrIdx = cur.getColumnIndex("package_description_subtext");
            int currencyIdx = cur.getColumnIndex("currency_code");
            int dispCurrencyIdx = cur.getColumnIndex("displayed_currency");
            int amountIdx = cur.getColumnIndex("amount");

            // moveToFirst returns false on an empty cursor, so the do-while body runs only when at
            // least one row exists, and each pass builds a fresh entity for the current row.
            if (cur.moveToFirst()) {
                do {
                    PackageEntity pkg = new PackageEntity();
                    pkg.setPackageId(cur.getInt(idIdx));
                    pkg.setName(cur.getString(nameIdx));
                    pkg.setDescription(cur.getString(descriptionIdx));
                    pkg.setDescriptionSubtext(cur.getString(subdescrIdx));
                    pkg.setCurrencyCode(cur.getString(currencyIdx));
                    pkg.setDisplayedCurrency(cur.getString(dispCurrencyIdx));
                    pkg.setAmount(cur.getString(amountIdx));
                    res.add(pkg);
                } while (cur.moveToNext());
            }
        }

        return res;
    }

    @Override
    public ContentValues toContentValues(final PackageEntity item) {
        ContentValues res = new ContentValues();
        // Every field is put, including package_id, so the stored row keeps the id the entity
        // carries.
        res.put("package_id", item.getPackageId());
        res.put("package_name", item.getName());
        res.put("package_description", item.getDescription());
        res.put("package_description_subtext", item.getDescriptionSubtext());
        res.put("currency_code", item.getCurrencyCode());
        res.put("displayed_currency", item.getDisplayedCurrency());
        res.put("amount", item.getAmount());
        return res;
    }

    public void insertAll(final List<PackageEntity> items) {
        // All items go to one PackageWriter and are written inside a single runInTransaction call.
        runInTransaction(new PackageWriter(items, this));
    }

    public List<PackageEntity> getAll() {
        return runReadOnly(new DaoWriter<List<PackageEntity>>() {
            @Override
            public List<PackageEntity> execute(final SQLiteDatabase db) {
                List<PackageEntity> res = new ArrayList<>();

                // All-null arguments select every column of every row with no filter or ordering,
                // so list order is whatever SQLite returns.
                Cursor cursor = db.query(getTableName(),
                        null,
                        null,
                        null,
                        null,
                        null,
                        null);

                try {
                    if (cursor != null) {
                        res = fromCursor(cursor);
                    }
                } finally {
                    // Closing in finally releases the cursor even when mapping throws.
                    cursor.close();
                }

                return res;
            }
        });
    }
}
