/*
 * Subscribes to one OSGi event topic and passes every event to the injected reporter's
 * handleEvent; because of the cast, the bound IVelratorDataReporter must be a
 * VelratorDataReporter, or each event throws ClassCastException.
 */
package com.velrator.logging.internal.reporter;

import com.velrator.logging.reporter.IVelratorDataReporter;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Forwards reporting events to the {@link VelratorDataReporter}.
 *
 */
@Component( property = "event.topics=com/velrator/myrenesas/imyrenesas/reporting" )
public class ReportingEventHandler implements EventHandler
{
    @Reference
    private IVelratorDataReporter reporter;

    @Override
    public void handleEvent( Event event )
    {
        ((VelratorDataReporter) this.reporter).handleEvent( event );

    }

}
