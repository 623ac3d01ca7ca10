package com.ixlatra.service.peer;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSecurityKeyTypeRequestMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ComputerUniqueId;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.ServiceResponseMessage;
import com.renrilin.messaging.IMessage;
import com.renrilin.peer.RemotePeer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Carries a UI client's request on to the authority (CPC) without holding up the UI: connects to
 * the authority, sends the request and waits for its answer, then answers the UI request with the
 * response, which gets the authority's errors, or on success the properties it handed back (and,
 * for a data password change, the new public key is stored here). An authority out of reach gives
 * error 3001.
 */
public class UIRequestToCPCThread extends Thread {

    private static final Logger log = Logger.getLogger(UIRequestToCPCThread.class.getName());

    private final CPService app;

    private final CPCRequestMessage cpcRequest;

    private final IMessage uiRequest;

    private final ServiceResponseMessage uiResponse;

    private boolean cpcConnectEvenIfDeauthorized = true;

    public UIRequestToCPCThread(CPService app, CPCRequestMessage cpcRequest, IMessage uiRequest, ServiceResponseMessage uiResponse) {
        super("UIRequestToCPC-" + cpcRequest.getClass().getSimpleName());
        setDaemon(true);
        this.app = app;
        this.cpcRequest = cpcRequest;
        this.uiRequest = uiRequest;
        this.uiResponse = uiResponse;
    }

    /**
     * @param evenIfDeauthorized false to leave the authority alone while this computer is not
     *            authorized (true by default)
     */
    public UIRequestToCPCThread setCpcConnectEvenIfDeauthorized(boolean evenIfDeauthorized) {
        this.cpcConnectEvenIfDeauthorized = evenIfDeauthorized;
        return this;
    }

    @Override
    public void run() {
        try {
            final RemotePeer cpc = app.getPeer().connectCPC(cpcConnectEvenIfDeauthorized);
            CPCResponseMessage cpcResponse = null;
            if (cpc != null) {
                log.info("UI request to CPC: " + cpcRequest);
                cpcResponse = new BlockingRequester<CPCRequestMessage, CPCResponseMessage>(app.getPeer(), cpc, cpcRequest).sendAndBlock();
            }
            if (cpcResponse == null) {
                uiResponse.addError(CPErrors.Global.CPC_UNAVAILABLE, app.getCPC().getFullAddress());
            } else if (!cpcResponse.isSuccess()) {
                for (final Integer e : cpcResponse.errorSet()) {
                    uiResponse.addError(e.intValue());
                }
            } else {
                if (cpcRequest instanceof CPCSecurityKeyTypeRequestMessage) { // a changed data password: its new public key
                    final ComputerUniqueId id = app.getComputerUniqueId();
                    id.setKeys(id.getSecurityKeyType(), id.getPrivateKey(), ((CPCSecurityKeyTypeRequestMessage) cpcRequest).getPublicKey());
                }
                uiResponse.getProperties().putAll(cpcResponse.getProperties());
            }
        } catch (final Throwable e) {
            log.log(Level.WARNING, "UI request to CPC failed, " + cpcRequest + ", " + e, e);
            uiResponse.addError(CPErrors.Global.SYSTEM);
        } finally {
            app.getUI().sendResponse(uiRequest, uiResponse);
            UIController.logUserActionResponse(uiResponse);
        }
    }
}
