package com.velrator.logging.internal.logger;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.logger.AbstractVelratorLogEvent;
import com.velrator.logging.logger.IVelratorLogger;
import com.velrator.logging.reporter.IVelratorDataReporter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.json.JSONException;
import org.json.JSONString;
import org.json.JSONStringer;
import org.json.JSONWriter;
import org.osgi.framework.Bundle;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;

/**
 * This class listens to workbench page/window/part status and sends an event to the logger indicating which window was opened with what views active.
 */
@Component(immediate=false, service=PartListener.class)
public class PartListener implements IPartListener2, IWindowListener, IPageListener {

	/** The reference to the logger object */
	private IVelratorLogger fLogger;

	/** Keeps track of activated views for reporting */
	private Set<String> fActivatedViewIds = new LinkedHashSet<>();

	/** Main reporter to send view tab info to */
	private IVelratorDataReporter fReporter;

	/** Main key to use on usage logging */
	private static final String USAGE_LOG_MAIN_KEY="Ide";
	/** Sub key to use on usage logging */
	private static final String USAGE_LOG_SUB_KEY="UsingFunction";
	/** Sub-sub key to use on usage logging */
	private static final String USAGE_LOG_ITEM_KEY="Activated";

	/** View ID prefix to signify internal Velrator views */
	private static final String VELRATOR_VIEW_ID_PREFIX = "com.velrator."; //$NON-NLS-1$
	/** Length of the view ID prefix used to shorten the view IDs */
	private static final int VELRATOR_VIEW_ID_PREFIX_LENGTH = VELRATOR_VIEW_ID_PREFIX.length();

	/** This default constructor is used by OSGi */
	public PartListener() {
	}

	/**
	 * Automatic startup for this component.
	 */
	@Activate
	private void setup() {
		// Listeners are registered only when the UI bundle is ACTIVE and the workbench is running.
		// Otherwise nothing is hooked up and this is not retried.
		if (isWorkbenchRunning()){
			if (PlatformUI.getWorkbench() != null) {
				// Windows that are already open are covered by init, and later ones arrive through
				// windowOpened.
				PlatformUI.getWorkbench().addWindowListener(this);
				init(PlatformUI.getWorkbench());
			}
		}
	}

