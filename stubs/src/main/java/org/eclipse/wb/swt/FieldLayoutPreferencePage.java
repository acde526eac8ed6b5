/*
 * Stand-in for WindowBuilder's FieldLayoutPreferencePage, which no registry serves: a preference
 * page whose field editors sit wherever createPageContents puts them.
 */
package org.eclipse.wb.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Preference page whose field editors work on the page's preference store.
 */
public abstract class FieldLayoutPreferencePage extends PreferencePage {

	/** Field editors added by the page */
	private final List<FieldEditor> fFields = new ArrayList<>();

	/**
	 * Creates the page's controls.
	 * @param parent Parent of the controls
	 * @return The page's top control
	 */
	public abstract Control createPageContents(Composite parent);

	/**
	 * Adds a field editor whose controls the page has already created.
	 * @param editor The field editor
	 */
	public void addField(FieldEditor editor) {
		fFields.add(editor);
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = createPageContents(parent);
		for (FieldEditor editor : fFields) {
			// Unlike WindowBuilder's page, no property change listener is set and checkState never
			// runs, so an invalid field editor never marks this page invalid.
			editor.setPage(this);
			editor.setPreferenceStore(getPreferenceStore());
			editor.load();
		}
		return contents;
	}

	@Override
	protected void performDefaults() {
		for (FieldEditor editor : fFields) {
			editor.loadDefault();
		}
		super.performDefaults();
	}

	@Override
	public boolean performOk() {
		for (FieldEditor editor : fFields) {
			editor.store();
		}
		return true;
	}
}
