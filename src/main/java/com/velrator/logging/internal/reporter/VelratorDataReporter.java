/*
 * Sends usage data through ReportingLibrary when the MyVelrator service says reporting is enabled,
 * the platform is Windows or Linux on x86 or x86_64, and the suppress system property is not
 * "true", while also passing every settings and message call to the plain logger through the
 * superclass. If activation finds reporting on, it starts the library, records PC specs and the
 * IDE id and version, and schedules a send job that reschedules itself. setUserSettings, the
 * opt-out path and both shutdown paths hand their library work to one single-thread executor, so
 * that work runs in submission order. handleEvent switches reporting on or off at runtime.
 */
package com.velrator.logging.internal.reporter;

import static com.velrator.logging.internal.ui.Trace.DEBUG_VELRATOR_DATA_REPORTER;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.internal.ILoggingPreferenceConstants;
import com.velrator.logging.internal.logger.VelratorLogger;
import com.velrator.logging.internal.ui.Trace;
import com.velrator.logging.logger.IVelratorLogger;
import com.velrator.logging.reporter.IVelratorDataReporter;
import com.velrator.myrenesas.IMyVelrator;
import com.velrator.myrenesas.MyVelratorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

/**
 *
 * If reporting is enabled, this implementation reports data through the reporting library and also writes it to the
 * local usage log.
 *
 */
@Component( immediate = false, service = IVelratorDataReporter.class )
public class VelratorDataReporter extends LoggingOnlyDataReporter
{

    // Top-level category keys
    private static final String IDE_KEY = "Ide";
    private static final String PC_KEY = "PC";

    // Subcategory keys
    private static final String NAME_VERSION_KEY = "NameVer";
    private static final String SPEC_KEY = "Spec";
    private static final String LOCALE_KEY = "Locale";

    // Suppressing of reporting, for development use
    private static final boolean SUPPRESS_REPORTING = Boolean.TRUE
            .toString().equals( System.getProperty( ILoggingPreferenceConstants.KEY_SUPPRESS_REPORTING ) );

    // Override of the send data interval
    private static final boolean IS_REPORTING_TIMER_OVERRIDE = Boolean.TRUE
            .toString().equals( System.getProperty( ILoggingPreferenceConstants.KEY_SEND_DATA_INTERVAL_OVERRIDE ) );
    private static int reportingTimeOverrideValue;

    private IMyVelrator fMyVelrator;
    /**
     * Set from the service and platform checks in setup, then replaced by the result of
     * startupDLL; handleEvent clears it on opt-out, and the send job stops rescheduling once it is
     * false.
     */
    private boolean fReportingEnabled = false;
    private SecureStorageAccessor secureStorageAccessor;
    /**
     * Created in setup; tasks passed to execute run one after another on its single thread, in
     * submission order.
     */
    private DefaultReportingExecutor fExecutor;
    private boolean osCompatible = false;
    private boolean workbenchLoaded = false;

    /**
     * Created in the constructor and started only from setRepeatingJob; it is cancelled from the
     * executor on opt-out or shutdown.
     */
    private Job sendDataScheduler;
    /**
     * Milliseconds between sends, read by the job each time it reschedules; it is zero until
     * setRepeatingJob sets it.
     */
    private int delay;

    /**
     * Same object as fLogger, set only when that logger is a VelratorLogger and the library has
     * started; while it is null, no usage log is written.
     */
    private VelratorLogger fUsageLog;
    private static final String FILE_PREFIX = "reportingLog_";

    /**
     * Volatile because the executor thread sets it while preShutdown polls it on the calling
     * thread.
     */
    private volatile boolean dllShutdownComplete;

    static
    {
        if( IS_REPORTING_TIMER_OVERRIDE )
        {
            try
            {
                // Integer.getInteger reads the named system property as an int and gives 1 minute
                // when the property is absent or not a number.
                reportingTimeOverrideValue = Integer.getInteger( ILoggingPreferenceConstants.KEY_SEND_DATA_INTERVAL_OVERRIDE_VALUE, 1 );
            }
            catch( NumberFormatException e )
            {
                reportingTimeOverrideValue = 1;
            }
        }
    }

