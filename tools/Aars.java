/*
 * Walks the AAR folders for main first, then test. It extracts each archive under
 * target/aars/exploded and copies its jars' class files into a class folder. Along the way it
 * collects resource folders and library package names into lists, which main turns into one aapt
 * command line. Both extract helpers overwrite existing files, so a later entry with the same path
 * replaces an earlier one.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin in generate-sources): Maven puts no AAR on a class path, so this
 * unpacks the AARs that copy-dependencies left in target/aars/{main,test}, copies their classes into
 * target/classes (test AARs into target/test-classes) and runs Debian's aapt once over the app's res and
 * every AAR's res, writing R for the app and for each library package, and target/resources.ap_.
 */
public class Aars {

    /**
     * Expects args[0] to be the project base directory; with no argument it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path exploded = target.resolve("aars/exploded");
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<String> mainAars = new ArrayList<>();
        // Main must be scanned before test so that a test AAR whose file name is already in
        // mainAars is skipped rather than unpacked again.
        for (String kind : new String[]{"main", "test"}) {
            File[] aars = target.resolve("aars").resolve(kind).toFile().listFiles((d, n) -> n.endsWith(".aar"));
            // listFiles returns null when the folder does not exist, so a project without AARs of
            // that kind just moves on.
            if (aars == null) continue;
            for (File aar : aars) {
                if (kind.equals("test") && mainAars.contains(aar.getName())) continue;
                if (kind.equals("main")) mainAars.add(aar.getName());
                Path dir = exploded.resolve(aar.getName());
                unzip(aar.toPath(), dir);
                Path classes = target.resolve(kind.equals("main") ? "classes" : "test-classes");
                List<Path> jars = new ArrayList<>();
                // Both classes.jar and any jar under libs are merged; the exists check below drops
                // absent ones, so an AAR without classes.jar still works.
                jars.add(dir.resolve("classes.jar"));
                File[] libs = dir.resolve("libs").toFile().listFiles((d, n) -> n.endsWith(".jar"));
                if (libs != null) for (File lib : libs) jars.add(lib.toPath());
                for (Path jar : jars) {
                    if (Files.exists(jar)) unzipClasses(jar, classes);
                }
                if (kind.equals("main")) {
                    Path res = dir.resolve("res");
                    String[] entries = res.toFile().list();
                    // Only a non-empty res folder becomes an extra -S argument.
                    if (entries != null && entries.length > 0) resDirs.add(res.toString());
                    Path rtxt = dir.resolve("R.txt");
                    // A library gets its own R only if its R.txt exists and is non-empty; its
                    // package comes from the first package="..." attribute in its manifest, which
                    // readString requires to exist, and a repeated package is added once.
                    if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                        if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                    }
                }
            }
        }
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        // -m with -J makes aapt write R sources into gen, and --auto-add-overlay lets the later -S
        // folders add resources the app's res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            // aapt takes extra packages as one colon-joined value; packages a and b become a:b.
            cmd.add(String.join(":", packages));
        }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's output in the build log, and a non-zero exit stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    private static void unzip(Path zip, Path to) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            // Directory entries are skipped because the parent folders of each file are created as
            // needed.
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                Path out = to.resolve(e.getName()).normalize();
                if (e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void unzipClasses(Path jar, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // On a name clash between jars, the class from the jar handled later wins.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = to.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry, so the loop's
                // getNextEntry continues from the right place.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
