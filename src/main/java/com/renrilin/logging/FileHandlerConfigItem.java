package com.renrilin.logging;

import com.renrilin.config.ConfigItem;

/**
 * A setting holding the parameters of a log file, whose file name pattern can be changed alone.
 */
public class FileHandlerConfigItem extends ConfigItem<FileHandlerParams> {

    public FileHandlerConfigItem(FileHandlerParams defaultValue) {
        super(defaultValue);
    }

    /**
     * @return the pattern, or null while the setting holds no parameters
     */
    public String getPattern() {
        final FileHandlerParams p = getValue();
        return p != null ? p.getPattern() : null;
    }

    /**
     * Keeps the other parameters.
     */
    public void setPattern(String pattern) {
        final FileHandlerParams p = getValue();
        setValue(new FileHandlerParams(pattern, p.getLimit(), p.getCount(), p.isAppend(), p.getLevel()));
    }
}
