package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Utf8;

import java.io.File;

/**
 * Identifies a backed-up file: the MD5 of its safe path (absolute, forward slashes) in UTF-8, so
 * the id can always be recomputed from the path.
 */
public class FileId extends MD5Value {

    private static final long serialVersionUID = 1L;

    /** Parent of the top-level paths: the id of the empty path. */
    public static final FileId ROOT_ID = getFileId("");

    public FileId(byte[] md5) {
        super(md5);
    }

    public FileId(MD5Value md5) {
        super(md5.array());
    }

    public static FileId getFileId(String safePath) {
        return new FileId(new ByteArray(Utf8.getBytes(safePath)).getChecksum());
    }

    /** @return the id of the file's parent folder, ROOT_ID for a root */
    public static FileId getParentFileId(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null ? ROOT_ID : getFileId(FileUtility.fixSeparators(parent.getPath()));
    }
}
