package com.ixlatra.common.cpc.message;

import com.renrilin.crypto.MD5Value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The authority's answer to a CPCVersionMessage2: the patches that bring the computer up to the
 * current version, oldest first; none when it is current.
 */
public class CPCVersionResponseMessage2 extends CPCResponseMessage {

    private static final long serialVersionUID = 1195138753241827372L;

    private List<PatchFile> patchFiles = new ArrayList<PatchFile>();

    public CPCVersionResponseMessage2() {
    }

    public List<PatchFile> getPatchFiles() {
        return patchFiles;
    }

    /**
     * One upgrade jar: the version it brings, where to download it, its MD5 and size.
     */
    public static class PatchFile implements Serializable {

        private static final long serialVersionUID = 7260435864215406783L;

        private final long version;
        private final String url;
        private final byte[] md5Bytes;
        private final long size;

        public PatchFile(long version, String url, byte[] md5Bytes, long size) {
            this.version = version;
            this.url = url;
            this.md5Bytes = md5Bytes;
            this.size = size;
        }

        public PatchFile(long version, String url, MD5Value md5, long size) {
            this(version, url, md5.array(), size);
        }

        public long getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        public byte[] getMd5Bytes() {
            return md5Bytes;
        }

        public long getSize() {
            return size;
        }

        @Override
        public String toString() {
            return "PatchFile[version=" + version + ", url=" + url + ", size=" + size + "]";
        }
    }
}
