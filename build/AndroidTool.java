/*
 * Two modes share the AAR list reader: classes copies each AAR's jars into one class folder, and
 * res runs a pipeline whose steps must stay in order. That pipeline unpacks AAR resources,
 * declares every referenced id in a generated ids.xml, and runs aapt once over all resource
 * folders. It then rebuilds each library's R class from aapt's merged R.txt and writes binding
 * classes for the app's layouts. State passes through the target directory: aapt writes R.txt and
 * resources.ap_ there, and later steps read them back.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Does for this Maven build what the Android Gradle plugin would: unpacks AAR libraries, runs Debian's
 * aapt over the app's and the libraries' resources, writes the R classes and the view-binding classes,
 * and writes Robolectric's test_config.properties.
 *   java AndroidTool.java classes AARS_FILE OUT_DIR
 *   java AndroidTool.java res AARS_FILE TEST_AARS_FILE APP_DIR TARGET_DIR FRAMEWORK_APK
 */
public class AndroidTool {
    /**
     * The app's own package: binding classes live under it and import its R, and a library whose
     * manifest declares this same package gets no R class written by writeR.
     */
    static final String PKG = "com.app.flowlauncher";

    /**
     * Any first argument other than classes runs the resource mode, which reads five further
     * arguments.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("classes")) {
            for (Path aar : aars(args[1])) unpackClasses(aar, Paths.get(args[2]));
        } else {
            resources(aars(args[1]), aars(args[2]), Paths.get(args[3]), Paths.get(args[4]), args[5]);
        }
    }

    /**
     * The file holds one list joined by the platform path separator, as on a classpath, and only
     * entries ending in .aar are kept. On Unix, a.jar:b.aar yields just b.aar, and a blank file
     * gives an empty list.
     */
    static List<Path> aars(String listFile) throws IOException {
        String text = Files.readString(Paths.get(listFile)).trim();
        return text.isEmpty() ? List.of() : Arrays.stream(text.split(File.pathSeparator))
                .filter(s -> s.endsWith(".aar")).map(Paths::get).collect(Collectors.toList());
    }

