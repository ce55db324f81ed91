/*
 * Reads a comma-separated response with an optional preamble from a stream. When a header is
 * expected, the constructor takes an etag line, an optional "META:" line and a datatype line
 * straight from the BufferedReader, then the CSVReader over the same reader takes the column-name
 * row. Rows after that are read on demand. Checked read failures are rethrown unchecked through
 * sneakyThrow.
 */
package com.talrovel.accuroam.core.support;

import com.talrovel.accuroam.core.AccuRoamPreferences;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ResponseParser {
    private static final String TAG = AccuRoamPreferences.getTag(ResponseParser.class);
    public static final char QUOTE = "\"".charAt(0);
    public static final char SEPARATOR = ",".charAt(0);
    protected List<String> headers;
    protected CSVReader csvReader;
    protected String etag;
    protected String datatype;
    protected String meta;
    protected int columnCount;

    /**
     * The preamble is read with readLine before the first CSVReader read, so it is never parsed as
     * CSV; with expectHeader false the first line is taken as the column names.
     */
    public ResponseParser(InputStream anInputStream, boolean expectHeader) {
        BufferedReader br = new BufferedReader(new InputStreamReader(anInputStream));
        this.csvReader = new CSVReader(br, SEPARATOR, QUOTE);
        if(expectHeader) {
            this.readEtag(br);
            this.readDatatype(br);
        }
        this.readHeaders();
    }

    /**
     * An empty stream makes readLine return null, so trim throws NullPointerException, which is
     * rethrown unchanged.
     */
    public void readEtag(BufferedReader br) {
        try {
            this.etag = br.readLine().trim();
            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "etag = " + this.etag);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void readDatatype(BufferedReader br) {
        // An optional "META:" line may come before the datatype line
        try {
            String lineDatatypeMeta = br.readLine();
            if (lineDatatypeMeta.startsWith("META:")) {
                // The meta text is kept untrimmed: "META:abc" gives "abc", and a missing meta line
                // gives an empty string.
                this.meta = lineDatatypeMeta.substring("META:".length());
                lineDatatypeMeta = br.readLine();
            } else {
                this.meta = "";
            }

            this.datatype = lineDatatypeMeta.trim();
            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "datatype = " + this.datatype);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Header names are trimmed and columnCount follows the list size; at end of input readNext
     * returns null and entries.length throws.
     */
    public void readHeaders() {
        this.headers = new ArrayList();
        String[] entries;
        try {
            entries = this.csvReader.readNext();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }

        for(int i = 0; i < entries.length; ++i) {
            this.headers.add(entries[i].trim());
        }

        this.columnCount = this.headers.size();
    }

    public List<String[]> readRows(int maxRows) {
        List<String[]> rows = new ArrayList();

        int rowCount = 0;
        do {
            String[] row;
            try {
                row = this.csvReader.readNext();
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
            if (row == null) {
                break;
            }
            rows.add(row);
        } while (++rowCount <= maxRows);

        // Null, not an empty list, when the first read finds no rows; otherwise rowCount equals
        // the number of rows added.
        if(rowCount == 0) {
            return null;
        } else {
            if (AppLog.infoEnabled) {
                AppLog.logInfo(TAG, "Parsed " + rowCount + " rows");
            }

            return rows;
        }
    }

    /**
     * Returns, per key, the matching header index or -1; matching is exact and case-sensitive
     * against trimmed headers, and with duplicates the last wins, so headers id,name,id give 2 for
     * "id".
     */
    public int[] columnIndexes(String[] aKeyFields) {
        int[] columns = new int[aKeyFields.length];

        for(int overallRow1 = 0; overallRow1 < aKeyFields.length; ++overallRow1) {
            columns[overallRow1] = -1;

            for(int row1Column = 0; row1Column < this.headers.size(); ++row1Column) {
                if(aKeyFields[overallRow1].equals(this.headers.get(row1Column))) {
                    columns[overallRow1] = row1Column;
                }
            }
        }

        return columns;
    }

    public String getEtag() {
        return this.etag;
    }

    public String getMeta() {
        return this.meta;
    }

    /**
     * Reads every remaining row in one call and leaves the reader at end of input.
     */
    public List<String[]> readRow() {
        new ArrayList();
        List<String[]> row;
        try {
            row = this.csvReader.readAll();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return row != null? row : null;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original exception propagates as-is; the
        // method never returns, and its return type only lets callers write throw.
        throw (T) thrown;
    }
}
