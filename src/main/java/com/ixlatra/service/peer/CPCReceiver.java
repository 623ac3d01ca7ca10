package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCAccountMessage;
import com.ixlatra.common.cpc.message.CPCAlertMessage;
import com.ixlatra.common.cpc.message.CPCChangePasswordMessage;
import com.ixlatra.common.cpc.message.CPCConfigResponseMessage;
import com.ixlatra.common.cpc.message.CPCLoginResponseMessage;
import com.ixlatra.common.cpc.message.CPCRemoveFriendMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.common.cps.message.CPSRequestMessage;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.ServiceResponseMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.utils.LangUtils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes what the authority (CPC) sends this service: its pushes (a changed social network, a
 * login it hands out) and its answers to the requests sent without waiting for them (versions
 * and patches, config, alerts, and the UI's account, friend, password and security key requests,
 * whose answers go on to the UI client that asked: the reply to the UI request, or by the session
 * id, sent along with the request).
 */
public class CPCReceiver implements IMessageReceiverProxyTarget {

    private static final Logger log = Logger.getLogger(CPCReceiver.class.getName());

    private final CPService app;

    public CPCReceiver(CPService app) {
        this.app = app;
    }

    /**
     * The social network changed at the authority: the model takes it (a full reset must hold
     * this computer, the authority and the users of all computers).
     */
    public void receiveMessage(CPCSocialNetworkChangedMessage msg) {
        log.info("CPC: social network changed, reset=" + msg.isReset() + ", users=" + msg.getUsers().size() + ", computers="
                + msg.getComputers().size());
        if (!app.getModel().isAuthenticated()) {
            log.info("CPC: ignoring social network, not authenticated.");
            return;
        }
        if (!PeerController.validateSocialNetwork(msg)) {
            return;
        }
        final User me = app.getMyUser();
        final int myUserId = me != null ? me.getUserId() : -1;
        app.updateSocialNetwork(myUserId, msg.getUsers(), msg.getComputers(), msg.getTargetComputerUsages(), msg.isReset(), true);
    }

    /**
     * The authority's answer to our version: the patches to download, if any.
     */
    public void receiveMessage(CPCVersionResponseMessage2 msg) {
        if (!msg.isSuccess()) {
            log.warning("CPC: version refused, errors=" + msg.errorSet());
            return;
        }
        final List<CPCVersionResponseMessage2.PatchFile> patchFiles = msg.getPatchFiles();
        if (!LangUtils.hasElements(patchFiles)) {
            log.fine("CPC: version accepted, no patches.");
            return;
        }
        if (app.isUpgrading()) {
            log.info("CPC: already upgrading, ignoring patches " + patchFiles);
            return;
        }
        log.info("CPC: downloading patches " + patchFiles);
        app.downloadPatches(patchFiles);
    }

    /**
     * This computer's config as the authority keeps it, after a store or a get.
     */
    public void receiveMessage(CPCConfigResponseMessage msg) {
        if (!msg.isSuccess()) {
            log.warning("CPC: config request failed, errors=" + msg.errorSet());
            return;
        }
        final String xml = msg.getConfigXml();
        if (LangUtils.hasValue(xml)) {
            log.fine("CPC: applying config from the authority.");
            app.getConfig().applyConfig(xml, false);
            if (app.getUI() != null) {
                app.getUI().sendConfigResponse(null);
            }
        }
    }

    /**
     * A login the authority hands out by itself (not an answer to ours).
     */
    public void receiveMessage(CPCLoginResponseMessage msg) {
        if (getRequest(msg) != null) {
            log.info("CPC: late login answer ignored, " + msg);
            return;
        }
        if (!msg.isSuccess()) {
            log.warning("CPC: login push with errors ignored, errors=" + msg.errorSet());
            return;
        }
        Authorizer.forceAuthorize(msg);
    }

