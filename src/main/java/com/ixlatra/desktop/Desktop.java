package com.ixlatra.desktop;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.task.backup.BackupDestination;
import com.ixlatra.desktop.task.restore.RestoreController;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.renrilin.event.Listener;
import com.renrilin.messaging.ILocation;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.layout.GridData;

/**
 * The desktop: connects to the running service (its UI location from the settings in conf/),
 * asks for its state, and shows a row for each destination the service reports and the restore
 * panel, until the window is closed.
 */
public class Desktop implements IModelObserver {

    private final AppModel appModel;

    private final AppComposite destinations;

    private final Map<Long, BackupDestination> rows = new HashMap<Long, BackupDestination>();

    private RestorePanel restore;

    public Desktop(AppModel appModel, AppComposite destinations) {
        this.appModel = appModel;
        this.destinations = destinations;
    }

    /**
     * A row for each destination not shown yet.
     */
    public void handleModelUpdate(SocialNetworkModel model) {
        for (ComputerModel cm : model.getComputers().getComputerModelsClone()) {
            if (cm.isTarget() && !rows.containsKey(cm.getGuid())) {
                BackupDestination row = new BackupDestination(destinations, destinations, appModel, cm, false, true, true);
                row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                rows.put(cm.getGuid(), row);
            }
        }
        destinations.getParent().layout(true, true);
    }

    /**
     * The destinations are this window's rows: going to one brings its row into view.
     */
    public void handleEvent(ShowDestinationsAction action) {
        BackupDestination row = rows.get(action.getGuid());
        if (row != null) {
            row.setFocus();
        }
    }

    public RestorePanel getRestorePanel() {
        return restore;
    }

    public BackupDestination getDestination(long guid) {
        return rows.get(guid);
    }

    /**
     * Connects to the service at the location, opens the screens in the app's window and asks
     * the service for its state.
     */
    public static Desktop open(AppComposite app, ILocation serviceLocation) throws IOException {
        CPFont.loadFonts(app.getDisplay(), new Properties());
        AppModel appModel = new AppModel(new Properties());

        ServiceMessageReceiver receiver = new ServiceMessageReceiver(appModel);
        Services services = Services.getInstance();
        services.connect(serviceLocation, new UIMessageReceiverProxy(receiver, app.getDisplay()), 30000);

        AppComposite destinations = app.createChildComposite();
        destinations.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Desktop desktop = new Desktop(appModel, destinations);
        appModel.getSocial().addObserver(desktop);
        ActionManager.setNavigator(new Listener(desktop));

        desktop.restore = new RestorePanel(app);
        desktop.restore.setLayoutData(new GridData(GridData.FILL_BOTH));
        new RestoreController(desktop.restore, services, receiver);
        desktop.restore.onShow(new RestorePanel.Event.ShowPanelEvent(desktop, 0, 0));

        services.sendRequest(new StatusQueryMessage("CPD", System.getProperty("user.name"), System.getProperty("user.home")), null);
        services.sendRequest(new GetConfigRequestMessage(), null);
        services.sendRequest(new GetComputersMessage(), null);
        services.sendRequest(new GetBackupStatsMessage(), null);
        services.sendRequest(new GetBackupStatsSummaryMessage(), null);
        services.sendRequest(new GetScanStatsMessage(), null);
        services.sendRequest(new RestoreJobsRequestMessage(), null);
        return desktop;
    }

    /**
     * @param args optional: the service's settings file (conf/default.service.xml by default);
     *            this computer's settings beside it are read over it
     */
    public static void main(String[] args) throws IOException {
        ServiceConfig config = new ServiceConfig(args.length > 0 ? new File(args[0]) : null, null);
        config.load("desktop");

        AppComposite app = AppComposite.createApp();
        app.getShell().setText("Backup");
        app.getShell().setSize(800, 700);
        open(app, config.serviceUI.getServiceLocation());

        app.run();
        Services.getInstance().stop();
    }
}
