/*
 * Relays Eclipse platform log entries into an IVelratorLogger as "platform.log" events whose data
 * is the status serialized to JSON. The constructor registers with Platform, logging() resolves
 * the source bundle and drops entries attributed to this logging plugin, and shutdown()
 * unregisters and clears the logger. StatusLoggedEvent writes the whole status tree: severity,
 * message, the exception with its cause chain, and the children of a multi-status, nested
 * recursively.
 */
package com.velrator.logging.internal.logger;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.logger.AbstractVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;

import java.util.Map;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONStringer;
import org.json.JSONWriter;

/**
 * Forwards every status written to the Eclipse platform log into the Velrator logger as a
 * "platform.log" event. The constructor registers the listener, so creating an instance is enough
 * to start receiving statuses.
 */
public class PlatformLogListener implements ILogListener {

    /**
     * Volatile because logging() can run on whatever thread writes to the platform log while
     * shutdown() clears it on another; null means forwarding has stopped.
     */
    private volatile IVelratorLogger fLogger;
    
    /**
     * Keeps a live IStatus reference and serializes it only in toJSONString, when the logger
     * writes the event, not when the event is created.
     */
    private static class StatusLoggedEvent extends AbstractVelratorLogEvent implements JSONString {

        private static final String KEY_STATUS_CHILDREN = "children";
        private static final String KEY_STATUS_EXCEPTION = "exception";
        private static final String KEY_STATUS_SEVERITY = "severity";
        private static final String KEY_THROWABLE_STACK_TRACE = "stackTrace";
        private static final String KEY_THROWABLE_MESSAGE = "message";
        private static final String KEY_THROWABLE_CLASS = "class";
        private static final String TYPE_PLATFORM_LOG ="platform.log";
        
        private IStatus fStatus;
        private String fPluginId;
        
        public StatusLoggedEvent(String pluginId, IStatus status) {
            fPluginId = pluginId;
            fStatus = status;
        }

        
        @Override
        public String getTypeId() {
            return TYPE_PLATFORM_LOG;
        }

        @Override
        public Map<String, String> getAttributes() {
            // VelratorLogger.logEvent checks for JSONString first, so for this event the data
            // comes from toJSONString and this null map is not read there.
            return null;
        }
        
        
        /**
         * Writes class, message and stack frames as fields of the object the caller already
         * opened, then recurses into the cause as a nested "cause" object. A chain A caused by B
         * gives {class:A,...,cause:{class:B,...}}, and the chain ends at the first null cause.
         */
        private static void writeThrowable(JSONWriter writer, Throwable ex) throws JSONException {
            writer.key(KEY_THROWABLE_CLASS).value(ex.getClass().getName());
            writer.key(KEY_THROWABLE_MESSAGE).value(ex.getMessage());
            writer.key(KEY_THROWABLE_STACK_TRACE).array();
            for (StackTraceElement frame : ex.getStackTrace()) {
                writer.value(frame.toString());
            }
            writer.endArray();
            Throwable cause = ex.getCause();
            if (cause != null) {
                writer.key("cause").object();
                writeThrowable(writer, cause);
                writer.endObject();
            }
        }
        
        
        /**
         * Each status becomes one object, and a multi-status writes its children recursively into
         * a "children" array, so the JSON mirrors the status tree at any depth. Severity is the
         * raw IStatus int, for example 4 for IStatus.ERROR.
         */
        private static void writeStatus(JSONWriter writer, IStatus status) throws JSONException {
            writer.object();
            writer.key(KEY_STATUS_SEVERITY).value(status.getSeverity());
            writer.key("message").value(status.getMessage());
            if (status.getException() != null) {
                Throwable ex = status.getException();
                writer.key(KEY_STATUS_EXCEPTION).object();
                writeThrowable(writer, ex);
                writer.endObject();
            }
            if (status.isMultiStatus()) {
                writer.key(KEY_STATUS_CHILDREN).array();
                for (IStatus child : status.getChildren()) {
                    writeStatus(writer, child);
                }
                writer.endArray();
            }
            writer.endObject();
        }

        
        @Override
        public String toJSONString() {
            JSONStringer writer = new JSONStringer();
            try {
                writeStatus(writer,fStatus);
            } catch (JSONException e) {
                VelratorLoggingPlugin.logException("Error writing status",e);
            }
            // JSONStringer returns text only once the outermost object has been closed; after an
            // exception above it returns null.
            return writer.toString();
        }
    }
    
    /**
     * Registration happens here, so statuses can arrive as soon as construction returns;
     * shutdown() is the only place that unregisters.
     */
    public PlatformLogListener(IVelratorLogger logger) {
        fLogger = logger;
        Platform.addLogListener(this);
    }

    @Override
    public void logging(IStatus status, String plugin) {
        // The platform passes its own id as plugin, so the status names the bundle that logged it.
        String source = status.getPlugin() != null && !status.getPlugin().isEmpty() ? status.getPlugin() : plugin;
        // Read once: shutdown() may clear the field on another thread.
        IVelratorLogger logger = fLogger;
        //Ignore statuses from ourselves to avoid recursion
        if (logger != null && !VelratorLoggingPlugin.PLUGIN_ID.equals(source)) {
            // The same resolved id is used as the log source and stored in the event, so a status
            // whose getPlugin() is empty is logged under the plugin argument instead.
            logger.logEvent(source,new StatusLoggedEvent(source,status));
        }
    }
    
    public void shutdown() {
        // Unregistering before clearing the field stops new callbacks; a callback already running
        // reads fLogger once and either forwards with the old logger or sees null and drops the
        // status.
        Platform.removeLogListener(this);
        fLogger = null;
    }

}
