/*
 * Finds and loads classes in the app's code by package prefix. reader opens a DexFile for every
 * .apk in the folder holding the installed package file, through applicationDexFile and
 * createDexFile. It then walks each file's class-name entries, loads the ones that start with the
 * prefix through the thread's context class loader, and closes each DexFile once its entries are
 * read. Failures on one file or one class are printed and skipped, so the result holds whatever
 * could be loaded.
 */
package com.selranix.utils;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ClassUtils {

    /**
     * 获取应用的dex
     * @param context 上下文
     * @return 应用dex
     */
    public static Set<DexFile> applicationDexFile(Context context) {
        String apkPath = context.getPackageCodePath();
        return applicationDexFile(apkPath);
    }


    /**
     * 获取程序的dex
     * @param apkPath apk安装路径
     * @return 应用dex
     */
    public static Set<DexFile> applicationDexFile(String apkPath) {
        Set<DexFile> result = new HashSet<>();
        // Scans the parent folder rather than just the given file, so every .apk sitting beside it
        // is opened too.
        File f = new File(apkPath).getParentFile();
        for (File file : f.listFiles()) {
            try{
                String temp = file.getAbsolutePath();
                // Only the text after the last dot is compared, so 'base.apk' passes and
                // 'base.apk.bak' does not.
                if (temp.contains(".") && temp.substring(temp.lastIndexOf(".")).equals(".apk")) {
                    DexFile dex = createDexFile(file.getAbsolutePath());
                    if (dex != null) {
                        result.add(dex);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 创建 dex
     * @param path dex文件路径
     * @return 创建失败时返回null
     */
    public static DexFile createDexFile(String path) {
        DexFile dex = null;
        try {
            // An IOException leaves dex null, which callers treat as 'skip this file'.
            dex = new DexFile(path);
        } catch (IOException e) {
        }
        return dex;
    }

    /**
     * 遍历包下
     * @param p 包路径
     */
    public static List<Class<?>> reader(String p, Context context){
        return reader(p,context.getPackageCodePath());
    }

    public static List<Class<?>> reader(String p,String path){
        List<Class<?>> list = new ArrayList<>();
        //获取apk的dex文件
        Set<DexFile> set = applicationDexFile(path);
        ClassLoader classLoader =Thread.currentThread().getContextClassLoader();
        for(DexFile file:set){
            if(file==null)
                continue;
            Enumeration<String> entry = file.entries();
            while(entry.hasMoreElements()){
                try{
                    String name = entry.nextElement();
                    // Keeps only names that begin with p as plain text; empty or null names are
                    // skipped.
                    if(name==null||name.isEmpty()||name.indexOf(p)!= 0)
                        continue;
                    // Passing true runs each loaded class's static initializers at this point.
                    Class<?> clazz = Class.forName(name,true,classLoader);
                    if(clazz==null)
                        continue;
                    list.add(clazz);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }


}
