/*
 * Stands in for the hotspot data server (base_url, read by DataSync): serves the files of the data
 * folder stubs/data in the CSV form that DataSync parses - the file's etag (computed from its content)
 * on the first line, then the file - and the master list, computed from the files present. The help,
 * passport and EULA archives are made as .tar.gz from the folders help/<id> and eula/<id>. Every answer
 * carries an ETag header; a matching If-None-Match is answered 304. A missing file is a 404 (for
 * cluster/<geohash> the app takes that as an empty area). The paths asked for are kept in `requests`.
 */
package com.talrovel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class DataStub {

    /** Master list datatype and file of the single lists. */
    private static final String[][] LISTS = {{"country", "country"}, {"seed", "seed"}, {"seed_city", "seedcity"},
            {"venue_type", "venue"}, {"package_list", "package_list"}, {"ssid_info", "ssid_info"},
            {"ssid_routing", "ssid_routing"}, {"ssid_handling", "ssid_handling"}};

    /** Folders whose files (or, for archives, sub-folders) are master list rows with the name as id. */
    private static final String[] SETS = {"city", "ssid_routing_rule", "region", "help", "eula"};

    /** Paths asked for, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public static void install(StubServer stub) {
        requests.clear();
        final File dir = dataDir();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(dir, exchange);
            }
        };
        stub.http().createContext("/master", handler);
        stub.http().createContext("/config", handler);
        stub.http().createContext("/cluster/", handler);
        for (String[] list : LISTS) {
            stub.http().createContext("/" + list[1], handler);
        }
        for (String set : SETS) {
            stub.http().createContext("/" + set + "/", handler);
        }
    }

    private static void serve(File dir, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.add(path);
        byte[] data;
        if (path.equals("master")) {
            data = master(dir);
        } else if (path.endsWith(".tar.gz")) {
            data = archive(new File(dir, path.substring(0, path.length() - ".tar.gz".length())));
        } else {
            data = csv(new File(dir, path + ".csv"));
        }
        if (data == null) {
            StubServer.send(exchange, 404, "no such file: " + path);
            return;
        }
        String etag = "\"" + etag(data) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        // Only an exact match of the whole header gives a 304 here; a list of etags, a weak W/ tag
        // or "*" is answered 200 with the full body, whereas HTTP's If-None-Match rules count any
        // listed match, or "*", as not modified.
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            StubServer.send(exchange, 304, null, null);
            return;
        }
        StubServer.send(exchange, 200, path.endsWith(".tar.gz") ? "application/gzip" : "text/csv; charset=utf-8", data);
    }

    /** The etag on the first line of the master list, as now computed from the data folder. */
    static String masterEtag() throws IOException {
        String master = new String(master(dataDir()), StandardCharsets.UTF_8);
        return master.substring(0, master.indexOf('\n'));
    }

    /** The file with its etag as first line, or null when there is no such file. */
    private static byte[] csv(File file) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        return (etag(content) + "\n" + new String(content, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    /** One row per list, set file and archive present; each row's etag is the one its file is served with. */
    private static byte[] master(File dir) throws IOException {
        StringBuilder rows = new StringBuilder("master\ndatatype,id,etag,flag\n");
        for (String[] list : LISTS) {
            File file = new File(dir, list[1] + ".csv");
            if (file.isFile()) {
                rows.append(list[0]).append(",,").append(etag(Files.readAllBytes(file.toPath()))).append(",0\n");
            }
        }
        for (String set : SETS) {
            File[] files = new File(dir, set).listFiles();
            Arrays.sort(files);
            for (File file : files) {
                byte[] content = file.isDirectory() ? archive(file) : Files.readAllBytes(file.toPath());
                rows.append(set).append(',').append(file.getName().replace(".csv", "")).append(',')
                        .append(etag(content)).append(",0\n");
            }
        }
        byte[] body = rows.toString().getBytes(StandardCharsets.UTF_8);
        return (etag(body) + "\n" + rows).getBytes(StandardCharsets.UTF_8);
    }

    /** The files of a folder as a gzip'd tar (fixed times, so equal content gives equal bytes), or null. */
    private static byte[] archive(File folder) throws IOException {
        if (!folder.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes));
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            byte[] content = Files.readAllBytes(file.toPath());
            TarArchiveEntry entry = new TarArchiveEntry(file.getName());
            entry.setSize(content.length);
            entry.setModTime(0);
            tar.putArchiveEntry(entry);
            tar.write(content);
            tar.closeArchiveEntry();
        }
        tar.close();
        return bytes.toByteArray();
    }

    private static String etag(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** stubs/data of the project, looked for above the working folder and the class path entries. */
    private static File dataDir() {
        List<String> starts = new ArrayList<String>();
        starts.add(System.getProperty("user.dir"));
        starts.addAll(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (String start : starts) {
            for (File f = new File(start).getAbsoluteFile(); f != null; f = f.getParentFile()) {
                if (new File(f, "stubs/data").isDirectory()) {
                    return new File(f, "stubs/data");
                }
            }
        }
        throw new IllegalStateException("stubs/data not found");
    }
}
