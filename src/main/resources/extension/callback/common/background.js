/*
 * Callback extension, background script: posts each message's body as JSON to its URL (the local
 * server; the host permissions spare it the page's CORS rules).
 */
chrome.runtime.onMessage.addListener(function(message) {
	fetch(message.url, {
		method: "POST",
		headers: {"Content-Type": "application/json"},
		body: JSON.stringify(message.body)
	}).catch(function(error) {
		console.error("callback failed: " + error);
	});
});
