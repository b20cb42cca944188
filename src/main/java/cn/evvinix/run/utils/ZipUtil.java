/*
 * Extracts zip archives into a target folder, from a stream or a file path. unzipStream does the
 * work, unzipFolder opens the file for it, and unzipQuietly turns any exception into a false
 * result.
 */
package cn.evvinix.run.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * Reads the entries in archive order, creating folders for directory entries and copying each
     * file entry's bytes. Closing inZip at the end also closes the given stream.
     */
    public static void unzipStream(InputStream stream, String unZipDir) throws IOException {
        ZipInputStream inZip = new ZipInputStream(stream);
        ZipEntry zipEntry;

        String szName = "";
        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug(ZipUtil.class.getSimpleName(), "unZipFolder.entryName = " + szName);
            }
            if (zipEntry.isDirectory()) {
                //获取部件的文件夹名
                szName = szName.substring(0, szName.length() - 1);
                // Directory names end in a separator, which the substring above drops, so
                // "assets/" becomes "assets".
                File folder = new File(unZipDir + File.separator + szName);
                folder.mkdirs();
            } else {
                File file = new File(unZipDir + File.separator + szName);
                // entries such as "../x" must not be written outside the target folder
                if (!file.getCanonicalPath().startsWith(new File(unZipDir).getCanonicalPath() + File.separator)) {
                    continue;
                }
                // Parent folders must already exist, normally created by an earlier directory
                // entry.
                file.createNewFile();
                // 获取文件的输出流
                FileOutputStream out = new FileOutputStream(file);
                // Copies in 1 KB chunks until read returns -1, which marks the end of the current
                // entry rather than of the whole archive.
                int len;
                byte[] buffer = new byte[1024];
                // 读取（字节）字节到缓冲区
                while ((len = inZip.read(buffer)) != -1) {
                    // 从缓冲区（0）位置写入（字节）字节
                    out.write(buffer, 0, len);
                    out.flush();
                }
                out.close();
            }
        }
        inZip.close();
    }

    /**
     * 解压zip到指定的路径
     *
     * @param zipFileString zipfile名字
     * @param outPathString 路径
     */
    public static void unzipFolder(String zipFileString, String outPathString) throws IOException {
        // The FileInputStream is closed when unzipStream closes the ZipInputStream around it.
        unzipStream(new FileInputStream(zipFileString), outPathString);
    }

    /**
     * Any exception, including a missing zip or a write failure, is logged and reported as false;
     * files extracted before the failure stay in place.
     */
    public static boolean unzipQuietly(String zipPath, String outPutPath) {
        try {
            unzipFolder(zipPath, outPutPath);
        } catch (Exception e) {
            LogUtil2.debug("ZipUtil", "unZipFolder2 failed [" + zipPath + "]=>[" + outPutPath + "]");
            return false;
        }
        LogUtil2.debug("ZipUtil", "unZipFolder2 success [" + zipPath + "]=>[" + outPutPath + "]");
        return true;
    }
}