	/**
	 * Checks to see if the workbench is actually running.
	 * @return True if the Eclipse UI is running
	 */
	private static boolean isWorkbenchRunning()
	{
		// PlatformUI is queried only once the org.eclipse.ui bundle is ACTIVE.
		Bundle uiBundle = Platform.getBundle("org.eclipse.ui"); //$NON-NLS-1$
		if (uiBundle != null)
		{
			if (Bundle.ACTIVE == uiBundle.getState())
			{
				if (PlatformUI.isWorkbenchRunning())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Set the logger to an Eclipse service
	 *
	 * @param logger
	 */
	@Reference
	private void setLogger(IVelratorLogger logger) {
		// Declarative Services binds this mandatory reference before setup() runs, so fLogger is
		// set before any listener callback fires.
		fLogger = logger;
	}

	/**
	 * Set the reporting backend to a Velrator service
	 *
	 * @param reporter
	 */
	@Reference
	private void setReporter(IVelratorDataReporter reporter) {
		fReporter = reporter;
	}

	/**
	 * Initializes this class
	 *
	 * @param workbench The workbench to add the part listener to
	 */
	private void init(IWorkbench workbench) {

		// Only windows present at activation are walked here.
		for(IWorkbenchWindow w : workbench.getWorkbenchWindows()){
			initWindow(w);
		}
	}

	/**
	 * Workbench window state
	 */
	private static class WorkbenchPageInfo{

		/** Active part ID/Tab ID */
		private String fActivePartId = null;
		/** Page ID */
		private int fPageId;
		/** List of part IDs */
		private List<String> fParts = null;

		/**
		 * Constructs a new workbench page information object
		 */
		public WorkbenchPageInfo(IWorkbenchPage page)
		{
			// The page is identified only by its hashCode, which is not a persistent identifier
			// across sessions.
			fPageId = page.hashCode();
			fParts = new ArrayList<>();

			// fActivePartId stays null when the page has no active part.
			if (page.getActivePartReference() != null)
			{
				fActivePartId = page.getActivePartReference().getId();
			}

			// Only view references are collected, so editors do not appear in parts.
			for (IViewReference r : page.getViewReferences()){
				fParts.add(r.getId());
			}
		}
	}

	/**
	 * Logging event for creating of new windows
	 */
	private static class NewWorkbenchWindowEvent extends AbstractVelratorLogEvent implements JSONString {

		/** Opened or tracked windowID */
		private int fWindowId;
		/** All of the pages in this window */
		private WorkbenchPageInfo[] fPages;

		/**
		 * new NewWorkbenchWindowEvent object
		 * @param windowId Opened or tracked windowID
		 * @param pages All of the pages in this window
		 */
		public NewWorkbenchWindowEvent(int windowId, WorkbenchPageInfo[] pages) {
			fWindowId = windowId;
			fPages = pages;
		}

		/*
		 * (non-Javadoc)
		 * @see com.velrator.logging.logger.AbstractVelratorLogEvent#getTypeId()
		 */
		@Override
		public String getTypeId() {
			return "platform.newWindow"; //$NON-NLS-1$
		}

		/*
		 * (non-Javadoc)
		 * @see com.velrator.logging.logger.AbstractVelratorLogEvent#getAttributes()
		 */
		@Override
		public Map<String, String> getAttributes() {
			// No flat attributes are given. Window and page data are available only through
			// toJSONString.
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see org.json.JSONString#toJSONString()
		 */
		@Override
		public String toJSONString() {
			JSONWriter writer = new JSONStringer();
			try {
				writer.object();
				writer.key("windowId").value(fWindowId); //$NON-NLS-1$
				writer.key("pages"); //$NON-NLS-1$
				writer.array();
				// Pages appear in the order window.getPages() returned them.
				for (WorkbenchPageInfo page : fPages){
					writer.object();
					writer.key("pageId").value(page.fPageId);  //$NON-NLS-1$
					writer.key("activePart").value(page.fActivePartId); //$NON-NLS-1$
					writer.key("parts"); //$NON-NLS-1$
					writer.array();
					for (String partId : page.fParts){
						writer.value(partId);
					}
					writer.endArray();
					writer.endObject();
				}
				writer.endArray();
				writer.endObject();
			} catch (JSONException e) {
				VelratorLoggingPlugin.logException("Error writing NewWorkbenchWindowEvent", e); //$NON-NLS-1$
			}
			return writer.toString();
		}
	}

	/**
	 * Event for view parts and their state.
	 */
	private static class ViewPartEvent extends AbstractVelratorLogEvent {
		/** A part activated event ID */
		public static final String EVENT_ACTIVATED = "ACTIVATED"; //$NON-NLS-1$
		/** A part opened event ID */
		public static final String EVENT_OPENED = "OPENED"; //$NON-NLS-1$
		/** A part closed event ID */
		public static final String EVENT_CLOSED = "CLOSED"; //$NON-NLS-1$
		/** A part brought to top event ID */
		public static final String EVENT_BROUGHTTOTOP = "ONTOP"; //$NON-NLS-1$
		/** A part hidden event ID */
		public static final String EVENT_HIDDEN = "HIDDEN"; //$NON-NLS-1$
		/** A part visible event ID */
		public static final String EVENT_VISIBLE = "VISIBLE"; //$NON-NLS-1$

		/** Unique identifier of the part */
		private String fId;
		/** Changed event for the part */
		private String fAction;

		/**
		 * Creates a new ViewPartEvent object
		 * @param id Unique identifier of the part
		 * @param action Changed event for the part
		 */
		public ViewPartEvent(String id, String action) {
			fId = id;
			fAction = action;
		}

		/*
		 * (non-Javadoc)
		 * @see com.velrator.logging.logger.AbstractVelratorLogEvent#getTypeId()
		 */
		@Override
		public String getTypeId() {
			return "platform.viewPart"; //$NON-NLS-1$
		}

		/*
		 * (non-Javadoc)
		 * @see com.velrator.logging.logger.AbstractVelratorLogEvent#getAttributes()
		 */
		@Override
		public Map<String, String> getAttributes() {
			// LinkedHashMap keeps viewPartId ahead of event in the output.
			Map<String, String> attribs = new LinkedHashMap<>(2);
			attribs.put("viewPartId", fId); //$NON-NLS-1$
			attribs.put("event", fAction); //$NON-NLS-1$
			return attribs;
		}

	}

	/**
	 * Initializes the workbench window for listening to page/part/etc..
	 * @param window
	 */
	private void initWindow(IWorkbenchWindow window) {
		// A window without a part service still gets the page listener and still logs its
		// newWindow event.
		IPartService service = window.getService(IPartService.class);
		if (service != null) {
			service.addPartListener(this);
		}
		window.addPageListener(this);

		// Log the creation of the new window
		List<WorkbenchPageInfo> pages = new ArrayList<>();
		for (IWorkbenchPage p : window.getPages()){
			pages.add(new WorkbenchPageInfo(p));
		}

		// window.hashCode() is the same number printed in the "Window Opened" and "Window Closed"
		// trace lines, so these entries can be matched up.
		fLogger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new NewWorkbenchWindowEvent(window.hashCode(), pages.toArray(new WorkbenchPageInfo[0])));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partActivated(org.eclipse.ui.IWorkbenchPartReference)
	 */
	@Override
	public void partActivated(IWorkbenchPartReference partRef) {
		// Log details about view parts
		fLogger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new ViewPartEvent(partRef.getId(), ViewPartEvent.EVENT_ACTIVATED));

		// Usage is reported only on activation, not on open, top or visible.
		reportUsageActivated(partRef);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partBroughtToTop(org.eclipse.ui.IWorkbenchPartReference)
	 */
	@Override
	public void partBroughtToTop(IWorkbenchPartReference partRef) {
		// Log details about view parts
		fLogger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new ViewPartEvent(partRef.getId(), ViewPartEvent.EVENT_BROUGHTTOTOP));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partClosed(org.eclipse.ui.IWorkbenchPartReference)
	 */
	@Override
	public void partClosed(IWorkbenchPartReference partRef) {
		// Log details about view parts
		fLogger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new ViewPartEvent(partRef.getId(), ViewPartEvent.EVENT_CLOSED));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partDeactivated(org.eclipse.ui.IWorkbenchPartReference)
	 */
	@Override
	public void partDeactivated(IWorkbenchPartReference partRef) {

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partOpened(org.eclipse.ui.IWorkbenchPartReference)
	 */
	@Override
	public void partOpened(IWorkbenchPartReference partRef) {
		// Log details about view parts
		fLogger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new ViewPartEvent(partRef.getId(), ViewPartEvent.EVENT_OPENED));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partHidden(org.eclipse.ui.IWorkbenchPartReference)
	 */
	@Override
	public void partHidden(IWorkbenchPartReference partRef) {
		// Log details about view parts
		fLogger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new ViewPartEvent(partRef.getId(), ViewPartEvent.EVENT_HIDDEN));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partVisible(org.eclipse.ui.IWorkbenchPartReference)
	 */
	@Override
	public void partVisible(IWorkbenchPartReference partRef) {
		// Log details about view parts
		fLogger.logEvent(VelratorLoggingPlugin.PLUGIN_ID, new ViewPartEvent(partRef.getId(), ViewPartEvent.EVENT_VISIBLE));
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partInputChanged(org.eclipse.ui.IWorkbenchPartReference)
	 */
	@Override
	public void partInputChanged(IWorkbenchPartReference partRef) {

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWindowListener#windowActivated(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void windowActivated(IWorkbenchWindow window) {}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWindowListener#windowDeactivated(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void windowDeactivated(IWorkbenchWindow window) {}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWindowListener#windowClosed(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void windowClosed(IWorkbenchWindow window) {
		// The hash code matches the windowId of that window's earlier newWindow event.
		fLogger.logTraceMessage(VelratorLoggingPlugin.PLUGIN_ID, "Window Closed: " + window.hashCode());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWindowListener#windowOpened(org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void windowOpened(IWorkbenchWindow window) {
		// The newWindow event is logged before the "Window Opened" trace message.
		initWindow(window);

		fLogger.logTraceMessage(VelratorLoggingPlugin.PLUGIN_ID, "Window Opened: " + window.hashCode());
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPageListener#pageActivated(org.eclipse.ui.IWorkbenchPage)
	 */
	@Override
	public void pageActivated(IWorkbenchPage page) {}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPageListener#pageClosed(org.eclipse.ui.IWorkbenchPage)
	 */
	@Override
	public void pageClosed(IWorkbenchPage page) {}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IPageListener#pageOpened(org.eclipse.ui.IWorkbenchPage)
	 */
	@Override
	public void pageOpened(IWorkbenchPage page) {
		fLogger.logTraceMessage(VelratorLoggingPlugin.PLUGIN_ID, "Page Opened: " + page.hashCode());
	}

	/**
	 * Called when this component is deactivated: removes the listeners that setup() and initWindow
	 * added, while the workbench is still running.
	 */
	@Deactivate
	public void shutdown() {
		if (isWorkbenchRunning()) {
			IWorkbench workbench = PlatformUI.getWorkbench();
			workbench.removeWindowListener(this);
			for (IWorkbenchWindow w : workbench.getWorkbenchWindows()) {
				IPartService service = w.getService(IPartService.class);
				if (service != null) {
					service.removePartListener(this);
				}
				w.removePageListener(this);
			}
		}
	}


	/**
	 * Tracks usage information of the Velrator views as they become activated
	 * @param partRef Activated view
	 */
	private void reportUsageActivated(IWorkbenchPartReference partRef) {
		// Only IDs beginning with "com.velrator." are counted.
		if ((fReporter != null) && (partRef != null) && isVelratorView(partRef)) {
			// Set.add returns false for IDs already seen, so the reporter is called only on the
			// first activation of each Velrator view. The set is never cleared.
			boolean isNewView = fActivatedViewIds.add(partRef.getId());
			if (isNewView) {
				String viewIds = getShortIdCommaSeparatedList(fActivatedViewIds);
				// Each call sends the full accumulated list, not only the new view. For example,
				// activating com.velrator.a and then com.velrator.b sends "a" and then "a,b".
				fReporter.setUserSettings(VelratorLoggingPlugin.PLUGIN_ID, IVelratorDataReporter.AgreementType.Information,
						null, USAGE_LOG_MAIN_KEY, USAGE_LOG_SUB_KEY, USAGE_LOG_ITEM_KEY,
						viewIds);
			}
		}
	}

	/**
	 * Creates a compact set of view IDs from the full raw view IDs.
	 * @param listOfIds Raw IDs of views
	 * @return Compact string of view IDs
	 */
	private String getShortIdCommaSeparatedList(Set<String> listOfIds) {
		// Every ID reaching here starts with the 12-character prefix, so "com.velrator.foo.view"
		// becomes "foo.view". The LinkedHashSet's activation order is kept in the joined string.
		return listOfIds
			.stream()
			.map(s -> s.substring(VELRATOR_VIEW_ID_PREFIX_LENGTH))
			.distinct()
			.collect(Collectors.joining(",")); //$NON-NLS-1$
	}

	/**
	 * Determines if this view is a Velrator specific view given the view reference
	 * @param partRef View to check if its a Velrator view
	 * @return True if this is a Velrator specific view
	 */
	private boolean isVelratorView(IWorkbenchPartReference partRef) {
		// The match is case-sensitive on the part ID.
		return partRef.getId().startsWith(VELRATOR_VIEW_ID_PREFIX);
	}

}
