package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The authority's answer to a request: a success, or the CPErrors codes of what failed, plus the
 * properties the authority adds (cpc.websiteHost, cpc.masterHostPort, ...). Also the plain
 * acknowledgement of requests that need no other answer.
 */
public class CPCResponseMessage extends PeerMessage implements ICPCSourceMessage, ISecureMessage {

    private static final long serialVersionUID = 4512037918953323663L;

    private Set<Integer> errors = new TreeSet<Integer>();

    private Properties properties = new Properties();

    public CPCResponseMessage() {
    }

    public CPCResponseMessage(int error) {
        addError(error);
    }

    /**
     * @return true when no error was added
     */
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public Set<Integer> errorSet() {
        return errors;
    }

    public void addError(int error) {
        errors.add(error);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[requestId=" + getRequestId() + ", errors=" + errors + "]";
    }
}
