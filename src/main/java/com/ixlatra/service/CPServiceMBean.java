package com.ixlatra.service;

/**
 * The management interface of the service (JMX naming: the class name plus "MBean"). It has no
 * operations of its own yet.
 */
public interface CPServiceMBean {
}
