// Build step run by the pom (JDK only): puts the classes of each AAR on the class paths, copies each AAR's
// res/ in a form that Debian's aapt (aapt1) accepts, runs aapt to make R and the resource table, and writes
// Robolectric's test_config.properties.
// Usage: java tools/AarPrep.java <target dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarPrep {
    /**
     * Reads every AAR before rewriting any XML, because a macro defined in one AAR may be used in
     * another's files; args[1] is the framework APK that aapt gets with -I.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        // -m puts R.java under package-named folders in the -J folder, and --auto-add-overlay lets
        // later -S folders add resources that the app's own res lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        Map<String, String> macros = new HashMap<>();
        List<Path> resources = new ArrayList<>();
        for (Path aar : aars(target.resolve("aars"))) {
            Path res = target.resolve("aar-res").resolve(aar.getFileName().toString().replace(".aar", ""));
            // Clears what a previous run left, so files dropped from the AAR or now filtered out
            // don't linger.
            deleteTree(res);
            String rTxt = "", manifest = "";
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // Only jars directly under libs/ match; all unpack into one classes folder,
                    // where a class from an AAR later by name overwrites a same-named one.
                    if (name.equals("classes.jar") || name.matches("libs/[^/]+\\.jar")) {
                        unjar(zip.getInputStream(entry), target.resolve("classes"));
                    } else if (name.equals("R.txt")) {
                        // R.txt only decides whether the AAR's package joins --extra-packages;
                        // after trim, one holding only whitespace counts as empty.
                        rTxt = new String(zip.getInputStream(entry).readAllBytes()).trim();
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes());
                    } else if (name.startsWith("res/") && !entry.isDirectory() && !tooNew(name.split("/")[1])) {
                        Path out = res.resolve(name);
                        Files.createDirectories(out.getParent());
                        Files.write(out, zip.getInputStream(entry).readAllBytes());
                    }
                }
            }
            if (!rTxt.isEmpty()) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                // Only the first package attribute counts; an AAR with an R.txt but no manifest
                // adds no package.
                if (m.find()) packages.add(m.group(1));
            }
            // No res folder exists when the AAR had no resources or all of them were too new.
            if (Files.isDirectory(res.resolve("res"))) {
                resources.add(res.resolve("res"));
                for (Path xml : xmlFiles(res)) {
                    // One map serves all AARs; a later definition of the same name replaces an
                    // earlier one.
                    Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(xml));
                    while (m.find()) macros.put(m.group(1), m.group(2));
                }
            }
        }
        for (Path res : resources) {
            for (Path xml : xmlFiles(res)) Files.writeString(xml, rewrite(Files.readString(xml), xml, macros));
        }
        // material's resources come first, so that they win over the libraries beneath it
        resources.sort(Comparator.comparing(p -> !p.toString().contains("material")));
        for (Path res : resources) command.addAll(List.of("-S", res.toString()));
        // aapt writes an R class for each package in the colon-separated list, with the same ids,
        // so library code finds its own R.
        command.addAll(List.of("--extra-packages", String.join(":", packages), "-I", args[1],
                "-J", target.resolve("generated-sources/r").toString(), "-F", target.resolve("resources.ap_").toString()));
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO shows aapt's messages on the console; a nonzero exit stops the build before
        // Robolectric's config is written.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Test AARs give classes only, no resources.
        for (Path aar : aars(target.resolve("test-aars"))) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry classes = zip.getEntry("classes.jar");
                if (classes != null) unjar(zip.getInputStream(classes), target.resolve("test-classes"));
            }
        }
        // Robolectric looks this file up on the class path under com/android/tools and reads from
        // it the resource table, manifest, assets and the app's package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_merged_assets=" + Paths.get("src/main/assets").toAbsolutePath()
                + "\nandroid_custom_package=com.fenrozo.vsa.schoolapp\n");
    }

    // aapt1 and Debian's framework know API 29 at most
    static boolean tooNew(String folder) {
        // drawable-night-v31 gives 31, too new; layout-v29 gives 29 and is kept; a folder with no
        // -v suffix is never too new.
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(folder);
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    static String rewrite(String xml, Path file, Map<String, String> macros) {
        // Definitions are dropped here; their values were already gathered in main.
        xml = xml.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        // Up to five rounds, so a macro whose value names another macro resolves; an unknown name
        // is left as written, since group() is the whole match, and the loop stops at five;
        // quoteReplacement keeps $ and \ in values literal.
        for (int i = 0; i < 5 && xml.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(xml);
            xml = m.replaceAll(r -> Matcher.quoteReplacement(macros.getOrDefault(r.group(1), r.group())));
        }
        // For example <dimen name="w">50%</dimen> becomes a fraction item, and the declaration of
        // android:lStar, an attribute past API 29, becomes a local float attr named android_lStar.
        xml = xml.replaceAll("<id name=", "<item type=\"id\" name=")
                .replaceAll("<attr format=\"[^\"]*\" name=\"(android:translation[XYZ])\"", "<attr name=\"$1\"")
                .replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                .replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        // In layouts, "@id/title" becomes "@+id/title", so aapt creates the id wherever it is
        // first referenced.
        if (file.getParent().getFileName().toString().startsWith("layout")) xml = xml.replace("\"@id/", "\"@+id/");
        return xml;
    }

    static List<Path> aars(Path folder) throws IOException {
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> s = Files.list(folder)) {
            // Files.list has no set order, so sorting keeps the AAR order, and with it class
            // overwrites and -S order, the same between runs; a missing folder gives an empty
            // list.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static List<Path> xmlFiles(Path folder) throws IOException {
        try (Stream<Path> s = Files.walk(folder)) {
            return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static void unjar(InputStream jar, Path into) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            String name = entry.getName();
            // Folders come from each file's parents; module-info.class and a multi-release jar's
            // per-version copies are skipped, so only the base classes are unpacked.
            if (entry.isDirectory() || name.endsWith("module-info.class") || name.startsWith("META-INF/versions")) continue;
            Path out = into.resolve(name);
            Files.createDirectories(out.getParent());
            // On a ZipInputStream, readAllBytes reads only the current entry, up to its end.
            Files.write(out, in.readAllBytes());
        }
    }

    static void deleteTree(Path folder) throws IOException {
        if (!Files.exists(folder)) return;
        try (Stream<Path> s = Files.walk(folder)) {
            // Reverse order puts each path before its parent (a/b sorts after a), so every folder
            // is empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
