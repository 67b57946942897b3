package com.selranix.stubs;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the Android runtime's dalvik.system.DexFile under Robolectric, whose native methods
 * return nothing there. It lists the classes of the app package file at the given path (the zip that
 * the build packs with the compiled classes) as class names, as the runtime lists a dex file's.
 * Registered for every Robolectric run by robolectric.properties.
 */
@Implements(DexFile.class)
public class ShadowDexFile {
    private String fileName;

    /**
     * Unlike DexFile, whose constructor opens the file and may throw IOException, this one only
     * stores the path; entries() opens it later.
     */
    @Implementation
    protected void __constructor__(String fileName) {
        this.fileName = fileName;
    }

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(fileName)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.endsWith(".class")) {
                    names.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Collections.enumeration(names);
    }
}
