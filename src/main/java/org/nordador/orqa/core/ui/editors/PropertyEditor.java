/*
 * An editor of one property on the host's property page: a Text in a parent Composite. A value
 * picker (e.g. the web target picker) puts the picked value in with setValue; the host reads it
 * back with getValue.
 */
package org.nordador.orqa.core.ui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class PropertyEditor<T>
{
	private final Text text;

	public PropertyEditor(Composite parent)
	{
		text = new Text(parent, SWT.SINGLE | SWT.BORDER);
	}

	/** Shows the value as text ("" for null); call on the SWT UI thread. */
	public void setValue(Object value)
	{
		text.setText(value == null ? "" : String.valueOf(value));
	}

	public String getValue()
	{
		return text.getText();
	}

	public Text getControl()
	{
		return text;
	}
}
