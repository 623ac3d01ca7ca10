package com.ixlatra.desktop.interfaces;

/**
 * Watches desktop models. A model tells its observer of a change by calling the observer's
 * public handleModelUpdate method whose parameter is the model's own class (or its nearest
 * superclass); an observer that is a widget is called on its display's thread.
 */
public interface IModelObserver {
}
