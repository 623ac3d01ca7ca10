package com.ixlatra.service.model;

/**
 * Told when a model it was added to changes.
 */
public interface IModelObserver {

    void modelChanged(Model model);
}
