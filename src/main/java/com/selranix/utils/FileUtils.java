/*
 * Static helpers for local files: object serialization, whole-file text read and write, byte
 * copying, creating and recursively deleting files or folders, and finding files by extension
 * under a folder tree. The write and copy methods call creatFileIfNotExits first, so missing
 * parent folders are made before a stream opens. moveFileFromPath chains the pieces:
 * getFileFromPath collects matching files recursively, then moveFiles copies each into the target
 * with a numbered prefix.
 */
package com.selranix.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {


    public static void writeObject(Object o, File f) throws IOException {

        // Creating the parents first keeps FileOutputStream from failing on a missing folder; any
        // existing content is overwritten.
        creatFileIfNotExits(f);
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
        try {
            oos.writeObject(o);
        } finally {
            oos.close();
        }
    }

    public static Object readObject(File f) throws IOException {
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
        try {
            // A ClassNotFoundException is printed and the method returns null, so null means
            // either a stored null or an unknown class.
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            ois.close();
        }
        return null;
    }

    public static void writeTXT(String text, File f) throws IOException {
        creatFileIfNotExits(f);
        FileOutputStream fos = new FileOutputStream(f);
        // getBytes uses the platform default charset, the same one readTXT decodes with.
        fos.write(text.getBytes());
        fos.flush();
        fos.close();
    }


    public static void writeTXT(String text, FileOutputStream os) throws IOException {
        os.write(text.getBytes());
        os.flush();
        // Closes the caller's stream, so it cannot be written to after this call.
        os.close();
    }

    public static int getFileContentLine(File f) throws IOException{
        BufferedReader bf =new BufferedReader(new InputStreamReader(new FileInputStream(f)));
        int l =0;
        // readLine counts a final line whether or not it ends in a newline; an empty file gives 0.
        while(bf.readLine()!=null){
            l++;
        }
        bf.close();
        return l;
    }


    /**
     * 读取文本文件内容
     */
    public static String readTXT(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int i;
        byte[] b = new byte[1024];
        // Reads in 1024-byte chunks and decodes the whole buffer once at the end, so multi-byte
        // characters split across chunks stay intact.
        while ((i = fis.read(b)) != -1) {
            bos.write(b, 0, i);
        }
        String text = new String(bos.toByteArray());
        fis.close();
        bos.flush();
        bos.close();
        return text;
    }


    public static File copyFile(File src, File target) throws IOException {

        creatFileIfNotExits(target);

        InputStream is = new FileInputStream(src);
        OutputStream os = new FileOutputStream(target);
        byte[] b = new byte[1024];
        int a;
        while ((a = is.read(b)) > 0)
            os.write(b, 0, a);
        os.flush();
        is.close();
        os.close();
        return target;
    }




    public static void creatFileIfNotExits(File file) throws IOException {
        // mkdirs builds the whole missing chain, e.g. a/b/c for a/b/c/x.txt, before the file
        // itself is created.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }

        if (!file.exists()) {
            file.createNewFile();
        }
    }

    public static void creatFilesIfNotExits(File[] files) {
        for (File f : files) {
            try {
                creatFileIfNotExits(f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void creatFolderIfNotExits(File folder) throws IOException {
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public static void creatFoldersIfNotExits(File[] folderList) {
        for (File f : folderList) {
            try {
                creatFolderIfNotExits(f);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String getFileType(File f) {
        String path = f.getName();
        // Takes the text after the last dot of the name: 'a.tar.gz' gives 'gz', '.bashrc' gives
        // 'bashrc', 'README' gives null.
        int i = path.lastIndexOf('.');
        if (i != -1) {
            return path.substring(i + 1);
        }

        return null;
    }

    public static String getFileType(String path) {
        int i = path.lastIndexOf('.');
        // A dot only counts if it comes after the last slash: 'dir.v1/file' gives null, and a path
        // with neither gives null since -1 > -1 is false.
        if (i > path.lastIndexOf('/')) {
            return path.substring(i + 1);
        }

        return null;
    }

    public static void getFileFromPath(File root, String condition, List<File> list) throws IOException {
        File[] files = root.listFiles();
        if (files == null) return;  // not a folder, or it cannot be read
        for (File f : files) {
            if (f.isDirectory()) {
                getFileFromPath(f, condition, list);
                continue;
            }

            // files without an extension have no type and only match "*"
            String type = FileUtils.getFileType(f);
            // condition is matched by substring, so a list like 'jpg,png' accepts either type; '*'
            // accepts everything, including files with no type.
            if ((type != null && condition.indexOf(type) != -1) || condition.equals("*")) {
                list.add(f);
                continue;
            }
        }
    }

    public static void moveFiles(File target, List<File> fileList) throws IOException {
        int length = fileList.size();
        for (File f : fileList) {
            // Files are copied, not removed; prefixes count down, so three files become JM(3)a,
            // JM(2)b, JM(1)c while the log prints 2, 1, 0.
            copyFile(f, new File(target, "JM(" + length + ")" + f.getName()));
            System.err.println("Move(" + (length - 1) + "):" + f.getName());
            length--;
        }
    }

    public static void moveFileFromPath(File root, File target, String condition) throws IOException {
        List<File> fileList = new ArrayList<>();
        FileUtils.getFileFromPath(root, condition, fileList);
        FileUtils.moveFiles(target, fileList);
    }

    public static void deleteFiles(String... files) {
        for(String f:files){
            delFileOrDir(new File(f));
        }
    }

    public static void deleteFiles(List<File> files) {
        for(File f:files){
            delFileOrDir(f);
        }
    }


    public static void deleteFiles(File... files) {
        for(File f:files){
            delFileOrDir(f);
        }
    }

    public static boolean delFileOrDir(File file) {
        if (!file.exists()) {
            return false;
        }

        // Children are deleted first because a folder must be empty before File.delete succeeds;
        // the return value reflects only the top file.
        File[] files = file.listFiles();
        if (files != null) {    // null when not a folder, or it cannot be read
            for (File f : files)
                delFileOrDir(f);
        }
        return file.delete();
    }
}