    /** Copies classes.jar and libs/*.jar of an AAR into out, joining META-INF/services files. */
    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Only classes.jar and jars under libs/ are read. Each is itself a zip, streamed
                // from inside the outer archive without extracting it first.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            String cn = c.getName();
                            // Skips directories (parents are created below as needed), module
                            // descriptors, and META-INF entries other than service registrations
                            // and .kotlin_module files, so manifests and signatures from many jars
                            // never meet in the shared folder.
                            if (c.isDirectory() || cn.endsWith("module-info.class")
                                    || (cn.startsWith("META-INF/") && !cn.startsWith("META-INF/services/") && !cn.endsWith(".kotlin_module"))) continue;
                            Path target = out.resolve(cn);
                            Files.createDirectories(target.getParent());
                            byte[] bytes = jar.readAllBytes();
                            // A service file already written by an earlier jar or AAR is appended
                            // to after a newline, so providers from every library stay registered.
                            // Any other existing path is truncated and overwritten, so the last
                            // jar wins.
                            if (cn.startsWith("META-INF/services/") && Files.exists(target)) {
                                Files.write(target, ("\n" + new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8),
                                        StandardOpenOption.APPEND);
                            } else {
                                Files.write(target, bytes);
                            }
                        }
                    }
                }
            }
        }
    }

    static void resources(List<Path> aars, List<Path> testAars, Path app, Path target, String frameworkApk) throws Exception {
        // aar-res gets one numbered folder per AAR, generated-sources/r receives both aapt's and
        // this tool's Java sources, and aar-ids/res is a synthetic resource folder holding only
        // ids.xml.
        Path unpacked = target.resolve("aar-res");
        Path gen = target.resolve("generated-sources/r");
        Path idsRes = target.resolve("aar-ids/res");
        // Both trees are cleared each run so AARs dropped from the list leave no stale folders or
        // R classes; aar-ids is only overwritten, since its single file is rewritten below.
        deleteTree(unpacked);
        deleteTree(gen);
        Map<String, Path> libraries = new LinkedHashMap<>(); // package -> R.txt
        List<String> resDirs = new ArrayList<>();
        Path appRes = app.resolve("src/main/res");
        resDirs.add(appRes.toString());
        // A TreeSet drops ids referenced from several files and sorts them, so ids.xml comes out
        // the same on every run.
        Set<String> ids = new TreeSet<>();
        collectIds(appRes, ids);
        int i = 0;
        for (Path aar : aars) {
            // Folders are named by position (0, 1, 2, ...), so two AARs with the same file name
            // never share a folder.
            Path dir = unpacked.resolve(String.valueOf(i++));
            String pkg = unpackAar(aar, dir);
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
                collectIds(dir.resolve("res"), ids);
            }
            // An AAR whose manifest has no package attribute, or that ships no R.txt, still adds
            // its resources but gets no R class.
            if (pkg != null && Files.exists(dir.resolve("R.txt"))) libraries.put(pkg, dir.resolve("R.txt"));
        }
        Files.createDirectories(idsRes.resolve("values"));
        StringBuilder idsXml = new StringBuilder("<resources>\n");
        // Each referenced id is declared as an id resource, so aapt assigns it a value even when
        // no file declares it with @+id.
        for (String id : ids) idsXml.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idsRes.resolve("values/ids.xml"), idsXml.append("</resources>\n"));
        // Index 1 puts the ids folder right after the app's res and before every AAR folder. aapt
        // gives earlier -S folders precedence, so app resources override library ones, and
        // --auto-add-overlay lets later folders add new names.
        resDirs.add(1, idsRes.toString());

        Files.createDirectories(gen);
        // -m creates package folders under the -J directory and -f overwrites outputs. -F writes
        // the compiled resource package, and --output-text-symbols writes the merged R.txt into
        // target, which is read back below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", app.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkApk,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", target.toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        // inheritIO sends aapt's output to this console; a non-zero exit stops the run before any
        // R or binding class is written.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The merged table holds the final ids aapt assigned across all resource folders together.
        Map<String, String> merged = readSymbols(target.resolve("R.txt"));
        for (Map.Entry<String, Path> lib : libraries.entrySet()) {
            // Each library's R class lists only the symbols in its own R.txt, but with the merged
            // values, so library code sees the same ids as the app at run time.
            if (!lib.getKey().equals(PKG)) writeR(lib.getKey(), lib.getValue(), merged, gen);
        }
        // Bindings are generated from the app's layouts only; AAR layouts get none.
        writeBindings(appRes.resolve("layout"), gen);

        // Robolectric reads this file from the test classpath to find the resource package, the
        // manifest and the package for R lookups. Absolute paths keep it valid from any working
        // directory.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_manifest=" + app.resolve("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_custom_package=" + PKG + "\n");
        Path testClasses = target.resolve("test-aar-classes");
        // Test AARs add classes only, into their own folder; their resources are never passed to
        // aapt.
        for (Path aar : testAars) unpackClasses(aar, testClasses);
    }

    /** Unpacks res/, R.txt and the manifest of an AAR, rewriting what aapt 1 can't read; returns its package. */
    static String unpackAar(Path aar, Path dir) throws IOException {
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Only res/, R.txt and the manifest are extracted; the AAR's jars are handled by
                // unpackClasses.
                if (e.isDirectory() || !(n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) continue;
                Path out = dir.resolve(n);
                Files.createDirectories(out.getParent());
                byte[] bytes = zip.getInputStream(e).readAllBytes();
                // Values files get three regex rewrites: a bare <id name="x"/> becomes <item
                // type="id" name="x"/>, and format is dropped from <attr> entries naming an
                // android: attribute, whether it follows or precedes the name. For example, <attr
                // name="android:text" format="string"/> becomes <attr name="android:text"/>.
                if (n.startsWith("res/values") && n.endsWith(".xml")) {
                    String xml = new String(bytes, StandardCharsets.UTF_8);
                    xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
                    xml = xml.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
                    bytes = xml.getBytes(StandardCharsets.UTF_8);
                }
                if (n.equals("AndroidManifest.xml")) {
                    // The package is taken from the first package="..." match in the raw manifest
                    // text, without XML parsing.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(bytes, StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                }
                Files.write(out, bytes);
            }
        }
        // Null when the AAR has no manifest or its manifest has no package attribute.
        return pkg;
    }

    static void collectIds(Path res, Set<String> ids) throws IOException {
        if (!Files.isDirectory(res)) return;
        Pattern ref = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : files.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = ref.matcher(Files.readString(f));
                while (m.find()) ids.add(m.group(1));
            }
        }
    }

    /** "type name" -> "javaType value" from an aapt R.txt. */
    static Map<String, String> readSymbols(Path rTxt) throws IOException {
        Map<String, String> symbols = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // An R.txt line looks like int id title 0x7f080001 or int[] styleable Foo { 0x1, 0x2
            // }. The limit of 4 keeps the array's inner spaces in the last part, giving key
            // styleable Foo and value int[] { 0x1, 0x2 }. Shorter lines are dropped.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) symbols.put(parts[1] + " " + parts[2], parts[0] + " " + parts[3]);
        }
        return symbols;
    }

    static void writeR(String pkg, Path rTxt, Map<String, String> merged, Path gen) throws IOException {
        // A TreeMap sorts the nested classes by resource type name, e.g. attr before id before
        // styleable.
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 3) continue;
            String value = merged.get(parts[1] + " " + parts[2]);
            // Symbols the merged table lacks are left out of the library's R.
            if (value == null) continue;
            String[] tv = value.split(" ", 2);
            String type = tv[0].equals("int[]") ? "int[]" : "int";
            // From int[] { 0x1, 0x2 } this gives type int[] and the initializer new int[] { 0x1,
            // 0x2 }; from int 0x7f080001 it gives a plain int field.
            String v = tv[1].startsWith("{") ? "new int[] " + tv[1] : tv[1];
            classes.computeIfAbsent(parts[1], k -> new StringBuilder())
                    .append("    public static ").append(type).append(' ').append(parts[2]).append(" = ").append(v).append(";\n");
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
            java.append("  public static final class ").append(c.getKey()).append(" {\n").append(c.getValue()).append("  }\n");
        }
        // Written under the package path, so com.lib.x gives com/lib/x/R.java inside gen.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, java.append("}\n"));
    }

    /**
     * Drops each underscore and uppercases the character after it; upper also capitalizes the
     * first character. camel("activity_main", true) gives ActivityMain, camel("icon_iv", false)
     * gives iconIv, and all other characters stay as they are.
     */
    static String camel(String name, boolean upper) {
        StringBuilder sb = new StringBuilder();
        boolean up = upper;
        for (char c : name.toCharArray()) {
            if (c == '_') { up = true; continue; }
            sb.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return sb.toString();
    }

    /**
     * A tag containing a dot is taken as a full class name. A few known tags map into android.view
     * or android.webkit, and any other bare tag is placed in android.widget.
     */
    static String viewClass(String tag) {
        if (tag.contains(".")) return tag;
        switch (tag) {
            case "View": case "ViewStub": case "SurfaceView": case "TextureView": return "android.view." + tag;
            case "WebView": return "android.webkit.WebView";
            default: return "android.widget." + tag;
        }
    }

    /** One class per layout: a final field per id, typed by its tag (an include gets its layout's binding). */
    static void writeBindings(Path layouts, Path gen) throws Exception {
        if (!Files.isDirectory(layouts)) return;
        Path dir = gen.resolve(PKG.replace('.', '/') + "/databinding");
        Files.createDirectories(dir);
        List<Path> files;
        // Sorting keeps generation order stable. Files.list reads only files directly in this
        // folder, so qualified folders such as layout-land are not scanned.
        try (Stream<Path> s = Files.list(layouts)) { files = s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            String layout = f.getFileName().toString().replace(".xml", "");
            String cls = camel(layout, true) + "Binding";
            // The factory is not namespace-aware by default, so collectFields can look up
            // android:id by its literal prefixed name.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getDocumentElement();
            // A <merge> root has no view of its own, so rootView is typed as plain View.
            String rootType = root.getTagName().equals("merge") ? "android.view.View" : viewClass(root.getTagName());
            Map<String, String> fields = new LinkedHashMap<>();
            // Fields keep document order, and a repeated id keeps the type of its first element.
            collectFields(root, fields);
            StringBuilder java = new StringBuilder("package " + PKG + ".databinding;\n\n")
                    .append("import android.view.*;\nimport " + PKG + ".R;\n\n")
                    .append("public final class ").append(cls).append(" {\n")
                    .append("  private final ").append(rootType).append(" rootView;\n");
            for (Map.Entry<String, String> e : fields.entrySet()) {
                // Each stored value is either a view class name or BindingClass=include; the part
                // before = is the field type.
                java.append("  public final ").append(e.getValue().split("=")[0]).append(' ').append(camel(e.getKey(), false)).append(";\n");
            }
            java.append("\n  private ").append(cls).append("(View root) {\n    rootView = (").append(rootType).append(") root;\n");
            for (Map.Entry<String, String> e : fields.entrySet()) {
                String[] type = e.getValue().split("=");
                String find = "root.findViewById(R.id." + e.getKey() + ")";
                java.append("    ").append(camel(e.getKey(), false)).append(" = ")
                        .append(type.length > 1 ? type[0] + ".bind(" + find + ")" : "(" + type[0] + ") " + find).append(";\n");
            }
            // inflate always inflates with attachToParent false and adds the view itself only when
            // asked, so bind always receives the layout's own root.
            java.append("  }\n\n  public ").append(rootType).append(" getRoot() { return rootView; }\n\n")
                    .append("  public static ").append(cls).append(" inflate(LayoutInflater inflater) { return inflate(inflater, null, false); }\n\n")
                    .append("  public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n")
                    .append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
                    .append("    if (attachToParent) parent.addView(root);\n    return bind(root);\n  }\n\n")
                    .append("  public static ").append(cls).append(" bind(View root) { return new ").append(cls).append("(root); }\n}\n");
            Files.writeString(dir.resolve(cls + ".java"), java);
        }
    }

    static void collectFields(Element e, Map<String, String> fields) {
        // getAttribute returns an empty string when the attribute is absent, so elements without
        // an id fall through to the child walk.
        String id = e.getAttribute("android:id");
        String tag = e.getTagName();
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            String name = id.substring(id.indexOf('/') + 1);
            if (tag.equals("include")) {
                String layout = e.getAttribute("layout").replace("@layout/", "");
                fields.putIfAbsent(name, PKG + ".databinding." + camel(layout, true) + "Binding=include");
            } else if (!tag.equals("fragment") && !tag.equals("requestFocus")) {
                fields.putIfAbsent(name, tag.equals("view") ? "android.view.View" : viewClass(tag));
            }
        }
        NodeList children = e.getChildNodes();
        // Children are visited depth-first, so nested ids are collected in document order.
        for (int k = 0; k < children.getLength(); k++) {
            if (children.item(k) instanceof Element) collectFields((Element) children.item(k), fields);
        }
    }

    /**
     * Walked paths sorted in reverse put children before parents, so each directory is already
     * empty when it is deleted; a missing path is a no-op.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
