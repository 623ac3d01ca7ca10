/*
 * Has no fields; its type alone tells the service to resume.
 */
package com.ixlatra.service.ui.message;

/**
 * Resumes all backup.
 */
public class ResumeSystemMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -3929135617641228050L;
}
