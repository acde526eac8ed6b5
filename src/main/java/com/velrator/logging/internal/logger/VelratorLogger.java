/*
 * Writes log events as JSON lines, one object per event with timestamp, source plugin, event type
 * and data, to a main log that follows the enable-logging preference and to an optional usage log
 * switched by initUsageLogger and deInitUsageLogger. Callers only queue work: logEvent submits a
 * task that serializes the event and prints it to whichever writer the supplier returns when the
 * task runs. Opening, closing, clearing and old-file cleanup are queued on the same fExecutor, so
 * the order of calls decides whether a line lands before or after a file switch. init() also
 * starts the bundle and platform-log listeners that feed events back in.
 */
package com.velrator.logging.internal.logger;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.internal.ILoggingPreferenceConstants;
import com.velrator.logging.logger.AbstractVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogCustomEvent;
import com.velrator.logging.logger.IVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;
import com.velrator.logging.logger.VelratorLogEventWriterException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONStringer;
import org.json.JSONWriter;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Created only when a consumer requests IVelratorLogger. Output is one JSON object per line in
 * files under the configuration area's velrator_log directory, and file writes run as fExecutor
 * tasks.
 */
@Component(
        immediate = false,
        service = IVelratorLogger.class)
public class VelratorLogger implements IVelratorLogger, IPropertyChangeListener {

    private static final String FILE_EXTENSION = ".log";
    private static final String FILE_PREFIX = "e2studio_";
    private static final String LOG_DIR = "/velrator_log/";
    private static final String KEY_SYSTEM_PROPERTIES = "system.properties";
    private static final String KEY_JAVA_VERSION = "java.version";
    private static final String KEY_OSGI_PRODUCT = "osgi.product";
    private static final String KEY_OSGI_NL = "osgi.nl";
    private static final String KEY_OSGI_ARCH = "osgi.arch";
    private static final String KEY_OSGI_OS = "osgi.os";
    private static final String KEY_DATA = "data";
    private static final String KEY_EVENT_TYPE = "eventType";
    private static final String KEY_SOURCE_PLUGIN = "sourcePlugin";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String EVENT_TRACE_MESSAGE = "traceMessage";
    /**
     * Created, replaced and nulled inside fExecutor tasks, and closed in shutdown() after the
     * executor stops; null while logging is off or when no file could be opened.
     */
    private PrintWriter fWriter;
    private DefaultLoggingExecutor fExecutor;
    /**
     * Set on the caller's thread by activate() and deactivate(); logEvent drops events while it is
     * false, and clearLogs reads it when its task runs.
     */
    private boolean isActive = false;
    /**
     * Gates logUsageEvent independently of isActive, so usage events are written even while the
     * main log is disabled.
     */
    private boolean isUsageLogActive = false;
    private IPath fLogDir = null;
    private LogFileManager fFileManager;
    private PluginListener fPluginListener;
    private PlatformLogListener fPlatformLogListener;
    private LogFileManager fFileManagerUsage;
	private PrintWriter fWriterUsage;

    /**
     * Limit passed to cleanupOldFiles for both the main and the usage file sets.
     */
    private static final int MAX_NUMBER_LOGFILES = 30;

    /**
     * Data is a two-entry map; plugin "a.b" with message "hi" gives data
     * {"pluginId":"a.b","message":"hi"}, and the same id also appears as sourcePlugin.
     */
    private static class TraceMessageEvent extends AbstractVelratorLogEvent {

        private String fPluginId;
        private String fMessage;

        public TraceMessageEvent(String pluginId, String message) {
            fPluginId = pluginId;
            fMessage = message;
        }

        @Override
        public String getTypeId() {
            return EVENT_TRACE_MESSAGE;
        }

        @Override
        public Map<String, String> getAttributes() {
            Map<String, String> attribs = new LinkedHashMap<>(2);
            attribs.put("pluginId", fPluginId);
            attribs.put("message", fMessage);
            return attribs;
        }
    }

	/**
	 * Returns null when the configuration area has no location; otherwise LOG_DIR is appended to
	 * it. Each call reads the location again.
	 */
	public static IPath getLogDir() {    	
    	IPath rootPath = ConfigurationScope.INSTANCE.getLocation();
		IPath logDir=null;
		if(rootPath!=null){
			logDir=rootPath.append(LOG_DIR);
		}
    	return logDir;
    }

