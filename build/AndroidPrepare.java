// Build step run by exec-maven-plugin (no Android SDK or Gradle here): unpacks the AARs that
// maven-dependency-plugin copied to target/aars, puts their classes into target/classes, compiles
// the app's res with every AAR's res through Debian's aapt (R sources and resources.ap_), and
// writes the config through which Robolectric finds the app's resources and manifest.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrepare {
    /**
     * args[0] is the project directory and args[1] the package aapt takes with -I. The aapt
     * command is built from what unpacking finds, so unpacking comes first, and the AARs are
     * deleted only after aapt succeeds.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path unpacked = target.resolve("aar-unpacked");
        Path rSources = target.resolve("generated-sources/r");
        Path classes = target.resolve("classes");
        Path assets = target.resolve("merged-assets");
        Path apk = target.resolve("resources.ap_");
        // Clears earlier output so nothing from a previous run survives; target/classes is kept,
        // and merged class files overwrite same-named ones there.
        for (Path p : List.of(unpacked, rSources, assets)) delete(p);
        Files.createDirectories(rSources);
        Files.createDirectories(classes);
        Files.createDirectories(assets);

        // The app's res is the first -S directory, so aapt prefers its copy of a resource;
        // --auto-add-overlay lets the AAR directories added later bring resources the app lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        List<Path> aarFiles;
        try (Stream<Path> s = Files.list(aars)) {
            // Files.list has no fixed order, so sorting keeps the -S order, the package list and
            // which AAR's classes win the same on every run.
            aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aarFiles) {
            Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(Files.newInputStream(aar), dir);
            Path jar = dir.resolve("classes.jar");
            if (Files.exists(jar)) unzip(Files.newInputStream(jar), classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path lib : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList()))
                        unzip(Files.newInputStream(lib), classes);
                }
            }
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) command.addAll(List.of("-S", res.toString()));
            Path rTxt = dir.resolve("R.txt");
            // Only an AAR with a non-empty R.txt gets its manifest's package added, so aapt writes
            // an R class in that package too; if the regex finds no package attribute, the AAR
            // gets none.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // Joined with colons, e.g. "a.b:c.d"; with no packages the flag is left out.
        if (!packages.isEmpty()) command.addAll(List.of("--extra-packages", String.join(":", packages)));
        command.addAll(List.of("-J", rSources.toString(), "-F", apk.toString()));
        int rc = new ProcessBuilder(command).inheritIO().start().waitFor();
        // A non-zero exit stops the build before the AARs are deleted or the config is written.
        if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc);
        // Consumed: a changed dependency list leaves no stale AAR behind for the next build.
        delete(aars);

        // Robolectric finds this file on the test classpath; the paths are absolute because base
        // is, and assets points at the empty directory made above.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_custom_package=com.sangam.thakur\n");
    }

    /**
     * Closes in when done. Signature files and MANIFEST.MF are skipped, as one jar's signatures
     * would not match the merged tree; an entry whose normalized path leaves dir, such as ../x, is
     * skipped; a later file replaces an earlier one of the same name.
     */
    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                if (name.matches("META-INF/.*\\.(SF|RSA|DSA)") || name.equals("META-INF/MANIFEST.MF")) continue;
                Path out = dir.resolve(name).normalize();
                if (!out.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Reverse order lists children before their parents, so each directory is empty when it is
     * deleted; a missing path is a no-op.
     */
    private static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }
}
