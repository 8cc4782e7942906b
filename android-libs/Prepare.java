/*
 * Prepares Android library archives for a build that uses aapt v1, in two separate runs chosen by
 * the first argument. The unpack run extracts every AAR, merges their jars into one classes tree
 * while joining META-INF/services files across jars, rewrites each AAR's resource XML and records
 * package, resource folder and symbol file per AAR in a tab-separated list. The link run reads
 * that list, so it must come after unpack. It passes every listed resource folder to a single aapt
 * call, then reads aapt's symbol table and writes one R class per library package with the final
 * ids. deleteTree clears the output folder each run owns before that run writes to it.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper, run with the JDK's single-file launcher.
 *
 * unpack <android-libs target>: unzips each AAR of target/aar-files to target/aar/NAME/, merges its
 *   classes.jar and libs/*.jar into target/classes, rewrites its res/ for aapt v1 and lists
 *   "package TAB res-dir TAB R.txt" in target/aar/aapt-res.txt.
 * link <app target> <aapt-res.txt> <manifest> <res> <android jar> <package> <extra packages> <assets>:
 *   runs aapt over the app's res and assets and the AARs' res, then writes each AAR's R class from
 *   its R.txt with the ids of the app's R.txt.
 */
public class Prepare {

    public static void main(String[] args) throws Exception {
        // Any first argument other than "unpack" runs link, which reads args[1] through args[8],
        // so a link call needs all eight values after the mode.
        if (args[0].equals("unpack")) {
            unpack(Paths.get(args[1]));
        } else {
            link(Paths.get(args[1]), Paths.get(args[2]), args[3], args[4], args[5], args[6], args[7], args[8]);
        }
    }

    // ---------------------------------------------------------------- unpack