    /**
     * Every other answer: handed on by the request it answers.
     */
    public void receiveMessage(CPCResponseMessage msg) {
        final Session.MessageContext ctx = getContext(msg);
        final IRequestMessage request = ctx != null ? ctx.getRequest() : null;
        final Object context = ctx != null ? ctx.getContext() : null;
        if (!msg.isSuccess()) {
            log.info("CPC: request refused, request=" + request + ", errors=" + msg.errorSet());
        }
        if (request instanceof CPCAlertMessage) {
            log.fine("CPC: alert received by the authority, " + ((CPCAlertMessage) request).getAlert());
        } else if (request instanceof CPCChangePasswordMessage) {
            passwordChanged((CPCChangePasswordMessage) request, msg, context);
        } else if (request instanceof CPCSecurityKeyTypeRequestMessage) {
            securityKeyTypeChanged(msg, context);
        } else if (request instanceof CPCRemoveFriendMessage) {
            sendToUI(context, msg, new SaveFriendResponseMessage());
        } else if (request instanceof CPCAccountMessage) {
            sendToUI(context, msg, new AccountResponseMessage());
        } else {
            log.info("CPC: answer to " + request + ", success=" + msg.isSuccess());
        }
    }

    /**
     * A request of the authority's server side: none is served by this service.
     */
    public void receiveMessage(CPSRequestMessage msg) {
        log.warning("CPS request not served: " + msg);
    }

    private void passwordChanged(CPCChangePasswordMessage request, CPCResponseMessage msg, Object context) {
        if (msg.isSuccess()) {
            final String passwordHash = request.getNewPasswordHash();
            final ComputerUniqueId guid = app.getComputerUniqueId();
            if (guid.getSecurityKeyType() == SecurityKeyType.AccountPassword && request.getPublicKey() != null) {
                guid.setKeys(guid.getSecurityKeyType(), guid.getPrivateKey(), request.getPublicKey());
            }
            app.getModel().setPassword(passwordHash);
            app.getModel().save();
            if (app.getConfig().serviceUI.autoLogin.getValue()) {
                app.getConfig().serviceUI.autoLoginPasswordHash.setValue(passwordHash);
                app.saveConfig();
            }
            log.info("CPC: password changed.");
        }
        sendToUI(context, msg, new ChangePasswordResultMessage());
    }

    /**
     * The context is { uiRequest, type, publicKey, customPrivateKey } (PeerController).
     */
    private void securityKeyTypeChanged(CPCResponseMessage msg, Object context) {
        final Object[] c = (context instanceof Object[]) ? (Object[]) context : new Object[4];
        if (msg.isSuccess() && c[1] instanceof SecurityKeyType) {
            final SecurityKeyType type = (SecurityKeyType) c[1];
            final PublicKey publicKey = (PublicKey) c[2];
            final PrivateKey customKey = (PrivateKey) c[3];
            final PrivateKey privateKey = customKey != null ? customKey : app.getComputerUniqueId().getPrivateKey();
            try {
                app.getBackupController().setSecurityKey(type, privateKey, publicKey);
                log.info("CPC: security key type is now " + type);
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "Unable to set the security key " + type + ", " + e, e);
                msg.addError(CPErrors.Global.SYSTEM);
            }
        }
        sendToUI(c[0], msg, new SecurityKeyTypeResponseMessage());
    }

    /**
     * @param uiRequest the UI request to answer, or the UI session to send the answer to (a Long);
     *            null when no UI client asked
     */
    private void sendToUI(Object uiRequest, CPCResponseMessage msg, ServiceResponseMessage response) {
        if (!(uiRequest instanceof Long || uiRequest instanceof IMessage) || app.getUI() == null) {
            return;
        }
        for (Integer error : msg.errorSet()) {
            response.addError(error.intValue());
        }
        response.getProperties().putAll(msg.getProperties());
        if (uiRequest instanceof IMessage) {
            app.getUI().sendResponse((IMessage) uiRequest, response);
        } else {
            app.getUI().sendMessage(((Long) uiRequest).longValue(), response);
        }
    }

    private static Session.MessageContext getContext(CPCResponseMessage msg) {
        final Session session = msg.getSession();
        return (session != null && msg.getRequestId() != 0) ? session.getMessageContext(msg.getRequestId()) : null;
    }

    private static IRequestMessage getRequest(CPCResponseMessage msg) {
        final Session.MessageContext ctx = getContext(msg);
        return ctx != null ? ctx.getRequest() : null;
    }
}
