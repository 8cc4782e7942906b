/*
 * Stand-in for the PDF SDK's Document, written from the app's callers (it renders nothing). It
 * reads a PDF from a file or a stream, counts its pages ("/Type /Page" objects) and gives each
 * page's text. Results as the app checks them: 0 opened, -1 encrypted and no password given, -2
 * encrypted (this stand-in decrypts nothing), -3 not a PDF or no pages, -10 unreadable file or
 * stream.
 */
package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Document {

    /** A source of PDF bytes, read from the start on every open. */
    public interface PDFStream {
        void seek(int pos);

        /** Reads into buf; returns the number of bytes read, 0 or less at the end. */
        int read(byte[] buf);
    }

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern CONTENTS = Pattern.compile("/Contents\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)");
    private static final Pattern REFERENCE = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

    private int pageCount;
    /** Object number to object body, and the page objects' bodies in file order. */
    private final Map<String, String> objects = new HashMap<>();
    private final List<String> pages = new ArrayList<>();

    public int Open(String path, String password) {
        Close();
        try {
            return load(Files.readAllBytes(Paths.get(path)), password);
        } catch (IOException | RuntimeException e) {
            return -10;
        }
    }

    public int OpenStream(PDFStream stream, String password) {
        Close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            stream.seek(0);
            byte[] buf = new byte[8192];
            for (int n; (n = stream.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        } catch (RuntimeException e) {
            return -10;
        }
        return load(bytes.toByteArray(), password);
    }

    public void Close() {
        pageCount = 0;
        objects.clear();
        pages.clear();
    }

    public int GetPageCount() {
        return pageCount;
    }

    /** The page's text, read from its content streams; null when there is no such page. */
    public Page GetPage(int index) {
        if (index < 0 || index >= pageCount) {
            return null;
        }
        StringBuilder content = new StringBuilder();
        Matcher contents = CONTENTS.matcher(index < pages.size() ? pages.get(index) : "");
        if (contents.find()) {
            Matcher ref = REFERENCE.matcher(contents.group(1));
            while (ref.find()) {
                content.append(streamOf(objects.getOrDefault(ref.group(1), ""))).append('\n');
            }
        }
        return new Page(content.toString());
    }

    private int load(byte[] data, String password) {
        String pdf = new String(data, StandardCharsets.ISO_8859_1);
        int header = pdf.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            return -3;
        }
        if (pdf.contains("/Encrypt")) {
            return password == null || password.isEmpty() ? -1 : -2;
        }
        Matcher page = PAGE.matcher(pdf);
        while (page.find()) {
            pageCount++;
        }
        if (pageCount == 0) {
            return -3;
        }
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            objects.put(object.group(1), object.group(2));
            if (PAGE.matcher(object.group(2)).find() && !object.group(2).contains("stream")) {
                pages.add(object.group(2));
            }
        }
        return 0;
    }

    /** The decoded data of a stream object (Flate or unfiltered), as ISO-8859-1 text. */
    private static String streamOf(String body) {
        int start = body.indexOf("stream");
        int end = body.lastIndexOf("endstream");
        if (start < 0 || end < start) {
            return "";
        }
        start += "stream".length();
        if (body.startsWith("\r", start)) {
            start++;
        }
        if (body.startsWith("\n", start)) {
            start++;
        }
        byte[] raw = body.substring(start, Math.max(start, end)).getBytes(StandardCharsets.ISO_8859_1);
        if (!body.substring(0, start).contains("/FlateDecode")) {
            return new String(raw, StandardCharsets.ISO_8859_1);
        }
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            // Keeps what was decoded before the damage.
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
