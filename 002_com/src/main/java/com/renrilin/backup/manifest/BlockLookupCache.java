package com.renrilin.backup.manifest;

/**
 * Block lookups in a backup computer's block manifest, kept in memory while the manifest is open.
 */
public class BlockLookupCache {

    private final ISourceBlockManifest blockManifest;

    public BlockLookupCache(ISourceBlockManifest blockManifest) {
        this.blockManifest = blockManifest;
    }

    @Override
    public String toString() {
        return "BlockLookupCache[" + blockManifest + "]";
    }
}
