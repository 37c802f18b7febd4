/*
 * GetObjectDebugInfo.js: facts about each argument of a script that failed, for the debug log.
 * Returns one map per argument: its type and, by kind, its value, constructor name, length,
 * keys, or for a node its name, id and whether it is still in the document.
 */
var result = [];
for (var i = 0; i < arguments.length; i++) {
	var arg = arguments[i];
	var info = { type: (arg === null) ? "null" : typeof arg };
	try {
		if (arg !== null && (typeof arg === "object" || typeof arg === "function")) {
			info.constructorName = (arg.constructor && arg.constructor.name) || null;
			if (Array.isArray(arg)) {
				info.length = arg.length;
			} else if (typeof arg.nodeType === "number") {
				info.domNodeType = arg.nodeType;
				info.tagName = arg.tagName || arg.nodeName;
				info.id = arg.id || null;
				info.isConnected = arg.isConnected;
				info.sameDocument = arg.ownerDocument === document;
			} else {
				info.keys = Object.keys(arg).slice(0, 20);
			}
		} else if (arg !== undefined) {
			info.value = String(arg).substring(0, 200);
		}
	} catch (e) {
		info.error = String(e);
	}
	result.push(info);
}
return result;
