#!/usr/bin/env python3
"""Stand-in for the control and alarm platform (HTTP): answers the gateway's calls from its data
file (default stubs/platform.json, re-read on every request, so edits take effect at once).
  GET /v3/base/project/projectId?dbName=  -> {"code": 200, "data": <projects[dbName]>}
  GET /ch/ctrl/group/list?projectId=      -> {"code": 200, "data": <groups[projectId]>}
  GET /alarm/template/all                 -> {"code": 200, "data": <alarm_templates>}
  POST /alarm/template/loop/batch         -> {"code": 200}; prints the posted list
Usage: python3 stubs/platform.py [port] [data file]   (default 8766)"""
import json, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = sys.argv[2] if len(sys.argv) > 2 else __file__.rsplit("/", 1)[0] + "/platform.json"


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        raw = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json;charset=UTF-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        with open(DATA, encoding="utf-8") as f:
            data = json.load(f)
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path == "/v3/base/project/projectId":
            project = data["projects"].get(query.get("dbName", ""))
            if project is None:
                return self.answer(200, {"code": 404, "msg": "unknown project"})
            return self.answer(200, {"code": 200, "data": project})
        if url.path == "/ch/ctrl/group/list":
            return self.answer(200, {"code": 200, "data": data["groups"].get(query.get("projectId", ""), [])})
        if url.path == "/alarm/template/all":
            return self.answer(200, {"code": 200, "data": data.get("alarm_templates", [])})
        self.answer(404, {"code": 404, "msg": "not found"})

    def do_POST(self):
        url = urlparse(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path == "/alarm/template/loop/batch":
            print("loop/batch:", json.dumps(json.loads(raw or b"null"), ensure_ascii=False), flush=True)
            return self.answer(200, {"code": 200})
        self.answer(404, {"code": 404, "msg": "not found"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8766
    print("platform stand-in listening on", port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
