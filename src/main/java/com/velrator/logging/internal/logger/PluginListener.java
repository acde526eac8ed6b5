/*
 * Reports OSGi bundle activity to an IVelratorLogger. attach() registers for bundle events and
 * then logs one "osgi.startup" event listing every installed bundle's symbolic name and numeric
 * state; each later bundle change is logged as "osgi.bundleEvent" with its type, bundle name and
 * state. shutdown() removes the listener from the context that attach() stored.
 */
package com.velrator.logging.internal.logger;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.logger.AbstractVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONStringer;
import org.json.JSONWriter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Logs OSGi bundle lifecycle changes as "osgi.bundleEvent" and a one-off snapshot of all bundles
 * as "osgi.startup". Both are logged under "com.velrator.logging".
 */
public class PluginListener implements BundleListener {

    /**
     * Copies type, symbolic name and state out of the BundleEvent at construction, so the logged
     * state is the one at delivery time even though serialization happens later on the logger's
     * side.
     */
    private static class BundleStatusChangeEvent extends AbstractVelratorLogEvent {
        

        private int fType;
        private String fPluginId;
        private int fStatus;

        public BundleStatusChangeEvent(BundleEvent event) {
            fType = event.getType();
            fPluginId = event.getBundle().getSymbolicName();
            fStatus= event.getBundle().getState();
        }
        
        @Override
        public String getTypeId() {
            return "osgi.bundleEvent";
        }

        @Override
        public Map<String, String> getAttributes() {
            //Create the data
            Map<String,String> attribs = new LinkedHashMap<>(2);
            
            // Only five BundleEvent types get a name; every other type, such as RESOLVED, STARTING
            // or STOPPING, is written as "default".
            switch (fType) {
                case BundleEvent.INSTALLED:
                    attribs.put("eventType", "installed");
                    break;
                    
                case BundleEvent.STARTED:
                    attribs.put("eventType", "started");
                    break;
                    
                case BundleEvent.STOPPED:
                    attribs.put("eventType", "stopped");
                    break;
                    
                case BundleEvent.UPDATED:
                    attribs.put("eventType", "updated");
                    break;
                    
                case BundleEvent.UNINSTALLED:
                    attribs.put("eventType", "uninstalled");
                    break;
                    
                default:
                    attribs.put("eventType", "default");
                    break;
            }
            
            attribs.put("bundleName", fPluginId);
            // State is the raw OSGi state constant as decimal text, for example Bundle.ACTIVE (32)
            // becomes "32".
            attribs.put("status", Integer.toString(fStatus));
            return attribs;
        }
    }
    
    private IVelratorLogger fVelratorLogger;

    /** Context that attach() added this listener to */
    private BundleContext fContext;
    
    /**
     * Carries a ready-made JSON array string; because it implements JSONString, VelratorLogger
     * writes that text as the event data rather than the empty attribute map.
     */
    private static class StartupEvent extends AbstractVelratorLogEvent implements JSONString{
        
        private String fData;


        public StartupEvent(String data) {
            fData = data;
        }
        
        @Override
        public String getTypeId() {
            return "osgi.startup";
        }

        @Override
        public Map<String, String> getAttributes() {
            Map<String,String> attribs = new LinkedHashMap<>(2);
            return attribs;
        }

        @Override
        public String toJSONString() {
            return fData;
        }
        
    }

    public PluginListener(IVelratorLogger logger) {
        fVelratorLogger = logger;
    }

    /**
     * Builds a JSON array with one {bundleName, state} object per bundle returned by
     * context.getBundles(), such as [{"bundleName":"a.b","state":32}], and logs it under the
     * logging plugin's id.
     */
    private void writeStartupInfo(BundleContext context) throws JSONException {
        JSONWriter writer = new JSONStringer();
        writer.array();
        for (Bundle b : context.getBundles()) {
            writer.object();
            writer.key("bundleName").value(b.getSymbolicName());
            writer.key("state").value(b.getState());
            writer.endObject();
        }
        writer.endArray();
        fVelratorLogger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new StartupEvent(writer.toString()));
    }
    
    @Override
    public void bundleChanged(BundleEvent event) {
        // Called by the framework for each bundle change after attach(); every event is attributed
        // to the logging plugin, and the changed bundle's name travels in the attributes.
        fVelratorLogger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new BundleStatusChangeEvent(event));
    }
    
    /**
     * The listener is added before the snapshot is built, so changes during or after the snapshot
     * are still reported. A JSONException while building the snapshot is logged and leaves the
     * registration in place.
     */
    public void attach(BundleContext context) {
        fContext = context;
        context.addBundleListener(this);
        //Log the info
        try {
            writeStartupInfo(context);
        } catch (JSONException e) {
            VelratorLoggingPlugin.logException("Error writing plugin startup info", e);
        }
    }
    
    
    public void shutdown() {
        // The null check lets shutdown() run before attach() or a second time with no effect.
        if (fContext != null) {
            fContext.removeBundleListener(this);
            fContext = null;
        }
    }
}
