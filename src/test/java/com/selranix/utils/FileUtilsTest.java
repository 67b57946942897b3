/*
 * Round-trips files through FileUtils in a temporary folder: text, objects and copies are read
 * back, files are found and moved by extension, and trees are deleted.
 */
package com.selranix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void textObjectAndCopyAreReadBack() throws Exception {
        // The folders a/b don't exist yet, so writeTXT has to create them.
        File text = new File(folder.getRoot(), "a/b/note.txt");
        FileUtils.writeTXT("hello\nworld", text);
        assertEquals("hello\nworld", FileUtils.readTXT(text));
        assertEquals("hello\nworld", FileUtils.readTXT(FileUtils.copyFile(text, new File(folder.getRoot(), "c/copy.txt"))));

        File object = new File(folder.getRoot(), "d/list.bin");
        FileUtils.writeObject(new ArrayList<>(Arrays.asList("x", 2)), object);
        // Mixed element types, a String and an Integer, come back equal.
        assertEquals(Arrays.asList("x", 2), FileUtils.readObject(object));
    }

    @Test
    public void filesOfOneTypeAreFoundAndMovedWithPrefix() throws Exception {
        File root = folder.newFolder("root");
        FileUtils.writeTXT("1", new File(root, "a.txt"));
        FileUtils.writeTXT("2", new File(root, "sub/b.txt"));
        FileUtils.writeTXT("3", new File(root, "sub/c.jpg"));
        List<File> found = new ArrayList<>();
        FileUtils.getFileFromPath(root, "txt", found);
        // Both .txt files count, a.txt at the root and b.txt in sub, so the search is recursive,
        // and c.jpg is skipped.
        assertEquals(2, found.size());

        File target = folder.newFolder("target");
        FileUtils.moveFileFromPath(root, target, "txt");
        TreeSet<String> prefixes = new TreeSet<>(), names = new TreeSet<>();
        for (String name : target.list()) {
            // Each moved name starts with a five-character prefix, JM(1) or JM(2), followed by the
            // original name; the sets ignore which file got which number.
            prefixes.add(name.substring(0, 5));
            names.add(name.substring(5));
        }
        assertEquals("[JM(1), JM(2)]", prefixes.toString());
        assertEquals("[a.txt, b.txt]", names.toString());
    }

    @Test
    public void bareNameIsWrittenAndAMissingRootHoldsNothing() throws Exception {
        // A name with no folder part has a null parent directory, which writeTXT has to handle.
        File bare = new File("bare-" + System.nanoTime() + ".txt");
        try {
            FileUtils.writeTXT("x", bare);
            assertEquals("x", FileUtils.readTXT(bare));
        } finally {
            bare.delete();
        }
        List<File> found = new ArrayList<>();
        // A root that does not exist adds nothing, even with the * type.
        FileUtils.getFileFromPath(new File(folder.getRoot(), "missing"), "*", found);
        assertTrue(found.isEmpty());
    }

    @Test
    public void countingLinesLeavesNoFileOpen() throws Exception {
        File text = new File(folder.getRoot(), "lines.txt");
        FileUtils.writeTXT("a\nb\nc", text);
        // Counts this process's open descriptors, so the test needs Linux's /proc; 100 calls that
        // each leaked one would pass the limit of 50 extra.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) assertEquals(3, FileUtils.getFileContentLine(text));
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    public void treeIsDeleted() throws Exception {
        File root = folder.newFolder("tree");
        FileUtils.writeTXT("x", new File(root, "a/b/c.txt"));
        assertTrue(FileUtils.delFileOrDir(root));
        assertFalse(root.exists());
    }
}
