/*
 * What follows setting a field's text: nothing, or a press of Enter.
 */
package org.nordador.orqa.automation.events.enums;

public enum SetTextPostAction
{
	DO_NOTHING, PRESS_ENTER
}
