/*
 * Builds the inputs the tests share, at run time. dex writes smali text to files and assembles
 * them into one dex file. apk packs two such dex files into a zip, together with the manifest and
 * resource table of the build's resources apk. install registers a fake package with Robolectric's
 * package manager. waitForLoaders and waitUntil run the main looper until background work has
 * posted its results, and fail the test after 500 rounds.
 */
package com.obdenex.dexdump;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The tests' inputs, made at test time: smali text assembled into dex files, an apk of them,
 * and installed packages.
 */
final class DexFixtures {

    /**
     * Sources for classes.dex. Main has an annotation, a static and an instance field, a
     * constructor, a static method and two virtual methods. Shape has an abstract and a native
     * method, Color is an enum, BadException extends Exception, and DefaultThing has no package.
     */
    static final String[] CLASSES = {
        ".class public Lcom/example/app/Main;\n.super Ljava/lang/Object;\n"
            + ".implements Lcom/example/api/Greeter;\n.implements Ljava/lang/Runnable;\n"
            + ".annotation runtime Ljava/lang/Deprecated;\n.end annotation\n"
            + ".field public static final COUNT:I = 0x3\n"
            + ".field private lastShape:Lcom/example/app/Shape;\n"
            + ".method public constructor <init>()V\n.registers 1\n"
            + "invoke-direct {p0}, Ljava/lang/Object;-><init>()V\nreturn-void\n.end method\n"
            + ".method public static greet(ILjava/lang/String;)Ljava/lang/String;\n.registers 2\n"
            + "const-string v0, \"hello\"\nreturn-object v0\n.end method\n"
            + ".method public hello()Ljava/lang/String;\n.registers 1\nconst/4 v0, 0x0\nreturn-object v0\n.end method\n"
            + ".method public run()V\n.registers 1\nreturn-void\n.end method\n",
        ".class public abstract Lcom/example/app/Shape;\n.super Ljava/lang/Object;\n"
            + ".method public abstract area()D\n.end method\n"
            + ".method public native nativeArea()D\n.end method\n",
        ".class public final enum Lcom/example/app/Color;\n.super Ljava/lang/Enum;\n",
        ".class public Lcom/example/app/BadException;\n.super Ljava/lang/Exception;\n",
        ".class public LDefaultThing;\n.super Ljava/lang/Object;\n",
    };

    /**
     * Sources for classes2.dex, so the apk's classes are spread over two dex files. They are an
     * interface, a subclass of Shape in another package, and a class in com.google.ads.
     */
    static final String[] CLASSES2 = {
        ".class public interface abstract Lcom/example/api/Greeter;\n.super Ljava/lang/Object;\n"
            + ".method public abstract hello()Ljava/lang/String;\n.end method\n"
            + ".method public abstract makeShape()Lcom/example/app/Shape;\n.end method\n",
        ".class public Lorg/other/Circle;\n.super Lcom/example/app/Shape;\n",
        ".class public Lcom/google/ads/Tracker;\n.super Ljava/lang/Object;\n",
    };

    /** Assembles the smali classes into the dex file dir/name. */
    static File dex(File dir, String name, String... smali) throws IOException {
        List<String> files = new ArrayList<>();
        for (int i = 0; i < smali.length; i++) {
            // Each source gets its own file, named by name plus its index, e.g.
            // classes.dex0.smali, so the sources never overwrite each other.
            File file = new File(dir, name + i + ".smali");
            Files.write(file.toPath(), smali[i].getBytes(StandardCharsets.UTF_8));
            files.add(file.getPath());
        }
        SmaliOptions options = new SmaliOptions();
        options.outputDexFile = new File(dir, name).getPath();
        // assemble returns false if assembly fails, and the assertion stops the test there.
        assertTrue(Smali.assemble(options, files));
        return new File(options.outputDexFile);
    }

    /** An apk of classes.dex, classes2.dex and the binary manifest of the build's resources apk. */
    static File apk(File dir) throws IOException {
        File apk = new File(dir, "test.apk");
        // target/resources.ap_ is resolved against the working directory, so the build must have
        // produced it and the tests must run from the module's directory.
        try (ZipFile resources = new ZipFile("target/resources.ap_");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String entry : new String[] {"AndroidManifest.xml", "resources.arsc"}) {
                out.putNextEntry(new ZipEntry(entry));
                // transferTo copies the entry's bytes into the current zip entry; the next
                // putNextEntry closes that entry.
                resources.getInputStream(resources.getEntry(entry)).transferTo(out);
            }
            out.putNextEntry(new ZipEntry("classes.dex"));
            // The dex files are written into the same directory as the apk.
            out.write(Files.readAllBytes(dex(dir, "classes.dex", CLASSES).toPath()));
            out.putNextEntry(new ZipEntry("classes2.dex"));
            out.write(Files.readAllBytes(dex(dir, "classes2.dex", CLASSES2).toPath()));
        }
        return apk;
    }

    /** Installs a package in Robolectric's package manager, its apk path made from its name. */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The tests expect this path back in the appDir extra, e.g.
        // "/data/app/com.example.zeta.apk" for com.example.zeta.
        info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Waits until the activity's loaders have delivered their results. */
    static void waitForLoaders(FragmentActivity activity) throws InterruptedException {
        // Done once none of the activity's loaders is running.
        waitUntil(() -> !LoaderManager.getInstance(activity).hasRunningLoaders());
    }

    /** Runs the main looper until the condition holds, as background loaders post their results. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Idling the main looper runs posted work, such as loader callbacks, before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Gives background threads time to finish; 500 rounds with a 20 ms sleep each allow
            // about ten seconds of waiting before fail.
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
