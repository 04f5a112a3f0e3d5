// Stand-in for the image picker and cropper that Profile_pic calls (no registry serves it):
// written from Profile_pic's calls, under the names they use. e: where the temporary picture lives.
package com.mikelau.croperino;

public class e {

    static String fileName;

    static String dir;

    public e(String fileName, String dir, String rawDir) {
        e.fileName = fileName;
        e.dir = dir;
    }
}