    /**
     * Only prepares the executor and the main file manager; no file is opened until activate()
     * runs.
     */
    public VelratorLogger() {
        fExecutor = new DefaultLoggingExecutor();
        fLogDir = getLogDir();
        fFileManager = new LogFileManager(FILE_PREFIX, FILE_EXTENSION, fLogDir);
    }

    //Handles the automated setup of the logger
    @Activate
    private void init() {
        // Without the plugin instance nothing is wired: no preference listener, no bundle or
        // platform listeners, and logging stays off; shutdown() then meets null listeners inside
        // its try block.
        if (VelratorLoggingPlugin.getDefault() != null) {
            if (VelratorLoggingPlugin.getDefault().getPreferenceStore() != null) {
                IPreferenceStore prefStore = VelratorLoggingPlugin.getDefault().getPreferenceStore();
                prefStore.addPropertyChangeListener(this);

                // The preference is read once here. Later changes arrive through propertyChange.
                // Activating before the listeners attach lets the bundle snapshot reach the log.
                if (prefStore.getBoolean(ILoggingPreferenceConstants.KEY_ENABLE_LOGGING)) {
                    activate();
                }
            }

            // The listeners are created even when logging is off; logEvent drops their events
            // until the preference turns logging on.
            fPluginListener = new PluginListener(this);
            BundleContext context = VelratorLoggingPlugin.getDefault().getBundleContext();
            fPluginListener.attach(context);

            fPlatformLogListener = new PlatformLogListener(this);
        }
    }
    
    /**
     * The flag is set before the open is queued, so usage events logged right after this call are
     * queued behind the open task. Each call builds a new file manager with the given prefix and
     * opens a new file.
     */
    public void initUsageLogger(String filePrefix) {
    	isUsageLogActive=true;
        fLogDir = getLogDir();
        fFileManagerUsage = new LogFileManager(filePrefix, FILE_EXTENSION, fLogDir);
        doOpenUsageLog();
    }
    
	/**
	 * The close is queued but the flag drops at once, so later usage events are ignored while
	 * those already queued are still written before the close.
	 */
	public void deInitUsageLogger() {
		doCloseUsageLog();
		isUsageLogActive  = false;
	}


    /**
     * Builds an autoflushing PrintWriter in the platform default charset; when openNewFile returns
     * null or the stream cannot be created, fWriter keeps its previous value and the error goes to
     * the plugin log.
     */
    protected void openOutput() {
        File logFile = fFileManager.openNewFile();
        if (logFile != null) {
            try {
                fWriter = new PrintWriter(new BufferedWriter(
						 new OutputStreamWriter(new FileOutputStream(logFile),
								                Charset.defaultCharset())), 
						  true);
            } catch (FileNotFoundException e) {
                VelratorLoggingPlugin.logException("Error opening log file", e);
            }
        }
    }

    protected void openOutputUsage() {
        File logFile = fFileManagerUsage.openNewFile();
        if (logFile != null) {
            try {
                fWriterUsage = new PrintWriter(new BufferedWriter(
						 new OutputStreamWriter(new FileOutputStream(logFile),
								                Charset.defaultCharset())), 
						  true);
            } catch (FileNotFoundException e) {
                VelratorLoggingPlugin.logException("Error opening usage log file", e);
            }
        }
    }

    /**
     * Order matters: listeners are removed so no new events arrive, the executor stops taking
     * tasks, queued writes get up to 3 seconds, and then both writers are flushed and closed on
     * this thread.
     */
    @Deactivate
    public void shutdown() {
        //Remove listeners before closing the log
        try {
        // Any exception here, including null listeners when init() skipped wiring, is ignored so
        // the executor and files are still shut down.
        fPluginListener.shutdown();
        fPlatformLogListener.shutdown();
        } catch (Exception e) {
            //NOP
        }

        fExecutor.shutdown();
        try {
            // The return value is ignored, so after 3 seconds the writers are closed whether or
            // not the queue has drained.
            fExecutor.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            VelratorLoggingPlugin.logException("Error running logging shutdown", e);
        }
        if (fWriter != null) {
            fWriter.flush();
            fWriter.close();
            fWriter = null;
        }
        if (fWriterUsage != null) {
            fWriterUsage.flush();
            fWriterUsage.close();
            fWriterUsage = null;
        }
    }

