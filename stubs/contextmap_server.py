#!/usr/bin/env python3
"""Stand-in for the context map server, for trying the plugin on this machine.

It is not the real server: it keeps what it is sent in memory and in a data folder, and answers
a scan with the decision records, diagrams, feature files and releases that it holds no detail
for yet. Python 3 standard library only.

    python3 stubs/contextmap_server.py --port 8089 --key <base64 of user:password> --data <folder>

Every request must carry the key as Basic auth, else it is refused with 401. Each component
(scannedComponent.name, and moduleName in a multi-module build) gets a stable id; a module's
parentComponentId is the id of its multi-module component. Each body received is written as a
JSON file under the data folder, and each request is logged on one line.
"""
import argparse
import json
import os
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock

DETAIL_PATHS = {
    "/api/decision-records": "decisionRecords",
    "/api/diagrams": "diagrams",
    "/api/feature-files": "featureFiles",
}


class Store:
    def __init__(self, data_folder):
        self.data_folder = data_folder
        self.held = {}  # componentId -> {kind: set of content hashes or release names}
        self.count = 0
        self.lock = Lock()

    def held_for(self, component_id, kind):
        return self.held.setdefault(component_id, {}).setdefault(kind, set())

    def write(self, path, body):
        self.count += 1
        name = "%04d%s.json" % (self.count, path.replace("/api", "").replace("/", "-"))
        with open(os.path.join(self.data_folder, name), "w", encoding="utf-8") as file:
            json.dump(body, file, indent=2)


def component_id(*names):
    return str(uuid.uuid5(uuid.NAMESPACE_URL, "contextmap:" + "/".join(names)))


def answer_scan(store, scan):
    component = scan.get("scannedComponent") or {}
    name, module = component.get("name"), component.get("moduleName")
    if module:
        cid, parent = component_id(name, module), component_id(name)
    else:
        cid, parent = component_id(name), None

    def missing(key, kind, field):
        held = store.held_for(cid, kind)
        return [item for item in scan.get(key) or [] if item.get(field) not in held]

    return {
        "componentId": cid,
        "parentComponentId": parent,
        "decisionRecordsToSend": missing("decisionRecordOverviews", "decisionRecords", "contentHash"),
        "diagramsToSend": missing("diagramOverviews", "diagrams", "contentHash"),
        "featureFilesToSend": missing("featureFileOverviews", "featureFiles", "contentHash"),
        "releasesToSend": missing("releaseOverviews", "releases", "name"),
    }


class Handler(BaseHTTPRequestHandler):
    store = None
    expected_auth = None

    def do_POST(self):
        self.handle_body()

    def do_PUT(self):
        self.handle_body()

    def handle_body(self):
        if self.headers.get("Authorization") != self.expected_auth:
            return self.reply(401, {"error": "unauthorized"})
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"null")
        except ValueError:
            return self.reply(400, {"error": "invalid json"})
        store = self.store
        with store.lock:
            if self.command == "POST" and self.path == "/api/scans":
                store.write(self.path, body)
                return self.reply(200, answer_scan(store, body))
            if self.command == "POST" and self.path in DETAIL_PATHS:
                store.write(self.path, body)
                store.held_for(body.get("componentId"), DETAIL_PATHS[self.path]).add(body.get("contentHash"))
                return self.reply(200, {})
            if self.command == "POST" and self.path == "/api/releases":
                store.write(self.path, body)
                store.held_for(body.get("componentId"), "releases").add(body.get("name"))
                return self.reply(200, {})
            if self.command == "PUT" and self.path == "/api/decision-records/overview":
                store.write(self.path, body)
                return self.reply(200, {})
        return self.reply(404, {"error": "not found"})

    def reply(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        print("%s %s" % (self.address_string(), format % args), flush=True)


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the context map server")
    parser.add_argument("--port", type=int, default=8089)
    parser.add_argument("--key", required=True, help="base64 of user:password, as given to the plugin")
    parser.add_argument("--data", required=True, help="folder where each received body is written")
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    Handler.store = Store(args.data)
    Handler.expected_auth = "Basic " + args.key
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Context map stub listening on port %d, writing to %s" % (args.port, args.data), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
