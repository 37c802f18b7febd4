/*
 * Callback extension, content script (every frame, from document_start): takes the messages a page
 * script posts with window.postMessage({orqaCallback: "UNIQUE_ID_STRING", url, body}, "*") and
 * hands {url, body} to the background script, which posts them to the local server.
 */
window.addEventListener("message", function(event) {
	var data = event.data;
	if (!data || data.orqaCallback !== "UNIQUE_ID_STRING") {
		return;
	}
	chrome.runtime.sendMessage({url: data.url, body: data.body});
});
