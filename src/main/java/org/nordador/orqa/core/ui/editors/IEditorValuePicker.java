/*
 * Picks a value for a property editor from outside the property page (e.g. an element in a live
 * browser page).
 */
package org.nordador.orqa.core.ui.editors;

import java.util.Map;

import org.eclipse.swt.widgets.Shell;

public interface IEditorValuePicker
{
	/** Starts picking into pickerEditor; editors holds every editor of the property page by name. */
	void open(Shell shell, PropertyEditor<?> pickerEditor, Map<String, PropertyEditor<?>> editors);
}
