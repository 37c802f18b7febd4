/*
 * How a click reaches an element: AUTOMATIC uses the driver's click, and a script click where the
 * element cannot take that one.
 */
package org.nordador.orqa.automation.web.enums;

public enum ClickMethod
{
	AUTOMATIC
}
