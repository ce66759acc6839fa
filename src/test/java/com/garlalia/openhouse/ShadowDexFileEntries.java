/*
 * Lists the app's class names for DexFile.entries() by walking the class-path folders of the app's
 * package. Each folder root is searched recursively, and every .class file becomes a dotted name.
 * Names go into a sorted set, so a class found under two roots is listed once.
 */
package com.garlalia.openhouse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDexFile;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import dalvik.system.DexFile;

/**
 * The host's part for Sugar: Robolectric runs no dex, so DexFile.entries() lists the app's classes
 * from the class path, as the APK's dex would.
 */
@Implements(DexFile.class)
public class ShadowDexFileEntries extends ShadowDexFile {
    private static final String PACKAGE = "com/garlalia/openhouse";

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        Set<String> names = new TreeSet<>();
        // Several roots may hold the package, such as separate folders for main and test classes.
        Enumeration<URL> roots = ShadowDexFileEntries.class.getClassLoader().getResources(PACKAGE);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            // Only folder roots are walked; a root inside a jar yields no names.
            if (root.getProtocol().equals("file")) {
                collect(new File(root.toURI()), PACKAGE.replace('/', '.'), names);
            }
        }
        return Collections.enumeration(names);
    }

    private static void collect(File folder, String packageName, Set<String> names) {
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                collect(file, packageName + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                // Nested classes keep their $ suffix, e.g. Outer$Inner.class becomes
                // com.garlalia.openhouse.Outer$Inner.
                names.add(packageName + "." + file.getName().replace(".class", ""));
            }
        }
    }
}
