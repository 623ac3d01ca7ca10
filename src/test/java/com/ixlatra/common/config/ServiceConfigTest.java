/*
 * Exercises ServiceConfig against the shipped defaults file and a temporary conf directory. The
 * tests cover loading the defaults, saving and reloading changes together with their modification
 * events, XML round trips, and how fromXml, overwritten mode and applyConfig treat settings the
 * XML leaves out. Each test builds its own configs.
 */
package com.ixlatra.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.AuthorityLocation;
import com.renrilin.config.ConfigProperties;
import com.renrilin.event.Listener;
import com.renrilin.io.path.Path;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceConfigTest {

    /**
     * A relative path, resolved against the working directory, so these tests must run from the
     * project root.
     */
    private static final File SHIPPED = new File("conf/default.service.xml");

    @TempDir
    File conf;

    @Test
    void shippedDefaultsLoadWithTheDeclaredDefaults() throws Exception {
        // The temp conf directory is empty, so only the shipped defaults are read here.
        ServiceConfig config = new ServiceConfig(SHIPPED, conf);
        config.load("Test");
        assertEquals("127.0.0.1:4243", config.serviceUI.getServiceLocation().getFullAddress());
        assertEquals(4242, config.getLocation().getPort());
        AuthorityLocation authority = config.servicePeer.authority.getValue();
        assertEquals("127.0.0.1:4282", authority.getFullAddress());

        // A fresh config given only the location and the authority must serialise the same way,
        // which shows the shipped file sets nothing else.
        ServiceConfig declared = new ServiceConfig();
        declared.location.setValue(config.location.getValue());
        declared.servicePeer.authority.setValue(authority);
        assertEquals(declared.toXmlString(), config.toXmlString());
        // The user's own settings file is my.service.xml inside the conf directory.
        assertEquals(new File(conf, "my.service.xml"), config.getConfigXmlFile());
    }

    @Test
    void changedSettingsAreSavedReadBackAndHeard() throws Exception {
        ServiceConfig config = new ServiceConfig(SHIPPED, conf);
        config.load("Test");
        List<String> heard = new ArrayList<String>();
        // Each event reaches the handleEvent for its type; the expected list shows they arrive in
        // the order of the setValue calls below.
        Listener listener = new Listener(new Object() {
            public void handleEvent(ServiceBackupConfig.Events.BackupRunWindowModifiedEvent e) {
                heard.add("runWindow");
            }

            public void handleEvent(ServiceUIConfig.Events.LocaleModifiedEvent e) {
                heard.add("locale");
            }
        });
        config.serviceBackup.backupRunWindow.addListener(listener, ServiceBackupConfig.Events.BackupRunWindowModifiedEvent.class);
        config.serviceUI.locale.addListener(listener, ServiceUIConfig.Events.LocaleModifiedEvent.class);
        config.serviceBackup.backupRunWindow.setValue(new RunWindow(false, "22:00", "06:00"));
        config.serviceUI.locale.setValue("fr_FR");
        assertEquals(List.of("runWindow", "locale"), heard);
        // configDate stays null until a save stamps it.
        assertNull(config.configDate.getValue());
        config.save(true);
        assertNotNull(config.configDate.getValue());

        // A second config reading the same conf directory sees the file just saved.
        ServiceConfig again = new ServiceConfig(SHIPPED, conf);
        again.load("Test");
        assertEquals(new RunWindow(false, "22:00", "06:00"), again.serviceBackup.backupRunWindow.getValue());
        // The locale stored as fr_FR comes back with the language tag fr-FR.
        assertEquals("fr-FR", again.serviceUI.getLocale().toLanguageTag());
        assertEquals(config.configDate.getValue(), again.configDate.getValue());
        config.delete();
        // delete removes the user's settings file.
        assertFalse(config.getConfigXmlFile().exists());
    }

    @Test
    void xmlReadBackGivesTheSameValues() {
        ServiceConfig config = new ServiceConfig();
        config.helpNovice.add(HelpNovice.WELCOME);
        config.serviceBackup.backup.backupPaths.pathSet.addPath(new Path("/home/u/", true));
        config.serviceBackup.backup.scanInterval.setValue(3600000L);
        // The entries for 77 and 5 are reached through get alone; nothing is added to these maps
        // first.
        config.socialNetwork.computerConfigs.get(77L).manifestPath.setValue("/archives");
        config.socialNetwork.userConfigs.get(5).manifestPathDefault.setValue(true);

        ServiceConfig again = new ServiceConfig();
        again.fromXml(config.toXmlString());
        // Equal XML strings mean no setting is lost or changed by the round trip.
        assertEquals(config.toXmlString(), again.toXmlString());
        assertTrue(again.helpNovice.is(HelpNovice.WELCOME) && !again.helpNovice.is(HelpNovice.INTRO));
        assertEquals(1, again.serviceBackup.backup.backupPaths.pathSet.getValue().getAllSelectedPaths().size());
        assertEquals("/archives", again.socialNetwork.computerConfigs.get(77L).manifestPath.getValue());
        assertTrue(again.socialNetwork.userConfigs.get(5).manifestPathDefault.getValue());
        assertEquals(3600000L, again.serviceBackup.backup.scanInterval.getValue());
    }

    @Test
    void overwrittenModeResetsWhatTheXmlLeavesOutAndApplyKeepsClientOnly() {
        // No defaults file is given; conf is only the folder for the user's file.
        ServiceConfig config = new ServiceConfig(null, conf);
        config.serviceUI.locale.setValue("de");
        config.userHome.setValue("/home/me");
        String xml = new ServiceConfig().toXmlString();

        config.fromXml(xml);
        assertEquals("de", config.serviceUI.locale.getValue()); // left out of the xml, kept
        // applyConfig with false leaves userHome as it was, although the XML sets no value for it.
        config.applyConfig(xml, false);
        assertEquals("/home/me", config.userHome.getValue());
        // In overwritten mode each setting missing from the XML is reset, so locale and userHome
        // both become null.
        config.fromXml(xml, new ConfigProperties().setOverwrittenMode(true));
        assertNull(config.serviceUI.locale.getValue());
        assertNull(config.userHome.getValue());
    }
}
