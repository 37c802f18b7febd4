/*
 * Target picker, installed in a page by PersistentScriptInstaller: outlines the element under the
 * mouse; a click is swallowed (the page does not react to it), the clicked element is registered
 * in window.ORQA.elements under a new id and {id, tagName, framePath} is posted to
 * http://localhost:<window.ORQA.targetPickerServerPort><window.ORQA.targetPickerServerEndpoint>,
 * through the callback extension when window.ORQA.useCallbackExtension is set.
 * window.ORQA.removeTargetListener() takes the listeners and the outline away again.
 * (No regex literals after a keyword such as return here: ScriptManager's comment stripper reads a
 * slash after a name, number or closing bracket as a division, any other as a regex literal.)
 */
var orqa = window.ORQA = window.ORQA || {};
if (orqa.removeTargetListener) {
	orqa.removeTargetListener();
}
orqa.elements = orqa.elements || {};

var highlight = document.createElement('div');
highlight.id = 'orqa-target-highlight-UNIQUE_ID_STRING';
highlight.style.cssText = 'position: fixed; pointer-events: none; z-index: 2147483647; box-sizing: border-box;'
	+ ' border: 2px solid #e0301e; background: rgba(224, 48, 30, 0.15); display: none; margin: 0; padding: 0;';

function showHighlight(event) {
	var target = event.target;
	if (!target || !target.getBoundingClientRect) {
		return;
	}
	var bounds = target.getBoundingClientRect();
	highlight.style.left = bounds.left + 'px';
	highlight.style.top = bounds.top + 'px';
	highlight.style.width = bounds.width + 'px';
	highlight.style.height = bounds.height + 'px';
	highlight.style.display = 'block';
	if (highlight.parentNode !== document.documentElement) {
		document.documentElement.appendChild(highlight);
	}
}

function hideHighlight(event) {
	if (!event.relatedTarget) {
		highlight.style.display = 'none';
	}
}

function swallow(event) {
	event.preventDefault();
	event.stopPropagation();
	event.stopImmediatePropagation();
}

function post(body) {
	var url = 'http://localhost:' + orqa.targetPickerServerPort + orqa.targetPickerServerEndpoint;
	if (orqa.useCallbackExtension) {
		window.postMessage({orqaCallback: 'UNIQUE_ID_STRING', url: url, body: body}, '*');
	} else {
		var request = new XMLHttpRequest();
		request.open('POST', url, true);
		request.setRequestHeader('Content-Type', 'application/json');
		request.send(JSON.stringify(body));
	}
}

function pick(event) {
	swallow(event);
	var target = event.target;
	if (!target || target.nodeType !== 1) {
		return;
	}
	orqa.targetCount = (orqa.targetCount || 0) + 1;
	var id = 'target' + orqa.targetCount;
	orqa.elements[id] = target;
	post({id: id, tagName: target.tagName.toLowerCase(), framePath: orqa.framePath || []});
}

window.addEventListener('mouseover', showHighlight, true);
window.addEventListener('mouseout', hideHighlight, true);
window.addEventListener('mousedown', swallow, true);
window.addEventListener('mouseup', swallow, true);
window.addEventListener('click', pick, true);

orqa.removeTargetListener = function() {
	window.removeEventListener('mouseover', showHighlight, true);
	window.removeEventListener('mouseout', hideHighlight, true);
	window.removeEventListener('mousedown', swallow, true);
	window.removeEventListener('mouseup', swallow, true);
	window.removeEventListener('click', pick, true);
	if (highlight.parentNode) {
		highlight.parentNode.removeChild(highlight);
	}
	delete orqa.removeTargetListener;
};
