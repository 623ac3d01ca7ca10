package com.renrilin.backup.manifest;

/**
 * The block manifest a backup computer keeps of the blocks its destination holds, so it can avoid
 * sending a block twice.
 */
public interface ISourceBlockManifest extends IBlockManifest {
}
