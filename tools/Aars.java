/*
 * Prepares the Android libraries for a plain Java build: each scope's AARs are processed in name
 * order, main before test. An AAR whose name has one of two prefixes is jetified first. Each AAR
 * is unpacked, its jars are spread into that scope's class folder, and any res folder is patched
 * and added as one more resource folder. A single aapt run at the end links everything, writing an
 * R class for the app and for every library package found.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by maven-antrun-plugin): jetifies the AARs built on the old support library,
 * unpacks every AAR's classes onto the class path (test-only AARs onto the test class path) and
 * links the app's and the AARs' resources with Debian's aapt into R.java and resources.ap_.
 * Arguments: target folder, src/main, framework-res.apk, output .ap_.
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        Path main = Path.of(args[1]);
        Path rDir = Files.createDirectories(target.resolve("generated-sources/r"));
        // With -m the R classes go into package folders under the -J folder. With
        // --auto-add-overlay, later -S folders may add resources that earlier ones lack.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-I", args[2],
                "-S", main.resolve("res").toString(), "-J", rDir.toString(), "-F", args[3]));
        // Each library's package is gathered so that aapt also writes that library's R class,
        // whose ids its classes look up.
        List<String> packages = new ArrayList<>();
        for (String scope : List.of("main", "test")) {
            Path classes = Files.createDirectories(target.resolve(scope.equals("main") ? "classes" : "test-classes"));
            for (Path aar : list(target.resolve("aar/" + scope), ".aar")) {
                String name = aar.getFileName().toString();
                // Only AARs with these name prefixes are jetified; the jetified copy then takes
                // the original's place in the steps below.
                if (name.startsWith("com.afollestad") || name.startsWith("me.zhanghai")) {
                    aar = jetify(aar, target.resolve("aar/jetified/" + name));
                }
                Path dir = target.resolve("aar/unpacked/" + name);
                // The whole AAR is kept unpacked, but META-INF is left out of jars merged into the
                // shared class folder, where each jar's copy would overwrite the one before it.
                unzip(aar, dir, false);
                unzip(dir.resolve("classes.jar"), classes, true);
                for (Path jar : list(dir.resolve("libs"), ".jar")) {
                    unzip(jar, classes, true);
                }
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) {
                    fixIds(res);
                    aapt.addAll(List.of("-S", res.toString()));
                    // A library whose manifest shows no package attribute still has its resources
                    // linked, but gets no R class of its own.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                    if (m.find()) {
                        packages.add(m.group(1));
                    }
                }
            }
        }
        aapt.addAll(List.of("--extra-packages", String.join(":", packages)));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // A nonzero exit fails the build and prints the whole command line.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + aapt);
        }
    }

    /**
     * A missing folder yields an empty list, so a scope without AARs or an AAR without libs is
     * skipped. Sorting keeps the -S order and the overwrite order the same on every run.
     */
    static List<Path> list(Path dir, String ending) throws IOException {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(p -> p.toString().endsWith(ending)).sorted().toList();
        }
    }

    static Path jetify(Path in, Path out) throws IOException {
        // An existing output is reused as it is, so jetification runs only once per AAR name.
        if (!Files.exists(out)) {
            Files.createDirectories(out.getParent());
            Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
            processor.transform2(Set.of(new FileMapping(in.toFile(), out.toFile())), true, false);
        }
        return out;
    }

    static void unzip(Path zip, Path dest, boolean skipMetaInf) throws IOException {
        // A missing archive, such as an AAR without classes.jar, is skipped quietly.
        if (!Files.exists(zip)) {
            return;
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because each file's parent folders are created as
                // it is copied; a later file of the same name replaces an earlier one.
                if (e.isDirectory() || (skipMetaInf && e.getName().startsWith("META-INF/"))) {
                    continue;
                }
                Path file = dest.resolve(e.getName()).normalize();
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 rejects the short form <id name="x"/> in values; it takes <item type="id" name="x"/>. */
    static void fixIds(Path res) throws IOException {
        // With an empty ending every entry is listed, so this can find values-v21 and the like,
        // not just values.
        for (Path values : list(res, "")) {
            if (values.getFileName().toString().startsWith("values")) {
                for (Path xml : list(values, ".xml")) {
                    String text = Files.readString(xml);
                    // The pattern allows spaces before the slash, so <id name="a" /> also becomes
                    // <item type="id" name="a"/>.
                    String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                    // Only files that changed are written back, so the other files keep their
                    // timestamps.
                    if (!fixed.equals(text)) {
                        Files.writeString(xml, fixed);
                    }
                }
            }
        }
    }
}
