/*
 * The XPath of arguments[0] in its own document: one step per ancestor element, each with its
 * position among the preceding siblings of the same name, e.g. /html[1]/body[1]/div[2]/input[1].
 * Elements outside the HTML namespace (svg, math) are named through local-name(), since an HTML
 * document's XPath matches bare names only against HTML elements.
 */
var node = arguments[0];
var path = '';
while (node && node.nodeType === 1) {
	var name = node.localName;
	var index = 1;
	for (var sibling = node.previousElementSibling; sibling; sibling = sibling.previousElementSibling) {
		if (sibling.localName === name && sibling.namespaceURI === node.namespaceURI) {
			index++;
		}
	}
	var step = (node.namespaceURI === 'http://www.w3.org/1999/xhtml') ? name : "*[local-name()='" + name + "']";
	path = '/' + step + '[' + index + ']' + path;
	node = node.parentNode;
}
return path;
