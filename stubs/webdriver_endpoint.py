#!/usr/bin/env python3
# Stand-in for a WebDriver endpoint that no registry serves (geckodriver, msedgedriver); started by
# the wrappers stubs/geckodriver and stubs/msedgedriver as: webdriver_endpoint.py firefox|msedge
# --port=N [other driver arguments, ignored]. It starts no browser. It answers GET /status,
# POST /session (a fresh temp profile dir: moz:profile for firefox, msedge.userDataDir for msedge;
# the version printed by the browser binary named in the options; webSocketUrl when asked for), the
# add-on install (POST /session/{id}/moz/addon/install: kept as <profile>/extensions/<id>.xpi,
# answering the id from its manifest), DELETE /session/{id} and GET /shutdown (the process exits, as
# a driver does). At that webSocketUrl (ws://127.0.0.1:N/session/{id}, a WebSocket on the same port)
# it speaks WebDriver BiDi: webExtension.install copies the folder or zip at extensionData.path to
# <profile>/Extensions/<id> and answers that new id, session.unsubscribe is answered, any other
# command gets an "unknown command" error.
import base64, hashlib, io, json, os, re, shutil, subprocess, sys, tempfile, uuid, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

BROWSER = sys.argv[1]
PORT = next((int(a[7:]) for a in sys.argv[2:] if a.startswith("--port=")), 4444)
OPTIONS_KEY = "moz:firefoxOptions" if BROWSER == "firefox" else "ms:edgeOptions"
sessions = {}

def browser_version(binary):
	if not binary:
		return ""
	output = subprocess.run([binary, "-v" if BROWSER == "firefox" else "--version"], capture_output=True, text=True).stdout
	match = re.search(r"\d+(\.\d+)+", output)
	return match.group() if match else ""

def new_session(request):
	wanted = dict(request.get("capabilities", {}).get("alwaysMatch", {}))
	wanted.update((request.get("capabilities", {}).get("firstMatch") or [{}])[0])
	session_id = uuid.uuid4().hex
	caps = {"browserName": BROWSER, "platformName": "linux",
		"browserVersion": browser_version(wanted.get(OPTIONS_KEY, {}).get("binary"))}
	if BROWSER == "firefox":
		caps["moz:profile"] = tempfile.mkdtemp(prefix="rust_mozprofile")
	else:
		caps["msedge"] = {"msedgedriverVersion": caps["browserVersion"],
			"userDataDir": tempfile.mkdtemp(prefix=".com.microsoft.Edge.")}
	if wanted.get("webSocketUrl") is True:
		caps["webSocketUrl"] = "ws://127.0.0.1:%d/session/%s" % (PORT, session_id)
	sessions[session_id] = caps
	return {"sessionId": session_id, "capabilities": caps}

def install_addon(session, request):
	data = base64.b64decode(request["addon"])
	with zipfile.ZipFile(io.BytesIO(data)) as addon:
		addon_id = json.loads(addon.read("manifest.json"))["browser_specific_settings"]["gecko"]["id"]
	os.makedirs(os.path.join(session["moz:profile"], "extensions"), exist_ok=True)
	with open(os.path.join(session["moz:profile"], "extensions", addon_id + ".xpi"), "wb") as xpi:
		xpi.write(data)
	return addon_id

def install_extension(session, params):
	path = params["extensionData"]["path"]
	extension_id = uuid.uuid4().hex
	target = os.path.join(session.get("moz:profile") or session["msedge"]["userDataDir"], "Extensions", extension_id)
	if os.path.isdir(path):
		shutil.copytree(path, target)
	else:
		with zipfile.ZipFile(path) as archive:
			archive.extractall(target)
	return {"extension": extension_id}

class Handler(BaseHTTPRequestHandler):
	def answer(self, status, value):
		body = json.dumps({"value": value}).encode()
		self.send_response(status)
		self.send_header("Content-Type", "application/json; charset=utf-8")
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def unknown(self):
		self.answer(404, {"error": "unknown command", "message": self.command + " " + self.path, "stacktrace": ""})

	def do_GET(self):
		parts = self.path.strip("/").split("/")
		if self.path == "/status":
			self.answer(200, {"ready": True, "message": "stand-in ready"})
		elif self.path == "/shutdown":
			self.answer(200, None)
			self.server.shutdown()
		elif len(parts) == 2 and parts[0] == "session" and parts[1] in sessions and self.headers.get("Upgrade", "").lower() == "websocket":
			self.bidi(sessions[parts[1]])
		else:
			self.unknown()

	def bidi(self, session):
		# The WebSocket handshake (RFC 6455), then BiDi commands, each a text frame, until the client closes.
		key = self.headers["Sec-WebSocket-Key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
		self.protocol_version = "HTTP/1.1"
		self.send_response(101)
		self.send_header("Upgrade", "websocket")
		self.send_header("Connection", "Upgrade")
		self.send_header("Sec-WebSocket-Accept", base64.b64encode(hashlib.sha1(key.encode()).digest()).decode())
		self.end_headers()
		self.close_connection = True
		while True:
			head = self.rfile.read(2)
			if len(head) < 2:
				return
			length = head[1] & 0x7f
			if length >= 126:
				length = int.from_bytes(self.rfile.read(2 if length == 126 else 8), "big")
			mask = self.rfile.read(4) if head[1] & 0x80 else bytes(4)
			data = bytes(b ^ mask[i % 4] for i, b in enumerate(self.rfile.read(length)))
			if head[0] & 0x0f == 8:
				self.send_frame(8, data[:2])
				return
			if head[0] & 0x0f == 1:
				command = json.loads(data)
				self.log_message("BiDi %s", command.get("method"))
				if command.get("method") == "webExtension.install":
					reply = {"type": "success", "id": command["id"], "result": install_extension(session, command["params"])}
				elif command.get("method") == "session.unsubscribe":
					# Selenium sends it (with no events) as it closes the connection.
					reply = {"type": "success", "id": command["id"], "result": {}}
				else:
					reply = {"type": "error", "id": command.get("id"), "error": "unknown command",
						"message": "unknown command: %s" % command.get("method")}
				self.send_frame(1, json.dumps(reply).encode())

	def send_frame(self, opcode, data):
		length = bytes([len(data)]) if len(data) < 126 else bytes([126]) + len(data).to_bytes(2, "big")
		self.wfile.write(bytes([0x80 | opcode]) + length + data)

	def do_POST(self):
		request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
		parts = self.path.strip("/").split("/")
		if parts == ["session"]:
			self.answer(200, new_session(request))
		elif len(parts) == 5 and parts[0] == "session" and parts[1] in sessions and parts[2:] == ["moz", "addon", "install"]:
			self.answer(200, install_addon(sessions[parts[1]], request))
		else:
			self.unknown()

	def do_DELETE(self):
		parts = self.path.strip("/").split("/")
		if len(parts) == 2 and parts[0] == "session" and sessions.pop(parts[1], None) is not None:
			self.answer(200, None)
		else:
			self.unknown()

	def log_message(self, format, *args):
		sys.stderr.write("%s stand-in: %s\n" % (BROWSER, format % args))

# A thread per connection, so an open WebSocket does not hold up the HTTP requests.
server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
print("%s stand-in listening on %d" % (BROWSER, PORT), flush=True)
server.serve_forever()