    /**
     * Each system property goes through this wrapper, so a JSONException on one entry is logged
     * and the remaining entries are still written.
     */
    private void wrappedJsonKeyValueWrite(JSONWriter wri, Object key, Object value) {
        try {
            wri.key(key.toString()).value(value);
        } catch (JSONException e) {
            VelratorLoggingPlugin.logException("Error writing log attribute", e);
        }
    }

    /**
     * Startup record written as the first line of each new file. It holds OS, architecture,
     * locale, the product id when there is one, the Java version and all system properties. It
     * writes straight to fWriter, so it must run after openOutput(), and writes nothing when no
     * file could be opened.
     */
    private void writeStartupInfo() throws JSONException {
        if (fWriter == null) {
            return;
        }
        JSONWriter writer = new JSONStringer();
        writer.object();
        writer.key(KEY_TIMESTAMP).value(ZonedDateTime.now(ZoneOffset.UTC));
        writer.key(KEY_SOURCE_PLUGIN).value(VelratorLoggingPlugin.PLUGIN_ID);
        writer.key(KEY_EVENT_TYPE).value("startup");
        writer.key(KEY_DATA);
        writer.object();
        writer.key(KEY_OSGI_OS).value(Platform.getOS());
        writer.key(KEY_OSGI_ARCH).value(Platform.getOSArch());
        writer.key(KEY_OSGI_NL).value(Platform.getNL());
        // The product id is optional, and its key is omitted when no product is defined.
        if (Platform.getProduct() != null) {
            writer.key(KEY_OSGI_PRODUCT).value(Platform.getProduct().getId());
        }
        writer.key(KEY_JAVA_VERSION).value(System.getProperty("java.version"));
        writer.key(KEY_SYSTEM_PROPERTIES).object();
        System.getProperties().forEach((k, v) -> wrappedJsonKeyValueWrite(writer, k, v));
        writer.endObject();
        writer.endObject();
        writer.endObject();
        // Written and flushed directly instead of being queued; it still comes before queued
        // events because callers invoke it from inside the executor task that just opened the
        // file.
        fWriter.println(writer.toString());
        fWriter.flush();
    }