    static void unpack(Path target) throws IOException {
        Path aarFiles = target.resolve("aar-files");
        Path aarDir = target.resolve("aar");
        Path classes = target.resolve("classes");
        // Only the per-AAR folder is wiped; target/classes is kept, and merge-mode unzip never
        // overwrites an existing file, so files left by an earlier run take precedence over the
        // same paths in the jars.
        deleteTree(aarDir);
        Files.createDirectories(classes);
        // Keyed by entry path such as META-INF/services/NAME; the TreeMap writes the files out in
        // path order, and each value collects that file's bytes from every jar.
        Map<String, ByteArrayOutputStream> services = new TreeMap<>();
        StringBuilder list = new StringBuilder();
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarFiles)) {
            // Sorting fixes the AAR order, which decides the order of lines in aapt-res.txt (and
            // so of the -S folders in link) and which jar wins when two carry the same path.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // Strips only a trailing ".aar": "foo-1.0.aar" gives the folder aar/foo-1.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarDir.resolve(name);
            // With no services map the AAR is unpacked as is, overwriting existing files and
            // keeping its manifest and signature entries.
            unzip(Files.newInputStream(aar), dir, null);
            List<Path> jars = new ArrayList<>();
            // classes.jar goes first and the libs jars follow in name order, so with
            // first-writer-wins merging classes.jar beats a libs jar for the same path.
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            }
            for (Path jar : jars) unzip(Files.newInputStream(jar), classes, services);
            Path res = dir.resolve("res");
            // A res tree made only of empty folders is neither rewritten nor listed, so link never
            // receives it.
            if (Files.isDirectory(res) && hasFiles(res)) {
                rewriteRes(res);
                // A manifest without a package attribute yields an empty package name in the list.
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                // The R.txt path is written whether or not the file exists; link checks it before
                // reading.
                list.append(pkg).append('\t').append(res).append('\t').append(dir.resolve("R.txt")).append('\n');
            }
        }
        // Written once after all jars are merged, so each service file holds the lines of every
        // jar that had it, one block per jar.
        for (Map.Entry<String, ByteArrayOutputStream> e : services.entrySet()) {
            Path out = classes.resolve(e.getKey());
            Files.createDirectories(out.getParent());
            Files.write(out, e.getValue().toByteArray());
        }
        Files.write(aarDir.resolve("aapt-res.txt"), list.toString().getBytes(StandardCharsets.UTF_8));
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.anyMatch(Files::isRegularFile);
        }
    }

    /**
     * Extracts a zip stream into a folder; a non-null services map switches to jar-merge mode, in
     * which signing files are dropped, service files go to the map and existing files are kept.
     */
    static void unzip(InputStream in, Path to, Map<String, ByteArrayOutputStream> services) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                String n = e.getName();
                // Folder entries are skipped because parent folders are created per file below;
                // any name containing ".." is skipped entirely.
                if (e.isDirectory() || n.contains("..")) continue;
                if (services != null) {
                    // Locale.ROOT keeps the upper-casing independent of the default locale, so the
                    // suffix checks are case-insensitive on every machine.
                    String upper = n.toUpperCase(Locale.ROOT);
                    // Drops the jar manifest, the .SF, .RSA and .DSA signature files and a root
                    // module-info.class, the last matched case-sensitively.
                    if (upper.equals("META-INF/MANIFEST.MF") || upper.endsWith(".SF") || upper.endsWith(".RSA")
                            || upper.endsWith(".DSA") || n.equals("module-info.class")) continue;
                    if (n.startsWith("META-INF/services/")) {
                        // transferTo copies only the current entry, because ZipInputStream reports
                        // end of stream at the entry's end; the added newline keeps one jar's last
                        // line from joining the next jar's first line.
                        ByteArrayOutputStream b = services.computeIfAbsent(n, k -> new ByteArrayOutputStream());
                        zip.transferTo(b);
                        b.write('\n');
                        continue;
                    }
                }
                Path out = to.resolve(n);
                // In merge mode the first jar that supplies a path keeps it, and later duplicates
                // are skipped.
                if (services != null && Files.exists(out)) continue;
                Files.createDirectories(out.getParent());
                // Reads to the end of the current entry only; REPLACE_EXISTING lets an AAR unpack
                // over files left from before.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." found anywhere in the text and returns "" when there is
        // none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }

    /**
     * Matches <id name="x"/> or <id name="x"></id>, capturing the name.
     */
    static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * DOTALL and the lazy body let a macro span lines while ending at its first </macro>; group 2
     * is the value, trimmed when stored.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    /**
     * Captures the opening of an android: attr so the format attribute after it can be cut off.
     */
    static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("(<attr\\s+name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"");
    /**
     * Same removal when format comes before name; the replacement puts "<attr " back before the
     * captured name.
     */
    static final Pattern FORMAT_ANDROID_ATTR = Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)");
    /**
     * Only dimens whose text ends in % match; e.g. <dimen name="w">50%</dimen> becomes <item
     * type="dimen" name="w" format="fraction">50%</item>.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");
    /**
     * Group 1 is the opening tag, group 2 the body, group 3 the closing tag; lazy matching keeps
     * each styleable separate.
     */
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * Only self-closing attr elements match, together with their leading whitespace, so a removed
     * attr takes its indentation and line break with it.
     */
    static final Pattern SIMPLE_ATTR = Pattern.compile("\\s*<attr\\s+name=\"([^\"]+)\"[^>]*/>");

    /** Rewrites aapt2-only syntax of one AAR's res/ into what aapt v1 reads. */
    static void rewriteRes(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Every .xml file under res, in any folder, takes part in both passes.
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // Filled from all files first, so a macro defined in one values file expands in every
        // other file; a name defined twice keeps the definition read last.
        Map<String, String> macros = new HashMap<>();
        for (Path f : files) {
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            String orig = text;
            // Folders such as values or values-de count as value folders; all others, such as
            // layout, get only the id and macro rewrites.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (values) {
                text = ID.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // Definitions are removed only after the first pass has collected them.
                text = MACRO.matcher(text).replaceAll("");
                text = ANDROID_ATTR_FORMAT.matcher(text).replaceAll("$1");
                text = FORMAT_ANDROID_ATTR.matcher(text).replaceAll("<attr $1");
                text = PERCENT_DIMEN.matcher(text).replaceAll("<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>");
                text = dedupeStyleables(text);
            } else {
                // Only references right after a quote change, e.g.
                // android:layout_below="@id/title" becomes "@+id/title", declaring the id where it
                // is used.
                text = text.replace("\"@id/", "\"@+id/");
            }
            // A reference is replaced only when followed by < or ", the end of element text or of
            // an attribute value; with m defined as @string/x, "@macro/m" becomes "@string/x".
            for (Map.Entry<String, String> e : macros.entrySet()) {
                text = text.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                        .replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
            }
            if (!text.equals(orig)) Files.writeString(f, text);
        }
    }

    /**
     * For each declare-styleable, keeps the first self-closing attr of each name and deletes later
     * ones, so two <attr name="color"/> in one styleable leave one; names are tracked per
     * styleable, and attrs with a body are never touched.
     */
    static String dedupeStyleables(String text) {
        Matcher m = STYLEABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            Matcher a = SIMPLE_ATTR.matcher(m.group(2));
            StringBuilder body = new StringBuilder();
            while (a.find()) a.appendReplacement(body, Matcher.quoteReplacement(seen.add(a.group(1)) ? a.group() : ""));
            a.appendTail(body);
            // quoteReplacement stops $ and \ in the XML from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        // Keeps the text after the last styleable.
        m.appendTail(sb);
        return sb.toString();
    }

    // ---------------------------------------------------------------- link

    static void link(Path target, Path aarList, String manifest, String res, String androidJar, String pkg,
                     String extraPackages, String assets) throws Exception {
        List<String[]> aars = new ArrayList<>();
        for (String line : Files.readAllLines(aarList)) {
            // Each line gives a[0] package, a[1] res folder and a[2] R.txt path, in the order
            // unpack writes them.
            if (!line.isBlank()) aars.add(line.split("\t"));
        }
        Path gen = target.resolve("generated-sources/r");
        // Cleared so R classes of packages no longer listed do not survive from an earlier run.
        deleteTree(gen);
        Files.createDirectories(gen);
        // The app's res comes first and the AAR folders follow in list order; --auto-add-overlay
        // lets later folders add resources the first one lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest, "-S", res));
        for (String[] a : aars) cmd.addAll(List.of("-S", a[1]));
        if (Files.isDirectory(Paths.get(assets))) cmd.addAll(List.of("-A", assets));
        // --output-text-symbols makes aapt write R.txt into target, which is read below; -J puts
        // aapt's own R sources into gen.
        cmd.addAll(List.of("-I", androidJar, "--custom-package", pkg, "--extra-packages", extraPackages,
                "-J", gen.toString(), "--output-text-symbols", target.toString(),
                "-F", target.resolve("resources.apk").toString()));
        // inheritIO shows aapt's output; a non-zero exit stops here, before any R.txt is read.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's ids by "type name"; styleables as their whole line.
        Map<String, String> ids = new HashMap<>();
        // A line reads like "int string app_name 0x7f0b0001"; the limit of 4 keeps a styleable
        // array such as "{ 0x7f010000, 0x7f010001 }" whole in f[3], and the key becomes "string
        // app_name".
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], line);
        }
        // Packages aapt was asked for directly, the app's and the extra ones, are skipped in the
        // loop below.
        Set<String> own = new HashSet<>(Arrays.asList(extraPackages.split(":")));
        own.add(pkg);
        Map<String, Map<String, TreeSet<String>>> byPackage = new TreeMap<>();
        for (String[] a : aars) {
            // An AAR whose R.txt file does not exist is skipped as well.
            if (own.contains(a[0]) || !Files.exists(Paths.get(a[2]))) continue;
            // AARs sharing a package fill one map, and the TreeSet drops identical declarations.
            Map<String, TreeSet<String>> types = byPackage.computeIfAbsent(a[0], k -> new TreeMap<>());
            for (String line : Files.readAllLines(Paths.get(a[2]))) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                // The AAR's R.txt only names what it needs; the type and value come from the app's
                // line, and names aapt did not emit are skipped.
                String app = ids.get(f[1] + " " + f[2]);
                if (app == null) continue;
                String[] v = app.split(" ", 4);
                // E.g. "int[] styleable Foo { 0x7f010000 }" becomes "public static final int[] Foo
                // = new int[] { 0x7f010000 };".
                String decl = v[0].equals("int[]")
                        ? "public static final int[] " + v[2] + " = " + v[3].replace("{", "new int[] {") + ";"
                        : "public static final int " + v[2] + " = " + v[3] + ";";
                // Grouped under f[1], the resource type, which becomes the nested class name such
                // as string, attr or styleable.
                types.computeIfAbsent(f[1], k -> new TreeSet<>()).add(decl);
            }
        }
        for (Map.Entry<String, Map<String, TreeSet<String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String d : t.getValue()) sb.append("    ").append(d).append('\n');
                sb.append("  }\n");
            }
            sb.append("}\n");
            // Dots become folders: com.x.y goes to gen/com/x/y/R.java.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order lists a folder's contents before the folder, so each folder is
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
