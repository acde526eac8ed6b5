/*
 * Writes reporting calls only to the injected logger, turning each call into a typed log event.
 * setUserSettings resolves the project to a UUID and wraps the keys and data in a
 * SetUserSettingsEvent, and writeUserOperationLogMessage wraps the message and parameters in a
 * WriteLogMessageEvent. Both events go to fLogger.logEvent under the caller's plugin id, and
 * isReportingEnabled always answers false.
 */
package com.velrator.logging.internal.reporter;

import com.velrator.logging.internal.LoggingUtils;
import com.velrator.logging.logger.AbstractVelratorLogCustomEvent;
import com.velrator.logging.logger.AbstractVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogEventWriter;
import com.velrator.logging.logger.IVelratorLogger;
import com.velrator.logging.logger.VelratorLogEventWriterException;
import com.velrator.logging.reporter.IVelratorDataReporter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.resources.IProject;

/**
 *
 * A variant of the default {@link IVelratorDataReporter} that does nothing except write the entry to the logger, see
 * {@link VelratorDataReporter} for details.
 *
 */
public class LoggingOnlyDataReporter implements IVelratorDataReporter
{

    /**
     * Nothing in this class assigns it; VelratorDataReporter sets it from its injected logger
     * reference, and every event in this class is sent through it.
     */
    protected IVelratorLogger fLogger;

    protected static class SetUserSettingsEvent extends AbstractVelratorLogEvent
    {

        private UUID fProjectId;
        private String fMainKey;
        private String fSubKey;
        private String fItemKey;
        private String fData;

        // @formatter:off
        public SetUserSettingsEvent( UUID projectId, String mainKey, String subKey, String itemKey, String data )
        // @formatter:on
        {
            fProjectId = projectId;
            fMainKey = mainKey;
            fSubKey = subKey;
            fItemKey = itemKey;
            fData = data;
        }

        @Override
        public String getTypeId()
        {
            return "e2studio.reporting.setUserSettings";
        }

        /**
         * The LinkedHashMap keeps insertion order, so the attributes always come out as projectId,
         * mainKey, subKey, itemKey, data.
         */
        @Override
        public Map<String, String> getAttributes()
        {
            Map<String, String> attribs = new LinkedHashMap<>( 2 );
            // The project id must be non-null here, since toString is called on it directly.
            attribs.put( "projectId", fProjectId.toString() );
            attribs.put( "mainKey", fMainKey );
            attribs.put( "subKey", fSubKey );
            attribs.put( "itemKey", fItemKey );
            attribs.put( "data", fData );
            return attribs;
        }
    }

    protected static class WriteLogMessageEvent extends AbstractVelratorLogCustomEvent
    {

        private String fMessage;
        private String[] fParams;

        @Override
        public String getTypeId()
        {
            return "e2studio.reporting.writeUserOperationLogMessage";
        }

        public WriteLogMessageEvent( String message, String[] parameters )
        {
            fMessage = message;
            fParams = parameters;
        }

        /**
         * Writes the message as one attribute and the parameter array under its own name through
         * the writer the logger supplies; writer failures propagate as
         * VelratorLogEventWriterException.
         */
        @Override
        public void writeEventData( IVelratorLogEventWriter writer ) throws VelratorLogEventWriterException
        {
            writer.writeAttribute( "message", fMessage );
            writer.writeArray( "parameters", fParams );
        }
    }

    /**
     * Static and synchronized, so id lookups from every reporter instance run one at a time on the
     * class lock.
     */
    protected static synchronized UUID getProjectId( IProject project )
    {
        return LoggingUtils.getProjectId( project );
    }

    @Override
    public void setUserSettings( String pluginId, AgreementType agreementType, IProject project, String mainKey,
            String subKey, String itemKey, String data )
    {
        UUID projectID = getProjectId( project );

        // Log the event
        fLogger.logEvent( pluginId, new SetUserSettingsEvent( projectID, mainKey, subKey, itemKey, data ) );

    }

    @Override
    public void writeUserOperationLogMessage( String pluginId, String message, String[] parameters )
    {
        fLogger.logEvent( pluginId, new WriteLogMessageEvent( message, parameters ) );
    }

    @Override
    public boolean isReportingEnabled()
    {
        // This variant never calls the reporting library, so it always reports that reporting is
        // off.
        return false;
    }
}
