/*
 * Builds a workbench preference page with a single group that holds a description label, a
 * checkbox bound to the enable-logging preference key, and two buttons that open or clear the log
 * directory. init binds the page to the plugin's preference store, which the checkbox field editor
 * reads and writes. The buttons act immediately when clicked, outside the page's apply and cancel
 * handling. Only the checkbox value goes through the preference store.
 */
package com.velrator.logging.internal.ui;

import com.velrator.logging.VelratorLoggingPlugin;
import com.velrator.logging.internal.ILoggingPreferenceConstants;
import com.velrator.logging.internal.logger.VelratorLogger;
import com.velrator.logging.logger.IVelratorLogger;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.wb.swt.FieldLayoutPreferencePage;

@SuppressWarnings("nls")
public class VelratorLoggingPreferencesPage extends FieldLayoutPreferencePage implements IWorkbenchPreferencePage {

	public VelratorLoggingPreferencesPage() {
		super();
		setTitle(Messages.VelratorLoggingPreferencesPage_Title);
	}

	@Override
	public Control createPageContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());

		Group grpLogging = new Group(container, SWT.NONE);
		// A vertical row layout without wrapping keeps every control of the group in one column.
		RowLayout rl_grpLogging = new RowLayout(SWT.VERTICAL);
		rl_grpLogging.wrap = false;
		grpLogging.setLayout(rl_grpLogging);
		// The group fills the container's width and grabs extra horizontal space, but it does not
		// grow vertically.
		GridData gd_grpLogging = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		grpLogging.setLayoutData(gd_grpLogging);
		grpLogging.setText(Messages.VelratorLoggingPreferencesPage_Logging_Title);

		Label lblVelratorLoggingRecords = new Label(grpLogging, SWT.WRAP);
		lblVelratorLoggingRecords.setText(Messages.VelratorLoggingPreferencesPage_Logging_Description);

		// Field editors set a GridLayout on their parent. A dedicated composite stops that layout
		// from replacing the group's RowLayout.
		Composite composite = new Composite(grpLogging, SWT.NONE);
		// SWT.NONE is zero, which selects the editor's default style, with the label beside the
		// checkbox.
		addField(new BooleanFieldEditor(ILoggingPreferenceConstants.KEY_ENABLE_LOGGING, Messages.VelratorLoggingPreferencesPage_Logging_Enable, SWT.NONE, composite));

		Button btnViewLogs = new Button(grpLogging, SWT.NONE);
		btnViewLogs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IPath logDir = VelratorLogger.getLogDir();
				// With no log directory the button does nothing.
				if (logDir != null) {
					// Converts the Eclipse path to the platform's native form before building the
					// File.
					File dir = new File(logDir.toOSString());
					ShowInExplorerHelper.openDirectoryInExplorer(dir);
				}
			}
		});
		btnViewLogs.setText(Messages.VelratorLoggingPreferencesPage_Logging_View);

		Button btnClearLogs = new Button(grpLogging, SWT.NONE);
		btnClearLogs.setText(Messages.VelratorLoggingPreferencesPage_Logging_Clear);
		btnClearLogs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IVelratorLogger logger = VelratorLoggingPlugin.getDefault().getVelratorLogger();
				// Only a VelratorLogger can clear logs. Any other logger makes this button do
				// nothing.
				if (logger instanceof VelratorLogger) {
					((VelratorLogger) logger).clearLogs();
				}
			}
		});

		return container;
	}

	@Override
	public void init(IWorkbench workbench) {
		// This binding must be in place before the field editor loads or stores its value.
		setPreferenceStore(VelratorLoggingPlugin.getDefault().getPreferenceStore());
	}

}
