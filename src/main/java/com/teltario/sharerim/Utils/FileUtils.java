/*
 * Maps file names to MIME types and empties directories. getMimeTypeByFile asks the platform's
 * MimeTypeMap about the extension after the last dot. getMimeTypeByName uses its own fixed table
 * and falls back to a wildcard type. deleteRecursively handles File trees and clearDirectory
 * handles DocumentFileWrapper trees; both walk the tree depth first and delete every entry beneath
 * the given directory, but leave the directory itself.
 */
package com.teltario.sharerim.Utils;

import android.webkit.MimeTypeMap;

import com.teltario.sharerim.storage.DocumentFileWrapper;

import java.io.File;
import java.util.Locale;

public final class FileUtils {

    public static String getMimeTypeByFile(File f) {
        String shortName = f.getName();
        if (shortName == null) {
            shortName = "";
        }
        // Only the text after the last dot counts: "clip.final.mp4" gives "mp4", and a name
        // without a dot gives an empty extension. MimeTypeMap yields null when it knows no type
        // for the extension.
        int pos = shortName.lastIndexOf(".");
        if (pos == -1) {
            shortName = "";
        } else {
            shortName = shortName.substring(pos + 1);
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(shortName);
    }

    public static String getMimeTypeByName(String name) {
        String temp = name.substring(name.lastIndexOf(".") + 1, name.length()).toLowerCase(Locale.US);
        String target = "";

        if (temp.equals("mp3")) {
            target = "audio/mp3";
        } else if (temp.equals("m4a")
                || temp.equals("mid")
                || temp.equals("xmf")
                || temp.equals("ogg")
                || temp.equals("wav")
                || temp.equals("amr")
                || temp.equals("aac")) {
            target = "audio/*";
        } else if (temp.equals("avi")
                || temp.equals("mp4")
                || temp.equals("mpeg")
                || temp.equals("mpg")
                || temp.equals("m4v")
                || temp.equals("mov")
                || temp.equals("mkv")
                || temp.equals("vob")
                || temp.equals("vcd")
                || temp.equals("svcd")
                || temp.equals("rm")
                || temp.equals("rmvb")
                || temp.equals("divx")
                || temp.equals("wmv")
                || temp.equals("3gp")
                || temp.equals("3gpp")
                || temp.equals("flv")) {
            target = "video/*";
        } else if (temp.equals("jpg")
                || temp.equals("gif")
                || temp.equals("png")
                || temp.equals("jpeg")
                || temp.equals("bmp")
                || temp.equals("wbmp")) {
            target = "image/*";
        } else if (temp.equals("pdf")) {
            target = "application/pdf";
        } else if (temp.equals("doc")
                || temp.equals("docx")
                || temp.equals("rtf")) {
            target = "application/msword";
        } else if (temp.equals("xls")
                || temp.equals("xlsx")) {
            target = "application/vnd.ms-excel";
        } else if (temp.equals("ppt")
                || temp.equals("pptx")) {
            target = "application/vnd.ms-powerpoint";
        } else if (temp.equals("txt")
                || temp.equals("odt")
                || temp.equals("ods")
                || temp.equals("odp")) {
            target = "text/*";
        } else if (temp.equals("zip") || temp.equals("rar")) {
            target = "application/zip";
        } else if (temp.equals("epub")) {
            target = "application/epub+zip";
        } else if (temp.equals("htm")
                || temp.equals("html")
                || temp.equals("xml")
                || temp.equals("js")
                || temp.equals("css")
                || temp.equals("java")
                || temp.equals("aidl")
                || temp.equals("vb")
                || temp.equals("c")
                || temp.equals("h")) {
            // Source and markup files get the marker "code", which is not a MIME type, so callers
            // comparing results must expect it.
            target = "code";
        } else if (temp.equals("apk")) {
            target = "application/vnd.android.package-archive";
        } else if (temp.equals("vcf")) {
            target = "text/x-vcard";
        } else {
            target = "*/*";
        }

        return target;
    }

    public static final void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null when the path is not a directory or cannot be read, so in that
        // case nothing is deleted.
        File[] childrenFile = file.listFiles();
        if (childrenFile == null) {
            return;
        }
        // Each subdirectory is emptied before its own delete, because File.delete does not remove
        // a directory that still has entries.
        for (File child : childrenFile) {
            if (child.isDirectory()) {
                deleteRecursively(child);
            }
            child.delete();
        }
    }

    public static final void clearDirectory(DocumentFileWrapper file) {
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        // Uses the same depth-first order as deleteRecursively, and the wrapper passed in is
        // itself kept.
        for (DocumentFileWrapper child : file.listFiles()) {
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            child.delete();
        }
    }
}
