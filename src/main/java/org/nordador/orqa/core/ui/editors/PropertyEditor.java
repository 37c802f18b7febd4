/*
 * SKELETON (to be written): an SWT property editor.
 */
package org.nordador.orqa.core.ui.editors;

public class PropertyEditor<T>
{
	public void setValue(Object value)
	{
		throw new UnsupportedOperationException();
	}

	public String getValue()
	{
		throw new UnsupportedOperationException();
	}
}
