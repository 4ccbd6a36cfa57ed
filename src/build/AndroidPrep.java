/*
 * Prepares an Android project for a Maven build and Robolectric tests by reading key=value
 * arguments, unpacking the listed main and test AARs, merging their jar classes into class output
 * directories, and running aapt on the app and library resources. main drives the whole flow.
 * readList, stem, nonEmptyDir and packageOf supply paths, directory names and package names.
 * unpack and unzip do the extraction. aapt must exit with status 0 before the Robolectric
 * properties file is written, so a failed resource build leaves no config behind.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build-time step (run with the JDK's single-file source launcher from exec-maven-plugin).
 *
 * 1. unpacks every AAR listed (in Maven's resolution order) by dependency:build-classpath
 *    into target/aar/NN-name/;
 * 2. puts each AAR's classes.jar + libs/*.jar classes into target/classes (test-only AARs:
 *    testAarClassesDir, which surefire adds to the test class path), since Maven puts no AAR on a class path;
 * 3. runs aapt once: R.java for the app package and for every library package that has resources
 *    (app res first, then library res dirs in dependency order) and a resource apk for Robolectric;
 * 4. writes com/android/tools/test_config.properties (Robolectric's build-system API) to test-classes.
 *
 * Arguments are key=value pairs; see the exec-maven-plugin configuration in pom.xml.
 */
