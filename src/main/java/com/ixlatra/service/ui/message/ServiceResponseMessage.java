package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Base of the answers that tell success or the errors (CPErrors ids with their parameters), with
 * properties for the values an answer hands back.
 */
public abstract class ServiceResponseMessage extends ServiceMessage {

    private static final long serialVersionUID = -9106667361700322577L;

    /** an error id is kept once */
    private final Set<CPErrors.Error> errors = new LinkedHashSet<CPErrors.Error>();

    private final Properties properties = new Properties();

    public void addError(int id, String... params) {
        errors.add(new CPErrors.Error(id, params));
    }

    public void addError(CPErrors.Error error) {
        errors.add(error);
    }

    public void clearErrors() {
        errors.clear();
    }

    public Collection<CPErrors.Error> getErrors() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return super.toString() + (isSuccess() ? "[success]" : "[errors=" + errors + "]");
    }
}
