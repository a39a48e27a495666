/*
 * Build tool run by exec-maven-plugin (a single-file Java program, needing only the JDK).
 * Maven puts no AAR on a class path, so this unzips each resolved AAR's classes.jar into
 * target/classes (test-only AARs into target/test-classes), then runs Debian's aapt once over the
 * app's res/ and every AAR's res/, writing R.java to target/generated-sources/r and the resources
 * apk that Robolectric loads to target/resources.apk.
 * Arguments: project dir, target dir, framework-res.apk.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarTool {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        List<String> runtime = readList(target.resolve("aars-runtime.txt"));
        List<String> all = readList(target.resolve("aars-all.txt"));
        // aapt takes the first match among the -S directories, so the app's res/ given here wins
        // over any AAR res added below, and --auto-add-overlay lets those later directories add
        // resources the app lacks.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[2],
                "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        for (String aar : all) {
            // AARs not named in the runtime list are test-only: their jars go to test-classes, and
            // none of their resources or packages reach aapt.
            boolean main = runtime.contains(aar);
            Path out = target.resolve(main ? "classes" : "test-classes");
            Path resDir = target.resolve("aar").resolve(Paths.get(aar).getFileName().toString());
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar")))
                        unzipJar(zip.getInputStream(e), out);
                    else if (main && name.startsWith("res/") && !e.isDirectory())
                        copy(zip.getInputStream(e), resDir.resolve(name));
                }
                if (!main) continue;
                ZipEntry rTxt = zip.getEntry("R.txt");
                // Only AARs whose R.txt is non-empty have their manifest package passed to
                // --extra-packages, so aapt also writes an R class under that package for the
                // library's code to use.
                if (rTxt != null && rTxt.getSize() != 0) {
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) packages.add(m.group(1));
                }
            }
            if (Files.isDirectory(resDir.resolve("res"))) {
                command.add("-S");
                command.add(resDir.resolve("res").toString());
            }
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // With no such packages the joined list is an empty argument.
        command.addAll(Arrays.asList("--extra-packages", String.join(":", packages),
                "-J", rDir.toString(), "-F", target.resolve("resources.apk").toString()));
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + command);
    }

    static List<String> readList(Path file) throws IOException {
        String text = new String(Files.readAllBytes(file), "UTF-8").trim();
        // The file holds paths joined by the platform path separator, for example a:b on Unix, and
        // an empty file gives an empty list.
        return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split(File.pathSeparator));
    }

    static void unzipJar(InputStream in, Path out) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Each jar's META-INF entries, its manifest and signature files, are left out of the
            // merged class tree.
            if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) copy(jar, out.resolve(e.getName()));
        }
    }

    static void copy(InputStream in, Path dest) throws IOException {
        Files.createDirectories(dest.getParent());
        Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
    }
}
