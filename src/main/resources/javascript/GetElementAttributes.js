/*
 * Every attribute of arguments[0] as an object of name to value.
 */
var attributes = arguments[0].attributes;
var result = {};
for (var i = 0; i < attributes.length; i++) {
	result[attributes[i].name] = attributes[i].value;
}
return result;
