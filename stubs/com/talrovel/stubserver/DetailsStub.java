/*
 * Stands in for the hotspot details server (config_hotspot_details_server_url, read by
 * DataSync.loadHotspotInfo) and the map tile server (config_mapview_osm_tiles_url, read by osmdroid).
 * Details: GET /hotspot-details/?hs_id=3,7, is answered with the CSV the app parses (header row, then
 * one row per id found) from the hotspots of the data folder stubs/data: the seed hotspots (seed.csv,
 * with their city and country from seedcity.csv / city/*.csv and country.csv) and the cluster
 * details files (cluster/<geohash>_d.csv, venue type from the cluster file beside them). Ids not
 * found are left out. Tiles: every /tiles/<z>/<x>/<y>.png is the one placeholder tile stubs/data/tile.png
 * (the map art is missing, DEVELOPERS.md). The ids and tiles asked for are kept in `requests`.
 */
package com.talrovel.stubserver;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetailsStub {

    /** The columns of a details reply, in the order HotspotDetails.columnNames names them. */
    private static final String[] COLUMNS = {"hotspot_id", "display_name", "venue_type", "address", "phone", "url", "city", "country"};

    /** Request paths with their query, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public static void install(StubServer stub) {
        requests.clear();
        final File dir = dataDir();
        stub.http().createContext("/hotspot-details", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                String query = exchange.getRequestURI().getQuery();
                Map<String, String[]> hotspots = hotspots(dir);
                StringWriter out = new StringWriter();
                CSVWriter csv = new CSVWriter(out);
                csv.writeNext(COLUMNS);
                if (query != null && query.startsWith("hs_id=")) {
                    for (String id : query.substring(6).split(",")) {
                        if (hotspots.containsKey(id.trim())) {
                            csv.writeNext(hotspots.get(id.trim()));
                        }
                    }
                }
                csv.close();
                StubServer.send(exchange, 200, "text/csv; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        stub.http().createContext("/tiles/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().getPath());
                StubServer.send(exchange, 200, "image/png", Files.readAllBytes(new File(dir, "tile.png").toPath()));
            }
        });
    }

    /** Rows of the details reply by hotspot id, read from the data folder as it is now. */
    private static Map<String, String[]> hotspots(File dir) throws IOException {
        Map<String, String> countries = names(read(new File(dir, "country.csv")), "country_id", "name");
        Map<String, String[]> cities = new HashMap<>();
        List<File> cityFiles = new ArrayList<>(files(new File(dir, "city")));
        cityFiles.add(new File(dir, "seedcity.csv"));
        for (File file : cityFiles) {
            List<String[]> rows = read(file);
            int id = column(rows, "city_id"), name = column(rows, "name"), country = column(rows, "country_id");
            String fileCountry = file.getParentFile().getName().equals("city") ? file.getName().replace(".csv", "") : null;
            for (String[] row : rows.subList(Math.min(1, rows.size()), rows.size())) {
                String countryId = country >= 0 ? row[country] : fileCountry;
                cities.put(row[id], new String[]{row[name], countries.get(countryId)});
            }
        }
        Map<String, String[]> hotspots = new HashMap<>();
        List<String[]> seeds = read(new File(dir, "seed.csv"));
        if (!seeds.isEmpty()) {
            int id = column(seeds, "seedhotspot_id"), name = column(seeds, "display_name"),
                    venue = column(seeds, "venue_type_id"), address = column(seeds, "address"),
                    phone = column(seeds, "phone"), url = column(seeds, "url"), city = column(seeds, "city_id");
            for (String[] row : seeds.subList(1, seeds.size())) {
                String[] place = cities.containsKey(row[city]) ? cities.get(row[city]) : new String[]{"", ""};
                hotspots.put(row[id], new String[]{row[id], row[name], row[venue], row[address], row[phone], row[url],
                        place[0], place[1]});
            }
        }
        for (File file : files(new File(dir, "cluster"))) {
            if (!file.getName().endsWith("_d.csv")) {
                continue;
            }
            List<String[]> main = read(new File(dir, "cluster/" + file.getName().replace("_d.csv", ".csv")));
            Map<String, String> venueIds = names(main, "cluster_id", "venue_type_id");
            List<String[]> rows = read(file);
            int id = column(rows, "hs_id"), name = column(rows, "display_name"), address = column(rows, "address"),
                    city = column(rows, "city"), country = column(rows, "country");
            for (String[] row : rows.subList(Math.min(1, rows.size()), rows.size())) {
                String venue = venueIds.containsKey(row[id]) ? venueIds.get(row[id]) : "0";
                hotspots.put(row[id], new String[]{row[id], row[name], venue, row[address], "", "",
                        city >= 0 ? row[city] : "", country >= 0 ? row[country] : ""});
            }
        }
        return hotspots;
    }

    /** The CSV rows of a data file from its header row on (the datatype and META lines skipped). */
    private static List<String[]> read(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (!file.isFile()) {
            return rows;
        }
        CSVReader reader = new CSVReader(new FileReader(file));
        try {
            String[] row;
            while ((row = reader.readNext()) != null) {
                if (rows.isEmpty() && (row.length < 2 || row[0].startsWith("META:"))) {
                    continue;
                }
                for (int i = 0; i < row.length; i++) {
                    row[i] = row[i].trim();
                }
                rows.add(row);
            }
        } finally {
            reader.close();
        }
        return rows;
    }

    private static int column(List<String[]> rows, String name) {
        return rows.isEmpty() ? -1 : Arrays.asList(rows.get(0)).indexOf(name);
    }

    private static Map<String, String> names(List<String[]> rows, String key, String value) {
        Map<String, String> map = new HashMap<>();
        int k = column(rows, key), v = column(rows, value);
        for (String[] row : v < 0 ? new ArrayList<String[]>() : rows.subList(1, rows.size())) {
            map.put(row[k], row[v]);
        }
        return map;
    }

    private static List<File> files(File folder) {
        File[] files = folder.listFiles();
        return files == null ? new ArrayList<File>() : Arrays.asList(files);
    }

    private static File dataDir() {
        for (String start : (System.getProperty("user.dir") + File.pathSeparator + System.getProperty("java.class.path"))
                .split(File.pathSeparator)) {
            for (File f = new File(start).getAbsoluteFile(); f != null; f = f.getParentFile()) {
                if (new File(f, "stubs/data").isDirectory()) {
                    return new File(f, "stubs/data");
                }
            }
        }
        throw new IllegalStateException("stubs/data not found");
    }
}
