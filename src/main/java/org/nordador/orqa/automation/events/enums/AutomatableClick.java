/*
 * The mouse button of a click.
 */
package org.nordador.orqa.automation.events.enums;

public enum AutomatableClick
{
	LEFT
}
