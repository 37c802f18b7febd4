/*
 * How text is put into a field: DIRECT clears it, then types the text.
 */
package org.nordador.orqa.automation.events.enums;

public enum SetTextMethod
{
	DIRECT
}