    public VelratorDataReporter()
    {
        // The jobs are created here, before the services are injected.
        createRepeatingJob();
        secureStorageAccessor = new SecureStorageAccessor();
    }

    /**
     * The executor is created before anything else because setUserSettings queues work on it as
     * soon as fReportingEnabled turns true.
     */
    @Activate
    private void setup()
    {
        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "setup(): START" ); //$NON-NLS-1$ //$NON-NLS-2$

        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "setup(): velrator.logging.disableReporting=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + SUPPRESS_REPORTING );

        // Create an executor
        fExecutor = new DefaultReportingExecutor();
        // The library needs the MyVelrator service, which is bound before activation.
        ReportingLibrary.getInstance().setMyVelratorService( fMyVelrator );
        // Only Windows or Linux on x86 or x86_64 counts as compatible; Linux on aarch64, for
        // example, leaves osCompatible false and reporting off.
        if( Platform.OS_WIN32.equals( Platform.getOS() ) || Platform.OS_LINUX.equals( Platform.getOS() ) )
        {
            if( Platform.ARCH_X86.equals( Platform.getOSArch() ) || Platform.ARCH_X86_64.equals( Platform.getOSArch() ) )
            {
                osCompatible = true;
            }
        }
        try
        {
            // The service is asked first, even on an incompatible platform; if it throws,
            // fReportingEnabled keeps its false value.
            fReportingEnabled = fMyVelrator.isReportingEnabled() && getOSCompatible() && !isReportingSuppressed();
        }
        catch( MyVelratorException e )
        {
            VelratorLoggingPlugin.logException( "Error checking reporting enabled", e ); //$NON-NLS-1$
        }

        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "setup(): KEY_ENABLE_REPORTING=" + fReportingEnabled ); //$NON-NLS-1$ //$NON-NLS-2$

        if( fReportingEnabled )
        {
            initializeDLL();
        }
        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "setup(): END" );
    }

    @Reference
    private void setLogger( IVelratorLogger logger )
    {
        fLogger = logger;
    }

    @Reference
    private void setMyVelratorLoginService( IMyVelrator myVelrator )
    {
        fMyVelrator = myVelrator;
    }

    public boolean getOSCompatible()
    {
        return osCompatible;
    }

    public boolean isReportingSuppressed()
    {
        return SUPPRESS_REPORTING;
    }

    public void setWorkbenchLoaded()
    {
        this.workbenchLoaded = true;
    }

    /**
     * True until startupDialogShown has stored the shown flag through the secure storage accessor.
     */
    public boolean startupDialogNeeded()
    {
        return !secureStorageAccessor.getLoggingStartupShown();
    }

    public void startupDialogShown()
    {
        secureStorageAccessor.setLoggingStartupShown( true );
    }

    /**
     * Only registers the workbench listener that shuts the library down before the workbench
     * closes; it calls PlatformUI.getWorkbench, so a running workbench is required.
     */
    public void startDLL()
    {
        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "startDLL(): START" ); //$NON-NLS-1$ //$NON-NLS-2$

        setUpWorkspaceListener();

        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "startDLL(): END" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Called from setup and from handleEvent on opt-in; fReportingEnabled ends up as whatever
     * startupDLL returns, so a failed start turns reporting off even when every earlier check
     * passed.
     */
    private void initializeDLL()
    {
        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "initializeDLL(): START" ); //$NON-NLS-1$ //$NON-NLS-2$

        ReportingLibrary dll = ReportingLibrary.getInstance();
        fReportingEnabled = dll.startupDLL();

        if( !fReportingEnabled )
        {
            Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", //$NON-NLS-1$
                    "initializeDLL(): dll.startupDLL() returned false, disabling reporting." ); //$NON-NLS-1$
        }
        else
        {
            // The local usage log exists only when the injected logger is a VelratorLogger;
            // otherwise fUsageLog stays null and usage logging is skipped.
            if( fLogger instanceof VelratorLogger )
            {
                fUsageLog = (VelratorLogger)fLogger;
                fUsageLog.initUsageLogger( FILE_PREFIX );
                Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", //$NON-NLS-1$
                        String.format( "Local usage log, (with prefix %s),created.", FILE_PREFIX ) ); //$NON-NLS-1$
            }

            // The specs are gathered on a background job, while the id and version are sent at
            // once on this thread; neither goes through the executor.
            storeSpecs( dll ); // PC/OS specs
            setIdVersion( dll ); // IDE name and version
            // This is the only place the send job is scheduled, so it never runs against a library
            // that failed to start.
            setRepeatingJob();
        }
        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "initializeDLL(): END" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private void storeSpecs( ReportingLibrary dll )
    {
        // Runs in the background so the OSHI hardware queries do not block activation; any
        // exception is logged and the job still ends with OK status.
        Job job = new Job( "PC/OS info checking job" ) //$NON-NLS-1$
            {
                protected IStatus run( IProgressMonitor monitor )
                {
                    try
                    {
                        List<String> specs = new ArrayList<String>();
                        SystemInfo systemInfo = new SystemInfo();
                        HardwareAbstractionLayer hardware = systemInfo.getHardware();
                        CentralProcessor.ProcessorIdentifier processorIdentifier = hardware.getProcessor()
                                .getProcessorIdentifier();
                        specs.add( processorIdentifier.getName() );
                        // Vendor frequency is in hertz, so dividing by 1,000,000 gives whole
                        // megahertz; for example, 3,600,000,000 becomes "3600".
                        specs.add( String.valueOf( processorIdentifier.getVendorFreq() / 1_000_000 ) );
                        // Total memory is in bytes, so dividing by 1,048,576 gives whole
                        // mebibytes; for example, 17,179,869,184 becomes "16384".
                        specs.add( String.valueOf( hardware.getMemory()
                                .getTotal() / 1_048_576 ) );
                        // The four fields are joined with commas into one Spec value, and the
                        // default locale's country name goes under Locale; both calls pass a null
                        // project.
                        specs.add( getOSInformation( systemInfo.getOperatingSystem() ) );

                        // log the spec array to the data reporter
                        dll.setUserSettings( AgreementType.ImproveTool, null, IDE_KEY, PC_KEY, SPEC_KEY,
                                String.join( "," , specs ) ); //$NON-NLS-1$
                        // log the locale info to the data reporter
                        dll.setUserSettings( AgreementType.ImproveTool, null, IDE_KEY, PC_KEY, LOCALE_KEY,
                                Locale.getDefault()
                                        .getDisplayCountry() );
                    }
                    catch( Exception e )
                    {
                        VelratorLoggingPlugin.logException( "Error getting PC/OS info", e ); //$NON-NLS-1$
                    }

                    return Status.OK_STATUS;
                }
            };
        job.setSystem( true );
        job.schedule();
    }

    /**
     * Joins the OS description from OSHI and the platform architecture with a space, for example
     * "<os text> x86_64".
     */
    private String getOSInformation( OperatingSystem os )
    {
        List<String> osInfo = new ArrayList<String>();
        osInfo.add( os.toString() );
        osInfo.add( Platform.getOSArch() );
        return String.join( " " , osInfo ); //$NON-NLS-1$
    }

    /**
     * Reports the IDE product id and version as "id;version".
     *
     * @param dll the reporting library
     */
    private void setIdVersion( ReportingLibrary dll )
    {
        // Falls back to an empty string when no product is running; the version comes from the
        // bundle that defines the product.
        IProduct product = Platform.getProduct();
        String idVersion;
        if( product == null )
        {
            idVersion = ""; //$NON-NLS-1$
        }
        else
        {
            String id = product.getId();
            String version = product.getDefiningBundle()
                    .getVersion()
                    .toString();
            idVersion = id + ";" + version; //$NON-NLS-1$
        }
        dll.setUserSettings( AgreementType.Information, null, IDE_KEY, PC_KEY, NAME_VERSION_KEY, idVersion );
    }

    /**
     * Each run sends once and then reschedules itself after delay milliseconds, so a single
     * schedule call in setRepeatingJob starts a repeating chain; if fReportingEnabled is false at
     * run time, the job returns without rescheduling, which ends the chain.
     */
    private void createRepeatingJob()
    {
        sendDataScheduler = new Job( "Send Data" ) //$NON-NLS-1$
            {
                protected IStatus run( IProgressMonitor monitor )
                {
                    if( fReportingEnabled )
                    {
                        ReportingLibrary dll = ReportingLibrary.getInstance();
                        dll.sendData();
                        schedule( delay );
                    }
                    return Status.OK_STATUS;
                }
            };
    }

    /**
     * Uses the override minutes only when the override property is "true"; for example, an
     * override value of 1 gives a delay of 60,000 ms before the first send and between later
     * sends.
     */
    private void setRepeatingJob()
    {
        int time = ILoggingPreferenceConstants.DEFAULT_REPORTING_TIMER_VALUE; // 3 hours
        if( IS_REPORTING_TIMER_OVERRIDE )
        {
            time = reportingTimeOverrideValue;
        }
        delay = minutesToMilliseconds( time );
        sendDataScheduler.schedule( delay );
        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "setRepeatingJob(): delay time=" + time + " minutes." ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Plain int arithmetic, so mins must be at most 35,791 for the result to fit in an int.
     */
    private int minutesToMilliseconds( int mins )
    {
        return mins * 60 * 1000;
    }

    /**
     * The library call is queued on the executor so the caller does not wait for it, while the
     * usage log entry is written on the caller's thread; when reporting is off, only the
     * superclass logging happens.
     */
    @Override
    public void setUserSettings( String pluginId, AgreementType agreementType, IProject project, String mainKey,
            String subKey, String itemKey, String data )
    {
        if( fReportingEnabled )
        {
            // If we are reporting, report to the DLL, and log to the local usage log.
            fExecutor.execute( () -> {
                ReportingLibrary dll = ReportingLibrary.getInstance();
                dll.setUserSettings( agreementType, project, mainKey, subKey, itemKey, data );
            } );

            if( fUsageLog != null )
            {
                UUID projectID = LoggingOnlyDataReporter.getProjectId( project );
                // If a usage log is available, log the message.
                fUsageLog.logUsageEvent( pluginId, new LoggingOnlyDataReporter.SetUserSettingsEvent( projectID,
                        mainKey, subKey, itemKey, data ) );
            }
        }

        // Always report logging events
        super.setUserSettings( pluginId, agreementType, project, mainKey, subKey, itemKey, data );
    }

    /**
     * Unlike setUserSettings, this makes no library call; the message reaches the usage log only
     * when reporting is on, and reaches the plain logger in every case.
     */
    @Override
    public void writeUserOperationLogMessage( String pluginId, String message, String[] parameters )
    {
        if( fReportingEnabled && fUsageLog != null )
        {
            // If we are reporting, and a usage log is available, log the message.
            fUsageLog.logUsageEvent( pluginId, new LoggingOnlyDataReporter.WriteLogMessageEvent( message, parameters ) );
        }

        // Always report logging events
        super.writeUserOperationLogMessage( pluginId, message, parameters );
    }

    /**
     * Queued behind any setUserSettings calls already waiting, so those still reach the library
     * before communications stop; it is only called after handleEvent has cleared
     * fReportingEnabled.
     */
    private void blockDllCommunications()
    {
        fExecutor.execute( () -> {
            sendDataScheduler.cancel();
            ReportingLibrary dll = ReportingLibrary.getInstance();
            dll.stopCommunications();
            if( fUsageLog != null )
            {
                fUsageLog.deInitUsageLogger();
            }
            Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "blockDllCommunications()." ); //$NON-NLS-1$ //$NON-NLS-2$
        } );
    }

    private void setUpWorkspaceListener()
    {
        IWorkbench workbench = PlatformUI.getWorkbench();
        workbench.addWorkbenchListener( new IWorkbenchListener() {

            // Always returns true, so it never vetoes the shutdown; the library is shut down here
            // whether or not reporting is enabled.
            public boolean preShutdown( IWorkbench workbench, boolean forced )
            {
                // Cleared before the task is queued, so a quick task's completion is not overwritten.
                VelratorDataReporter.this.dllShutdownComplete = false;
                VelratorDataReporter.this.fExecutor.execute( () -> {
                    VelratorDataReporter.this.sendDataScheduler.cancel();
                    ReportingLibrary dll = ReportingLibrary.getInstance();
                    dll.shutdown();
                    VelratorDataReporter.this.dllShutdownComplete = true;
                    Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", //$NON-NLS-1$
                            "setUpWorkspaceListener().preShutdown(): dll shutdown complete." ); //$NON-NLS-1$
                } );
                // Polls at most 10 times at 250 ms each, so the workbench waits up to about 2.5
                // seconds; if the executor is still busy with earlier queued calls, shutdown goes
                // ahead without the flag being set.
                int sleepCounter = 0;
                while( !VelratorDataReporter.this.dllShutdownComplete && sleepCounter < 10 )
                {
                    try
                    {
                        Thread.sleep( 250 );
                        sleepCounter++ ;
                        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", //$NON-NLS-1$
                                "setUpWorkspaceListener().preShutdown(): dll shutdown spinning." ); //$NON-NLS-1$
                    }
                    catch( InterruptedException e )
                    {
                        Thread.currentThread()
                                .interrupt();
                    }
                }
                return true;
            }

            public void postShutdown( IWorkbench workbench )
            {

            }
        } );
    }

    public void loginWithDialog()
    {
        ReportingLibrary.getInstance()
                .loginWithDialog();
    }

    public boolean hasWorkbenchLoaded()
    {
        return workbenchLoaded;
    }

    /**
     * Deactivation queues the shutdown and returns at once; unlike preShutdown, it does not wait
     * for the task to finish.
     */
    @Deactivate
    private void shutdown()
    {
        // Only a library that was started is shut down, and its repeating send job cancelled; the
        // task queues behind pending calls.
        if( fReportingEnabled )
        {
            fExecutor.execute( () -> {
                sendDataScheduler.cancel();
                ReportingLibrary dll = ReportingLibrary.getInstance();
                dll.shutdown();
            } );
        }
    }

    /**
     * Answers from the library's privacy agreement, not from fReportingEnabled, so it can be true
     * while this instance is not reporting, for example on an incompatible platform.
     */
    @Override
    public boolean isReportingEnabled()
    {
        return ReportingLibrary.getInstance()
                .privacyAgreed();
    }

    /**
     * Reads the "reportingEnabled" property, where only Boolean.TRUE counts, so a missing property
     * or the String "true" is taken as opt-out.
     */
    public void handleEvent( Event event )
    {
        boolean isReportingEnabled = Boolean.TRUE.equals( event.getProperty( "reportingEnabled" ) );

        Trace.debug( DEBUG_VELRATOR_DATA_REPORTER, "VelratorDataReporter", "propertyChange(): KEY_ENABLE_REPORTING=" + isReportingEnabled ); //$NON-NLS-1$ //$NON-NLS-2$

        // As in setup(), reporting starts only on a compatible platform and when not suppressed.
        if( !fReportingEnabled && isReportingEnabled && getOSCompatible() && !isReportingSuppressed() )
        {
            // We have moved from opt-out to opt-in, or we have logged in whilst reporting is enabled
            initializeDLL();
        }
        else if( fReportingEnabled && !isReportingEnabled )
        {
            // We have moved from opt-in to opt-out, block communications immediately.
            fReportingEnabled = false;
            // The flag is cleared before the block task is queued, so new setUserSettings calls
            // stop queueing library work from this point on.
            blockDllCommunications();
        }
        // Else no need to do anything
    }
}
