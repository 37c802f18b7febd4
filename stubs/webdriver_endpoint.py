#!/usr/bin/env python3
# Stand-in for a WebDriver endpoint that no registry serves (geckodriver, msedgedriver); started by
# the wrappers stubs/geckodriver and stubs/msedgedriver as: webdriver_endpoint.py firefox|msedge
# --port=N [other driver arguments, ignored]. It starts no browser. It answers GET /status,
# POST /session (a fresh temp profile dir: moz:profile for firefox, msedge.userDataDir for msedge;
# the version printed by the browser binary named in the options), the add-on install
# (POST /session/{id}/moz/addon/install: kept as <profile>/extensions/<id>.xpi, answering the id
# from its manifest), DELETE /session/{id} and GET /shutdown (the process exits, as a driver does).
import base64, io, json, os, re, subprocess, sys, tempfile, uuid, zipfile
from http.server import BaseHTTPRequestHandler, HTTPServer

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
		if self.path == "/status":
			self.answer(200, {"ready": True, "message": "stand-in ready"})
		elif self.path == "/shutdown":
			self.answer(200, None)
			self.server.shutdown_requested = True
		else:
			self.unknown()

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

server = HTTPServer(("127.0.0.1", PORT), Handler)
server.shutdown_requested = False
print("%s stand-in listening on %d" % (BROWSER, PORT), flush=True)
while not server.shutdown_requested:
	server.handle_request()
