/*
 * Plain stand-in for the Windows registry calls (made through JNIWrapper on Windows). These
 * machines have no Windows and no registry: every value reads as absent (null).
 */
package com.renrilin.os.win.registry;

public class RegistryEditor {

    private static final RegistryEditor localMachine = new RegistryEditor();

    /** @return the HKEY_LOCAL_MACHINE hive */
    public static RegistryEditor getLocalMachine() {
        return localMachine;
    }

    /** @return the value's text, or null when the key or value does not exist */
    public String getValue(String keyPath, String valueName) {
        return null;
    }
}