public class AndroidPrep {
    static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);

    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (String s : a) { int i = s.indexOf('='); o.put(s.substring(0, i), s.substring(i + 1)); }
        Path base = Paths.get(o.get("basedir"));
        Path build = Paths.get(o.get("buildDir"));
        Path classes = Paths.get(o.get("classesDir"));
        Path testClasses = Paths.get(o.get("testClassesDir"));
        Path testAarClasses = Paths.get(o.getOrDefault("testAarClassesDir", o.get("testClassesDir")));
        Path gen = Paths.get(o.get("genDir"));
        Path apk = Paths.get(o.get("resourceApk"));
        Path manifest = base.resolve(o.getOrDefault("manifest", "src/main/AndroidManifest.xml"));
        Path appRes = base.resolve(o.getOrDefault("res", "src/main/res"));
        Path appAssets = base.resolve(o.getOrDefault("assets", "src/main/assets"));
        String appPackage = o.get("package");

        // A list file that does not exist gives an empty list. Removing the main AARs from the
        // test list keeps an AAR on both class paths from being unpacked twice.
        List<Path> mainAars = readList(Paths.get(o.get("mainAars")));
        List<Path> testAars = readList(Paths.get(o.get("testAars")));
        testAars.removeAll(mainAars);

        List<String> resArgs = new ArrayList<>();
        List<String> assetArgs = new ArrayList<>();
        Set<String> extraPackages = new LinkedHashSet<>();
        int n = 0;
        for (Path aar : mainAars) {
            // The zero-padded counter keeps directory names unique and in resolution order. For
            // example, the first AAR "core-1.0.aar" unpacks to aar/000-core-1.0.
            Path dir = unpack(aar, build.resolve("aar").resolve(String.format("%03d-%s", n++, stem(aar))), classes);
            Path res = dir.resolve("res");
            if (nonEmptyDir(res)) {
                resArgs.add("-S"); resArgs.add(res.toString());
                String pkg = packageOf(dir.resolve("AndroidManifest.xml"));
                // The linked set drops duplicate packages but keeps dependency order. A library
                // whose package equals the app's needs no second R class.
                if (pkg != null && !pkg.equals(appPackage)) extraPackages.add(pkg);
            }
            if (nonEmptyDir(dir.resolve("assets"))) { assetArgs.add("-A"); assetArgs.add(dir.resolve("assets").toString()); }
        }
        for (Path aar : testAars) {
            // The counter keeps running from the main loop. Only the classes of test-only AARs are
            // used; their res and assets are never passed to aapt.
            unpack(aar, build.resolve("aar").resolve(String.format("test-%03d-%s", n++, stem(aar))), testAarClasses);
        }

        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());
        List<String> cmd = new ArrayList<>(List.of(o.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "-M", manifest.toString(), "-I", o.get("frameworkApk"),
                "-J", gen.toString(), "-F", apk.toString(), "--custom-package", appPackage));
        // aapt takes the extra R packages as one colon-separated value.
        if (!extraPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", extraPackages)); }
        // Placing the app's own res directory before every library res directory gives it its
        // place ahead of them in aapt's resource order.
        if (nonEmptyDir(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        cmd.addAll(resArgs);
        if (nonEmptyDir(appAssets)) { cmd.add("-A"); cmd.add(appAssets.toString()); }
        cmd.addAll(assetArgs);
        // The exact command is saved next to the build output so it can be rerun by hand.
        Files.writeString(build.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // Each res directory adds two entries ("-S" and the path), so dividing by 2 gives the
        // number of AARs with resources.
        System.out.println("[AndroidPrep] " + mainAars.size() + " AARs (" + resArgs.size() / 2 + " with res), "
                + testAars.size() + " test-only AARs; extra R packages: " + extraPackages);
        Process p;
        try {
            // inheritIO sends aapt's output and errors straight to the build log.
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            // start throws IOException when the executable cannot be found or launched.
            throw new IllegalStateException("cannot run " + cmd.get(0)
                    + ": install it with 'apt-get install -y aapt android-framework-res'", e);
        }
        int rc = p.waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));

        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", manifest.toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", appPackage);
        // Robolectric 4.18.1 ignores android_merged_assets/android_merged_resources: assets are read from the apk (-A)
        try (Writer w = Files.newBufferedWriter(cfg, StandardCharsets.ISO_8859_1)) {
            props.store(w, "Robolectric build-system API, written by src/build/AndroidPrep.java");
        }
    }

    static List<Path> readList(Path f) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(f)) return out;
        // Entries are split on the platform path separator, and blank entries are skipped.
        for (String s : Files.readString(f).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s.trim()));
        return out;
    }

    static String stem(Path aar) {
        String s = aar.getFileName().toString();
        // Only a trailing ".aar" is cut, so "core-1.0.aar" becomes "core-1.0" and any other name
        // is kept whole.
        return s.endsWith(".aar") ? s.substring(0, s.length() - 4) : s;
    }

    static boolean nonEmptyDir(Path d) throws IOException {
        if (!Files.isDirectory(d)) return false;
        // findAny stops at the first entry, which is enough to tell an empty directory from a
        // non-empty one.
        try (var s = Files.list(d)) { return s.findAny().isPresent(); }
    }

    static String packageOf(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Only the first package attribute inside a manifest tag counts. No match gives null, the
        // same as a missing file.
        Matcher m = PACKAGE.matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Unpacks the AAR into dir and its classes.jar + libs/*.jar into classesOut. */
    static Path unpack(Path aar, Path dir, Path classesOut) throws IOException {
        // The whole AAR is extracted, so res, assets, the manifest and the jars are all available
        // afterwards.
        unzip(Files.newInputStream(aar), dir, name -> true);
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            // Sorting fixes the jar order. Because unzip replaces existing files, a class in a
            // later jar overwrites a same-named class from an earlier one.
            try (var s = Files.list(dir.resolve("libs"))) { s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(jars::add); }
        }
        // META-INF entries are skipped, so the manifests and signature files of different jars do
        // not pile up in the shared class directory.
        for (Path jar : jars) unzip(Files.newInputStream(jar), classesOut, name -> !name.startsWith("META-INF/"));
        return dir;
    }

    static void unzip(InputStream in, Path dest, java.util.function.Predicate<String> keep) throws IOException {
        // The normalized absolute root is the reference for checking that every entry stays inside
        // the destination.
        Path root = dest.toAbsolutePath().normalize();
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (!keep.test(e.getName())) continue;
                Path t = root.resolve(e.getName()).normalize();
                // An entry such as "../x" normalizes to a path outside root and stops the
                // extraction.
                if (!t.startsWith(root)) throw new IOException("bad zip entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(t); continue; }
                // Parent directories are created here because a zip need not contain separate
                // directory entries.
                Files.createDirectories(t.getParent());
                // Copying from the ZipInputStream reads only the current entry's bytes.
                Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
