/*
 * Prepares Android library dependencies and resources for compiling and testing. main walks the
 * main AAR folder and then the test AAR folder, and unpacks each AAR into its own folder. It then
 * extracts that AAR's classes.jar and libs jars into the main or the test class folder. Only main
 * AARs that have resources add a -S folder and their manifest package to the aapt command. aapt
 * then runs once, writing the R sources and the resources apk.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Build step (java AndroidPrep.java, from pom.xml): Maven can neither unpack an AAR nor put one
 * on a class path, so this unzips each AAR that maven-dependency-plugin copied, puts its jars
 * into the class folders and runs aapt once for R and the resources apk that Robolectric loads.
 * Arguments: aapt, framework-res.apk, main AAR folder, test AAR folder, unpack folder, classes,
 * test classes, manifest, res, R package, R source folder, resources apk.
 */
public class AndroidPrep {
    public static void main(String[] a) throws Exception {
        // -f overwrites existing output and -m writes R into package folders under the -J folder.
        // --auto-add-overlay lets the library -S folders added below contribute resources that the
        // app's own res lacks.
        List<String> cmd = new ArrayList<>(Arrays.asList(a[0], "package", "-f", "-m",
                "--auto-add-overlay", "-M", a[7], "-I", a[1], "-S", a[8]));
        List<String> packages = new ArrayList<>();
        for (int i = 2; i <= 3; i++) {
            // listFiles gives null when the folder is missing, so an absent AAR folder counts as
            // empty instead of failing.
            File[] aars = Paths.get(a[i]).toFile().listFiles();
            for (File aar : aars == null ? new File[0] : aars) {
                // Example: a main AAR named x.aar unpacks to <unpack>/main/x.aar, so AARs with the
                // same name in main and test stay apart.
                Path dir = Paths.get(a[4], i == 2 ? "main" : "test", aar.getName());
                unzip(aar.toPath(), dir);
                File[] libs = dir.resolve("libs").toFile().listFiles();
                List<File> jars = new ArrayList<>(Arrays.asList(libs == null ? new File[0] : libs));
                // classes.jar is added last, so its entries replace same-named entries from the
                // libs jars. The isFile check below skips it when an AAR has none, and also skips
                // any folders inside libs.
                jars.add(dir.resolve("classes.jar").toFile());
                for (File jar : jars) {
                    if (jar.isFile()) unzip(jar.toPath(), Paths.get(a[i == 2 ? 5 : 6]));
                }
                String[] res = dir.resolve("res").toFile().list();
                // Only main AARs feed aapt; test AARs contribute classes only. An AAR with an
                // empty or missing res folder adds nothing.
                if (i == 2 && res != null && res.length > 0) {
                    cmd.addAll(Arrays.asList("-S", dir.resolve("res").toString()));
                    // Each library's manifest package goes to --extra-packages, so aapt also
                    // generates R under that package.
                    packages.add(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(dir.resolve("AndroidManifest.xml").toFile())
                            .getDocumentElement().getAttribute("package"));
                }
            }
        }
        // Creates the -J folder up front, so it exists before aapt writes R sources into it.
        Files.createDirectories(Paths.get(a[10]));
        cmd.addAll(Arrays.asList("-J", a[10], "--custom-package", a[9], "-F", a[11],
                "--extra-packages", String.join(":", packages)));
        // inheritIO sends aapt's output to the build log, and any nonzero exit fails the build
        // step.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed; apt-get install -y aapt android-framework-res");
        }
    }

    /**
     * Extracts every file entry of zip below dest and overwrites files already there, so an
     * archive unpacked later wins over earlier ones. Folders are made from each file's parent
     * rather than from directory entries. Jar manifests are skipped so that no library's
     * MANIFEST.MF lands in the shared class folder.
     */
    static void unzip(Path zip, Path dest) throws Exception {
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                Path out = dest.resolve(e.getName()).normalize();
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = zf.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
