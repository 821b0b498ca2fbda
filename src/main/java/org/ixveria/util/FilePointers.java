/*
 * Keeps one open FileOutputStream per path in a static map, so repeated writeFile calls append to
 * the same stream; the expected order per path is initFile, any number of writeFile calls, then
 * closeFile.
 */
package org.ixveria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.ixveria.share.Helper;

public class FilePointers {

    static HashMap<String,FileOutputStream> openStreams = new HashMap<String,FileOutputStream>();

    public static boolean initFile(String file_path) throws Exception {
        // Closing first stops a later write from reusing a stream to the deleted file.
        closeFile(file_path);
        File f = new File(file_path);
        if (f.exists()) {
            f.delete();
        }
        Helper.stdInfo("File Open: " + file_path);
        return true;
    }

    public static boolean writeFile(String file_path, byte[] data) throws Exception {
        if (! openStreams.containsKey(file_path)) {
            // This constructor truncates, so a writeFile after closeFile restarts the file from
            // empty.
            FileOutputStream writer = new FileOutputStream(new File(file_path));
            openStreams.put(file_path, writer);
        }

        Helper.stdInfo("File Write: " + file_path + ", Bytes: " + data.length);
        openStreams.get(file_path).write(data);
        openStreams.get(file_path).flush();

        return  true;
    }

    public static boolean closeFile(String file_path ) throws Exception {
        // An unknown path is a no-op that returns true.
        if (! openStreams.containsKey(file_path)) {
            return true;
        }

        openStreams.get(file_path).flush();
        openStreams.get(file_path).close();
        openStreams.remove(file_path);
        Helper.stdInfo("File Close: " + file_path);
        return true;
    }




}