     private void scheduleCleanup(long delaySeconds) {
        // Runs delaySeconds later on fExecutor and trims the main file set, and the usage set once
        // it exists, to MAX_NUMBER_LOGFILES each.
        fExecutor.schedule(() -> {
            fFileManager.cleanupOldFiles(MAX_NUMBER_LOGFILES);
            if (fFileManagerUsage != null) {
                fFileManagerUsage.cleanupOldFiles(MAX_NUMBER_LOGFILES);
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    @Override
    public void logTraceMessage(String pluginId, String message) {
        logEvent(pluginId, new TraceMessageEvent(pluginId, message));
    }

    /**
     * Skips the isActive check and prints to fWriterUsage as read when the task runs.
     */
    public void logUsageEvent(String pluginId, IVelratorLogEvent event) {    	
        if(isUsageLogActive) {            
        	logEvent(pluginId,event,() -> fWriterUsage);
        }        	
    }
    @Override
    public void logEvent(String pluginId, IVelratorLogEvent event) {    	
        if (!isActive) {
            return;
        }
        // isActive is checked on the caller's thread; an event accepted here is still written if
        // logging is turned off afterwards, because the close task is queued behind it.
        logEvent(pluginId,event,() -> fWriter);
    }
    private void logEvent(String pluginId, IVelratorLogEvent event, Supplier<PrintWriter> writer) {    
        // Checked before queuing, so a null or empty id throws IllegalArgumentException in the
        // caller instead of failing on the executor thread.
        Assert.isLegal(pluginId != null && pluginId.length() > 0);
        //Queue up the event information 
        try {
            // The event is read later on the executor thread, so its data should not change after
            // it has been logged. The writer is looked up then too, after any queued open.
            fExecutor.execute(() -> {
                try {
                    JSONWriter tmpWriter = new JSONStringer();
                    tmpWriter.object();
                    tmpWriter.key(KEY_TIMESTAMP).value(event.getTimeStamp().toString());
                    tmpWriter.key(KEY_SOURCE_PLUGIN).value(pluginId);
                    tmpWriter.key(KEY_EVENT_TYPE).value(event.getTypeId());
                    tmpWriter.key(KEY_DATA);
                    //If supported, then write the string directly. Otherwise let the map do it's thing
                    if (event instanceof JSONString) {
                        tmpWriter.value(event);
                    } else if (!(event instanceof IVelratorLogCustomEvent)) {
                        tmpWriter.object();
                        for (Map.Entry<String, String> e : event.getAttributes().entrySet()) {
                            tmpWriter.key(e.getKey()).value(e.getValue());
                        }
                        tmpWriter.endObject();
                    } else {
                        //Handle custom event
                        tmpWriter.object();
                        //Create a JSON writer using our writer
                        JsonVelratorLogEventWriter jsonEventWriter = new JsonVelratorLogEventWriter(tmpWriter);
                        ((IVelratorLogCustomEvent) event).writeEventData(jsonEventWriter);
                        tmpWriter.endObject();
                    }
                    tmpWriter.endObject();
                    // The supplier is read at write time, so the line goes to the file opened by
                    // the latest open task that ran before this one.
                    writer.get().println(tmpWriter.toString());
                    writer.get().flush();
                } catch (JSONException | VelratorLogEventWriterException e) {
                    VelratorLoggingPlugin.logException("Error logging event from " + pluginId, e);
                }
            });
        } catch (RejectedExecutionException e) {
            VelratorLoggingPlugin.logException("Error logging event from " + pluginId, e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (ILoggingPreferenceConstants.KEY_ENABLE_LOGGING.equals(event.getProperty())) {
            // Only the Boolean.TRUE instance activates; any other new value, false or null
            // included, counts as off. The isActive guards make a repeated change to the same
            // value do nothing.
            if (Boolean.TRUE == event.getNewValue()) {
                if (!isActive) {
                    activate();
                    //Manually leave the log trace message after the init to identify that it is being started
                    logTraceMessage(VelratorLoggingPlugin.PLUGIN_ID, "Logging activated by user");
                }
            } else {
                if (isActive) {
                    deactivate();
                }
            }
        }
    }

	/**
	 * Queued behind events already accepted, so they reach the file before it closes.
	 */
	private void doCloseLog() {
		fExecutor.execute(() -> {
            if (fWriter != null) {
                fWriter.close();
                fWriter = null;
            }
        });
    }
    /**
     * Open, startup record and cleanup scheduling share one task, so the startup record is the
     * first line of the new file and cleanup is scheduled only after the open has been tried.
     */
    private void doOpenLog() {
        fExecutor.execute(() -> {
            try {
                openOutput();
                // First line so make sure it's the open
                writeStartupInfo();
                //Cleanup old data files
                scheduleCleanup(10);
            } catch (JSONException e) {
                VelratorLoggingPlugin.logException("Error running logging startup", e);
            }
        });
    }
    private void doCloseUsageLog() {
		fExecutor.execute(() -> {
			 if (fWriterUsage != null) {
		            fWriterUsage.flush();
		            fWriterUsage.close();
		            fWriterUsage = null;
		        }
			 
        });
    }	
    
    private void doOpenUsageLog() {
        fExecutor.execute(() -> {
				openOutputUsage();
        });
    }

    /**
     * isActive is raised before the open is queued, so events accepted from now on queue behind
     * the open and land in the new file.
     */
    private void activate() {
        isActive = true;
        doOpenLog();
    }

    private void deactivate() {
        // Log while still active so the message is not dropped
        logTraceMessage(VelratorLoggingPlugin.PLUGIN_ID,"Logging deactivated by user");
    	isActive = false;
        doCloseLog();
    }

	/**
	 * The whole clear runs as one executor task, so no event is written between closing, cleanup
	 * with a limit of zero, and reopening. Main files are cleared only while logging is active and
	 * usage files only while a usage writer is open, but a new usage file is opened whenever usage
	 * logging is on.
	 */
	public void clearLogs() {
		fExecutor.execute(() -> {
			if (isActive) {
				if (fWriter != null) {
					fWriter.close();
					fWriter = null;
				}
				fFileManager.cleanupOldFiles(0);
			}
			if (isUsageLogActive && fWriterUsage != null) {
				fWriterUsage.close();
				fWriterUsage = null;
				fFileManagerUsage.cleanupOldFiles(0);
			}
			if (isActive) {
				openOutput();
				try {
					// First line so make sure it's the open
					writeStartupInfo();
				} catch (JSONException e) {
					VelratorLoggingPlugin.logException("Error running logging startup", e);
				}
			}
			if (isUsageLogActive) {
				openOutputUsage();
			}
			
		});
	}

	/**
	 * Reads the configuration location again on each call instead of returning fLogDir.
	 */
	@Override
	public IPath getLogFileDirectory() {
		return getLogDir();
	}

}
