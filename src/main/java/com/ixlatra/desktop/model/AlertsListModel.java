package com.ixlatra.desktop.model;

/**
 * The service's alerts: tells its observers each time the service lists them (AlertListMessage).
 */
public class AlertsListModel extends Model {
}
