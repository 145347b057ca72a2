/*
 * The constructor reads the sample JSON with Gson and builds every served byte array at once,
 * wrapping any failure in a RuntimeException. Order matters: moreBannerSets is filled before the
 * banner descriptor copies the first set into each further set, and issues are built before the
 * catalog, which finds each issue again by code and reads its id, page count and preview flags.
 * Building an issue also fills the shared covers map and writes a temporary SQLite file that is
 * read back into issue.db and then deleted. Page PDFs, rasters and covers are drawn from each page
 * title in the magazine's colour.
 */
package com.valnovex.host;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * What the content server stand-in serves, built at start from the sample description
 * (stubs/sample/sample.json): the catalog SQLite file (schema in CatalogDataSource), per issue the
 * descriptor zip (issue.db as IssueDataSource reads it, index.json), a one-page PDF and a JPEG
 * raster per page, covers, the raster, search data, articles, extras and pages zips, the tools zip,
 * the configuration tar and the advertising descriptor.
 */
@SuppressWarnings("unchecked")
public class SampleContent {

    /** An issue of the sample and its files. */
    public static class Issue {
        public long id;
        public String code, sku, label, magazine;
        public boolean free;
        public List<Integer> preview = new ArrayList<Integer>();
        public List<byte[]> pdfs = new ArrayList<byte[]>();
        byte[] descriptorZip, rasterZip, termsZip, articlesZip, extrasZip, pagesZip;

