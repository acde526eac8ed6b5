/*
 * Gives each bundle that uses the IVelratorLog service its own instance, bound to that bundle's id
 * and Eclipse log. Errors, warnings and info messages become Status objects written to the Eclipse
 * log; trace messages and events go to the shared IVelratorLogger under the same bundle id.
 * activate() must run before any logging call, since it sets the plugin id and log that every
 * method relies on.
 */
package com.velrator.logging.internal.logger;

import com.velrator.logging.logger.IVelratorLog;
import com.velrator.logging.logger.IVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ServiceScope;

@Component(scope = ServiceScope.BUNDLE,service = IVelratorLog.class)
public class VelratorLogService implements IVelratorLog {

    @Reference
    private IVelratorLogger fVelratorLogger;

    private ILog fEclipseLog;

    /**
     * Stays "unknown" only when the component has no using bundle; createStatus stamps every
     * Status with this id.
     */
    private String fPluginId = "unknown";

    /**
     * With bundle scope, getUsingBundle() is the bundle that requested the service; when it is
     * null the log falls back to this class's own bundle while the id stays "unknown".
     */
    @Activate
    private void activate(ComponentContext ctx) {
        Bundle usingBundle = ctx.getUsingBundle();
        if (usingBundle != null) {
            // This is the LOCAL log, for the custom bundle
            fPluginId = usingBundle.getSymbolicName();
            fEclipseLog = Platform.getLog(usingBundle);
        } else {
            // Fallback to using the logging plugin
            fEclipseLog = Platform.getLog(VelratorLogService.class);
        }
    }

    private IStatus createStatus(int severity, int errorCode, String message, Throwable ex) {
        // Both checks run only when assertions are enabled; otherwise a blank message, or one
        // equal to the exception's message, is passed to Status unchanged. For example, message
        // "timeout" with an exception whose message is "timeout" fails the second check.
        assert message != null && !message.isEmpty() : "Message cannot be blank or null";
        assert ex == null || !message.equals(ex.getMessage()) : "Message cannot match the exception's message";
        return new Status(severity, fPluginId, errorCode, message, ex);
    }
    
    /**
     * If the Eclipse log throws, the original status is added as a child of a MultiStatus carrying
     * that exception and logged to this class's bundle log, so the first failure does not reach
     * the caller.
     */
    private void safeLog (IStatus status) {
        try {
            fEclipseLog.log(status);
        } catch (Exception ex) {
            MultiStatus toLog = new MultiStatus(VelratorLogService.class, -1, "Error occured logging message", ex);
            toLog.add(status);
            Platform.getLog(VelratorLogService.class).log(toLog);
        }
    }

    @Override
    public void logError(int errorCode, String errorMessage) {
        logError(errorCode, errorMessage, null);
    }

    @Override
    public void logError(int errorCode, String errorMessage, Throwable ex) {
        safeLog(createStatus(IStatus.ERROR, errorCode, errorMessage, ex));
    }

    @Override
    public void logWarning(int errorCode, String message) {
        safeLog(createStatus(IStatus.WARNING, errorCode, message, null));
    }

    @Override
    public void logInfo(String message) {
        // Info messages always carry error code 0.
        safeLog(createStatus(IStatus.INFO, 0, message, null));
    }

    @Override
    public void logTraceMessage(String message) {
        // Trace messages and events bypass the Eclipse log and go to the Velrator logger, tagged
        // with the calling bundle's id.
        fVelratorLogger.logTraceMessage(fPluginId, message);
    }

    @Override
    public void logEvent(IVelratorLogEvent event) {
        fVelratorLogger.logEvent(fPluginId, event);
    }
}
