/*
 * A picture identified only by its path, which can be local or on the server.
 */
package com.renvevik.android.entry;

import java.io.Serializable;
import java.util.Objects;

/**
 * 图片: 本地路径或服务器上的路径
 */
public class LocalMedia implements Serializable {
    private String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** Two pictures are the same picture when their paths are, so a list can remove one by its path. */
    @Override
    public boolean equals(Object o) {
        return o instanceof LocalMedia && Objects.equals(path, ((LocalMedia) o).path);
    }

    /**
     * Consistent with equals because it hashes only the path; a null path hashes to 0, so such
     * pictures still work in hash sets.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