        /** Every page PDF one after the other, or only the preview pages. */
        byte[] pages(boolean all) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int n = 1; n <= pdfs.size(); n++) {
                if (all || preview.contains(n)) {
                    out.write(pdfs.get(n - 1), 0, pdfs.get(n - 1).length);
                }
            }
            return out.toByteArray();
        }
    }

    public final String appId;
    public final int configurationVersion;
    public final long startMillis = System.currentTimeMillis();
    public final List<Issue> issues = new ArrayList<Issue>();
    public final List<String> subscriptionSkus = new ArrayList<String>();
    /** coupon or external subscription code to the sku it opens */
    public final Map<String, String> codes = new HashMap<String, String>();
    final Map<String, byte[]> covers = new HashMap<String, byte[]>();
    final byte[] catalog, toolsZip, configurationTar, bannerDescriptor;
    final String bannerSet, bannerFile, bannerText;
    /** the sample's further banner sets ("moreSets") by name: the first set's banners under their own weight, time window, colour and text */
    final Map<String, Map<String, Object>> moreBannerSets = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Object> sample;
    /** RSS feed of the sample's "news" */
    final byte[] newsRss;

    public SampleContent(File description) {
        try {
            sample = new Gson().fromJson(new String(Files.readAllBytes(description.toPath()), StandardCharsets.UTF_8), Map.class);
            appId = (String) sample.get("appId");
            configurationVersion = ((Number) sample.get("configurationVersion")).intValue();
            for (Map<String, Object> s : list("subscriptions")) {
                subscriptionSkus.add((String) s.get("sku"));
            }
            Map<String, Object> banner = (Map<String, Object>) sample.get("banner");
            bannerSet = (String) banner.get("set");
            bannerFile = (String) banner.get("file");
            bannerText = (String) banner.get("text");
            if (banner.containsKey("moreSets")) {
                for (Map<String, Object> more : (List<Map<String, Object>>) banner.get("moreSets")) {
                    moreBannerSets.put((String) more.get("setName"), more);
                }
            }
            bannerDescriptor = bannerDescriptor(banner);
            for (Map<String, Object> i : list("issues")) {
                issues.add(issue(i));
            }
            catalog = catalog();
            toolsZip = tools();
            configurationTar = configuration();
            newsRss = news();
        } catch (Exception e) {
            throw new RuntimeException("cannot build the sample content", e);
        }
    }

    public Issue issueWithCode(String code) {
        for (Issue issue : issues) {
            if (issue.code.equals(code)) {
                return issue;
            }
        }
        return null;
    }

    /** The subscription sku of the issue's magazine, or null. */
    String subscriptionOf(Issue issue) {
        for (Map<String, Object> s : list("subscriptions")) {
            if (s.get("magazine").equals(issue.magazine)) {
                return (String) s.get("sku");
            }
        }
        return null;
    }

    /** Store skus are the catalog skus here. */
    String contentSku(String productSku) {
        return productSku;
    }

    private List<Map<String, Object>> list(String key) {
        return list(sample, key);
    }

    private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
        Object l = m.get(key);
        return l != null ? (List<Map<String, Object>>) l : new ArrayList<Map<String, Object>>();
    }

    private Map<String, Object> magazine(String id) {
        for (Map<String, Object> m : list("magazines")) {
            if (m.get("id").equals(id)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no magazine " + id);
    }

    private Issue issue(Map<String, Object> s) throws IOException, SQLException {
        Issue issue = new Issue();
        issue.id = ((Number) s.get("id")).longValue();
        issue.code = (String) s.get("code");
        issue.sku = (String) s.get("sku");
        issue.label = (String) s.get("label");
        issue.magazine = (String) s.get("magazine");
        issue.free = Boolean.TRUE.equals(s.get("free"));
        for (Object n : s.get("preview") != null ? (List<Object>) s.get("preview") : new ArrayList<Object>()) {
            issue.preview.add(((Number) n).intValue());
        }
        Color color = Color.decode((String) magazine(issue.magazine).get("color"));
        List<String> titles = (List<String>) s.get("pages");
        Map<String, byte[]> rasters = new LinkedHashMap<String, byte[]>();
        Map<String, byte[]> pdfs = new LinkedHashMap<String, byte[]>();
        List<Map<String, Object>> terms = new ArrayList<Map<String, Object>>();
        for (int n = 1; n <= titles.size(); n++) {
            String title = n == 1 ? issue.label : titles.get(n - 1);
            byte[] pdf = pdf(title, "Page " + n + " of " + issue.label);
            issue.pdfs.add(pdf);
            pdfs.put(String.format(Locale.US, "pdf/%04d.pdf", n), pdf);
            rasters.put(String.format(Locale.US, "%04d.jpg", n), jpeg(180, 240, color, title, n));
            Map<String, Object> term = new LinkedHashMap<String, Object>();
            term.put("page", n);
            term.put("text", title + ". Page " + n + " of " + issue.label + ".");
            terms.add(term);
        }
        covers.put(issue.code + ".jpg", jpeg(300, 400, color, issue.label, 0));
        covers.put(issue.code + "_small.jpg", jpeg(150, 200, color, issue.label, 0));
        issue.pagesZip = zip(pdfs);
        issue.rasterZip = zip(rasters);

        // descriptor: issue.db + index.json; articles and extras zips
        File db = File.createTempFile("issue", ".db");
        Map<String, byte[]> articleFiles = new LinkedHashMap<String, byte[]>();
        Map<String, byte[]> extraFiles = new LinkedHashMap<String, byte[]>();
        try (Connection c = connect(db)) {
            exec(c, "CREATE TABLE pages(id INTEGER PRIMARY KEY, position INTEGER, label TEXT, preview INTEGER, width INTEGER, height INTEGER)");
            exec(c, "CREATE TABLE articles(id INTEGER PRIMARY KEY, title TEXT, author TEXT, teaser TEXT, position INTEGER)");
            exec(c, "CREATE TABLE article_pages(article_id INTEGER, page_id INTEGER)");
            exec(c, "CREATE TABLE extras(id INTEGER PRIMARY KEY, page_id INTEGER, type TEXT, title TEXT, url TEXT, embedded INTEGER,"
                    + " restricted INTEGER, x REAL, y REAL, width REAL, height REAL)");
            for (int n = 1; n <= titles.size(); n++) {
                exec(c, "INSERT INTO pages VALUES(?,?,?,?,595,842)", issue.id * 1000 + n, n, String.valueOf(n), issue.preview.contains(n) ? 1 : 0);
            }
            int a = 0;
            for (Map<String, Object> article : list(s, "articles")) {
                long id = issue.id * 1000 + (++a);
                exec(c, "INSERT INTO articles VALUES(?,?,?,?,?)", id, article.get("title"), article.get("author"), article.get("teaser"), a);
                for (Object page : (List<Object>) article.get("pages")) {
                    exec(c, "INSERT INTO article_pages VALUES(?,?)", id, issue.id * 1000 + ((Number) page).intValue());
                }
                articleFiles.put("articles/article_" + id + ".html", ("<h1>" + article.get("title") + "</h1><h3>" + article.get("author")
                        + "</h3><p>" + article.get("teaser") + "</p>").getBytes(StandardCharsets.UTF_8));
                terms.get(((Number) ((List<Object>) article.get("pages")).get(0)).intValue() - 1).put("text",
                        terms.get(((Number) ((List<Object>) article.get("pages")).get(0)).intValue() - 1).get("text") + " " + article.get("teaser"));
            }
            int e = 0;
            for (Map<String, Object> extra : list(s, "extras")) {
                boolean embedded = extra.get("file") != null;
                exec(c, "INSERT INTO extras VALUES(?,?,?,?,?,?,0,0.1,0.7,0.3,0.2)", issue.id * 1000 + (++e),
                        issue.id * 1000 + ((Number) extra.get("page")).intValue(), extra.get("type"), extra.get("title"),
                        embedded ? extra.get("file") : extra.get("url"), embedded ? 1 : 0);
                if (embedded) {
                    extraFiles.put("extras/" + extra.get("file"), wav());
                }
            }
        }
        Map<String, byte[]> descriptor = new LinkedHashMap<String, byte[]>();
        descriptor.put("issue.db", Files.readAllBytes(db.toPath()));
        db.delete();
        descriptor.put("index.json", new Gson().toJson(s.get("index") != null ? s.get("index") : new ArrayList<Object>())
                .getBytes(StandardCharsets.UTF_8));
        issue.descriptorZip = zip(descriptor);
        issue.articlesZip = articleFiles.isEmpty() ? null : zip(articleFiles);
        issue.extrasZip = extraFiles.isEmpty() ? null : zip(extraFiles);
        Map<String, byte[]> termsFiles = new LinkedHashMap<String, byte[]>();
        termsFiles.put("terms.json", new Gson().toJson(terms).getBytes(StandardCharsets.UTF_8));
        issue.termsZip = zip(termsFiles);
        return issue;
    }

    private byte[] catalog() throws IOException, SQLException, java.text.ParseException {
        File db = File.createTempFile("catalog", ".db");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        try (Connection c = connect(db)) {
            exec(c, "CREATE TABLE magazines(id TEXT PRIMARY KEY, name TEXT, publisher TEXT, position INTEGER)");
            exec(c, "CREATE TABLE issues(id INTEGER PRIMARY KEY, magazine_id TEXT, sku TEXT, issue_code TEXT, label TEXT, language TEXT,"
                    + " free INTEGER, listed INTEGER, release_id INTEGER, release_rank INTEGER, release_date INTEGER, latest_export INTEGER,"
                    + " cover_url TEXT, cover_small_url TEXT, has_preview INTEGER, has_summary INTEGER,"
                    + " num_pages_portrait INTEGER, num_pages_landscape INTEGER)");
            exec(c, "CREATE TABLE issue_properties(issue_id INTEGER, name TEXT, value TEXT)");
            exec(c, "CREATE TABLE categories(id INTEGER, parent_id INTEGER, type TEXT, name TEXT, language TEXT, position INTEGER, magazine_id TEXT)");
            exec(c, "CREATE TABLE subscriptions(sku TEXT, name TEXT, store TEXT, magazine_id TEXT, duration INTEGER, duration_unit TEXT, active INTEGER)");
            exec(c, "CREATE TABLE sku_aliases(content_sku TEXT, product_sku TEXT, store TEXT, type TEXT)");
            int position = 0;
            for (Map<String, Object> m : list("magazines")) {
                exec(c, "INSERT INTO magazines VALUES(?,?,?,?)", m.get("id"), m.get("name"), m.get("publisher"), ++position);
            }
            for (Map<String, Object> s : list("issues")) {
                Issue issue = issueWithCode((String) s.get("code"));
                long date = day.parse((String) s.get("date")).getTime();
                exec(c, "INSERT INTO issues VALUES(?,?,?,?,?,?,?,1,?,1,?,?,?,?,?,?,NULL,NULL)", issue.id, issue.magazine, issue.sku,
                        issue.code, issue.label, s.get("language"), issue.free ? 1 : 0, issue.id, date, startMillis,
                        ContentServer.BASE + "/covers/" + issue.code + ".jpg", ContentServer.BASE + "/covers/" + issue.code + "_small.jpg",
                        issue.preview.isEmpty() ? 0 : 1, s.get("articles") != null ? 1 : 0);
                exec(c, "INSERT INTO issue_properties VALUES(?,'pages',?)", issue.id, String.valueOf(issue.pdfs.size()));
            }
            for (Map<String, Object> cat : list("categories")) {
                long id = ((Number) cat.get("id")).longValue();
                exec(c, "INSERT INTO categories VALUES(?,NULL,'category',?,NULL,0,NULL)", id, cat.get("name"));
                int p = 0;
                for (Object m : (List<Object>) cat.get("magazines")) {
                    exec(c, "INSERT INTO categories VALUES(?,?,'magazine',?,NULL,?,?)", id * 100 + (++p), id, magazine((String) m).get("name"), p, m);
                }
            }
            for (Map<String, Object> s : list("subscriptions")) {
                exec(c, "INSERT INTO subscriptions VALUES(?,?,'all',?,?,?,1)", s.get("sku"), s.get("name"), s.get("magazine"),
                        ((Number) s.get("duration")).intValue(), s.get("unit"));
            }
        }
        for (Map.Entry<String, Object> code : ((Map<String, Object>) sample.get("codes")).entrySet()) {
            codes.put(code.getKey(), (String) code.getValue());
        }
        byte[] bytes = Files.readAllBytes(db.toPath());
        db.delete();
        return bytes;
    }

    private byte[] tools() throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        List<Map<String, Object>> tools = list("tools");
        List<Map<String, Object>> json = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> tool : tools) {
            Map<String, Object> t = new LinkedHashMap<String, Object>(tool);
            files.put("tools/" + t.get("path") + "index.html", ((String) t.remove("html")).getBytes(StandardCharsets.UTF_8));
            t.put("indexFile", "index.html");
            json.add(t);
        }
        files.put("tools/tools.json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
        return zip(files);
    }

    /** descriptors/catalogPanels.json (one VP_ISSUE panel per magazine) and resources/, as a tar. */
    private byte[] configuration() throws IOException {
        List<Object> panels = new ArrayList<Object>();
        for (Map<String, Object> m : list("magazines")) {
            Map<String, Object> panel = new LinkedHashMap<String, Object>();
            panel.put("id", "panel" + m.get("id"));
            panel.put("itemType", "VP_ISSUE");
            panel.put("label", java.util.Collections.singletonMap("default", m.get("name")));
            panel.put("magazineIds", java.util.Collections.singletonList(m.get("id")));
            panels.add(panel);
        }
        Map<String, Object> conf = new LinkedHashMap<String, Object>();
        conf.put("version", configurationVersion);
        conf.put("startIndex", 0);
        conf.put("panels", panels);
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        tarEntry(tar, "descriptors/catalogPanels.json", new Gson().toJson(conf).getBytes(StandardCharsets.UTF_8));
        tarEntry(tar, "resources/logo.png", png(64, 64, Color.decode("#2a6f97"), "V"));
        tar.write(new byte[1024]);
        return tar.toByteArray();
    }

    private byte[] bannerDescriptor(Map<String, Object> banner) {
        List<Object> banners = new ArrayList<Object>();
        for (Object position : (List<Object>) banner.get("positions")) {
            Map<String, Object> b = new LinkedHashMap<String, Object>();
            b.put("position", position);
            b.put("fileName", bannerFile);
            b.put("version", 1);
            b.put("definition", java.util.Collections.singletonMap("fileName", bannerFile));
            Object action = banner.containsKey("actions") ? ((Map<String, Object>) banner.get("actions")).get(position) : null;
            if (action != null) {
                b.put("action", action);
            }
            Object viewSpace = banner.containsKey("viewSpaces") ? ((Map<String, Object>) banner.get("viewSpaces")).get(position) : null;
            if (viewSpace != null) {
                b.put("viewSpace", viewSpace);
            }
            Object duration = banner.containsKey("durations") ? ((Map<String, Object>) banner.get("durations")).get(position) : null;
            if (duration != null) {
                b.put("duration", ((Number) duration).intValue());
            }
            banners.add(b);
        }
        Map<String, Object> set = new LinkedHashMap<String, Object>();
        set.put("setName", bannerSet);
        set.put("version", 1);
        set.put("weight", 1);
        set.put("banners", banners);
        List<Object> sets = new ArrayList<Object>(java.util.Collections.singletonList(set));
        for (Map<String, Object> more : moreBannerSets.values()) {
            Map<String, Object> s = new LinkedHashMap<String, Object>(set);
            s.putAll(more);
            sets.add(s);
        }
        return new Gson().toJson(sets).getBytes(StandardCharsets.UTF_8);
    }

    /** The banner image of a set for a device type suffix and an orientation name. */
    byte[] banner(String set, String format, String orientation) throws IOException {
        boolean landscape = "landscape".equalsIgnoreCase(orientation);
        int width = ("tablet".equalsIgnoreCase(format) ? 2 : 1) * (landscape ? 640 : 400);
        Map<String, Object> more = moreBannerSets.get(set);
        return more == null ? png(width, 60, Color.decode("#f4a261"), bannerText)
                : png(width, 60, Color.decode((String) more.get("color")), (String) more.get("text"));
    }

    // --- file formats

    /** A one-page PDF (A4) with a title and a line of text in Helvetica. */
    static byte[] pdf(String title, String text) {
        String stream = "BT /F1 28 Tf 60 760 Td (" + pdfText(title) + ") Tj /F1 14 Tf 0 -40 Td (" + pdfText(text) + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    static byte[] jpeg(int width, int height, Color color, String title, int page) throws IOException {
        return image(width, height, color, title, page, "jpg", BufferedImage.TYPE_INT_RGB);
    }

    static byte[] png(int width, int height, Color color, String title) throws IOException {
        return image(width, height, color, title, 0, "png", BufferedImage.TYPE_INT_ARGB);
    }

    private static byte[] image(int width, int height, Color color, String title, int page, String format, int type) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, type);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(height / 3, width / 12))));
        int y = g.getFontMetrics().getAscent() + height / 20;
        for (String word : title.split(" ")) {
            g.drawString(word, width / 16, y);
            y += g.getFontMetrics().getHeight();
        }
        if (page > 0) {
            g.drawString(String.valueOf(page), width / 16, height - height / 16);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** Half a second of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    static byte[] wav() {
        int n = 4000;
        byte[] b = new byte[44 + n];
        String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        int[] at = {0, 8, 12, 36};
        for (int t = 0; t < 4; t++) {
            System.arraycopy(tags[t].getBytes(StandardCharsets.US_ASCII), 0, b, at[t], 4);
        }
        int[][] ints = {{4, 36 + n, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4}, {32, 1, 2}, {34, 8, 2}, {40, n, 4}};
        for (int[] v : ints) {
            for (int k = 0; k < v[2]; k++) {
                b[v[0] + k] = (byte) (v[1] >> (8 * k));
            }
        }
        for (int i = 0; i < n; i++) {
            b[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        return b;
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(f.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A ustar file entry: 512-byte header, data padded to 512. */
    private static void tarEntry(ByteArrayOutputStream tar, String name, byte[] data) throws IOException {
        byte[] h = new byte[512];
        put(h, 0, name);
        put(h, 100, "0000644");
        put(h, 108, "0000000");
        put(h, 116, "0000000");
        put(h, 124, String.format("%011o", data.length));
        put(h, 136, String.format("%011o", 0));
        put(h, 148, "        ");
        h[156] = '0';
        put(h, 257, "ustar");
        put(h, 263, "00");
        int sum = 0;
        for (byte x : h) {
            sum += x & 0xff;
        }
        put(h, 148, String.format("%06o", sum));
        h[154] = 0;
        tar.write(h);
        tar.write(data);
        tar.write(new byte[(512 - data.length % 512) % 512]);
    }

    private static void put(byte[] h, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, h, at, b.length);
    }

    private static Connection connect(File db) throws SQLException {
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getAbsolutePath(), new Properties());
    }

    private static void exec(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setObject(i + 1, args[i]);
            }
            st.execute();
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** The sample's "news" as an RSS 2.0 feed. */
    private byte[] news() {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>");
        for (Map<String, Object> n : list("news")) {
            rss.append("<item><title>").append(n.get("title")).append("</title><link>").append(n.get("link"))
                    .append("</link><description>").append(n.get("description")).append("</description><pubDate>")
                    .append(n.get("date")).append("</pubDate></item>");
        }
        return rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8);
    }
}
