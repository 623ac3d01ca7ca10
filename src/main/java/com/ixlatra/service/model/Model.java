package com.ixlatra.service.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A part of the service's state that observers watch. notifyObservers calls each observer in the
 * calling thread, in the order they were added, and returns when all of them have run.
 *
 * Not Serializable itself: the serializable models (ServiceModel, SocialNetworkModel, AlertModel,
 * RestoreJobQueue) keep only their own fields, and a model read back from disk starts with no
 * observers.
 */
public class Model {

    private final List<IModelObserver> observers = new CopyOnWriteArrayList<IModelObserver>();

    public void addObserver(IModelObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void notifyObservers() {
        for (IModelObserver observer : observers) {
            observer.modelChanged(this);
        }
    }
}
