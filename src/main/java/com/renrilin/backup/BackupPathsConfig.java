package com.renrilin.backup;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;
import com.renrilin.xml.annotation.XmlTransformer;

import java.util.Collections;

/**
 * What to back up: the selected paths, the patterns of paths left out (the user's, the system's
 * shown to the user and the hidden system ones) and the patterns of paths checked for changes by
 * hand rather than by the file watcher.
 */
public class BackupPathsConfig implements IConfigComponent {

    @ConfigId("pathSet")
    @XmlTransformer(PathSetXmlTransformer.class)
    public PathSetConfigItem pathSet = new PathSetConfigItem();

    @ConfigId("userExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    public ConfigItem<IPatternList> userExcludes = new ConfigItem<IPatternList>(emptyList());

    @ConfigId("visibleSystemExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    public ConfigItem<IPatternList> visibleSystemExcludes = new ConfigItem<IPatternList>(emptyList());

    @ConfigId("systemExcludes")
    @XmlTransformer(PatternListXmlTransformer.class)
    public ConfigItem<IPatternList> systemExcludes = new ConfigItem<IPatternList>(emptyList());

    @ConfigId("manualFileWatchPatterns")
    @XmlTransformer(PatternListXmlTransformer.class)
    public ConfigItem<IPatternList> manualFileWatchPatterns = new ConfigItem<IPatternList>(emptyList());

    /**
     * When the selection or the retention last changed, in milliseconds since 1970.
     */
    @ConfigId("lastModified")
    public ConfigItem<Long> lastModified = new ConfigItem<Long>(Long.valueOf(0L));

    private static IPatternList emptyList() {
        return new PatternList(Collections.<String>emptyList());
    }

    public void setLastModifiedToNow() {
        this.lastModified.setValue(Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * @return the selected paths less the three kinds of excluded paths
     */
    public PathSelectionRules getPathSelectionRules() {
        return new PathSelectionRules(this.pathSet.getValue(), this.userExcludes.getValue(), this.visibleSystemExcludes.getValue(),
                this.systemExcludes.getValue());
    }

    public interface Events {
        /**
         * Fired when the PathSet value is modified in the ConfigItem
         */
        public static class PathSetModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the UserExcludes value is modified in the ConfigItem
         */
        public static class UserExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the VisibleSystemExcludes value is modified in the ConfigItem
         */
        public static class VisibleSystemExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the SystemExcludes value is modified in the ConfigItem
         */
        public static class SystemExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the ManualFileWatchPatterns value is modified in the ConfigItem
         */
        public static class ManualFileWatchPatternsModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[ pathSet = " + pathSet + ", userExcludes = " + userExcludes
                + ", visibleSystemExcludes = " + visibleSystemExcludes + ", systemExcludes = " + systemExcludes
                + ", manualFileWatchPatterns = " + manualFileWatchPatterns + ", lastModified = " + lastModified + "]";
    }
}
