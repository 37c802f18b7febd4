/*
 * Clicks arguments[0] from the page itself, for elements that the driver cannot click (covered by
 * another element, for one): mousedown, focus, mouseup and click with the left button, holding
 * shift, control and alt as arguments[1..3] say. A dispatched click runs the element's activation
 * behaviour (a submit button submits its form, a link is followed) like a real one.
 */
var element = arguments[0];
var init = {bubbles: true, cancelable: true, view: window, button: 0, detail: 1,
	shiftKey: !!arguments[1], ctrlKey: !!arguments[2], altKey: !!arguments[3]};
element.dispatchEvent(new MouseEvent('mousedown', init));
if (element.focus) {
	element.focus();
}
element.dispatchEvent(new MouseEvent('mouseup', init));
element.dispatchEvent(new MouseEvent('click', init));
