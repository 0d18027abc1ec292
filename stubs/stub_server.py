"""What the stand-in servers beside this file share: sending answers and files, and the command line
(a data file, --port, --host, --images) that starts one on this machine."""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class StubHandler(BaseHTTPRequestHandler):
    def send_file(self, name):
        if not os.path.isfile(name):
            return self.send(404, b"")
        with open(name, "rb") as f:
            self.send(200, f.read(), "application/octet-stream")

    def send(self, code, body, kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def serve(name, data_help, port, images_help, make_handler):
    """Reads the data file named on the command line and serves it with make_handler(data, images)."""
    parser = argparse.ArgumentParser(description=name + " stand-in")
    parser.add_argument("data", help=data_help)
    parser.add_argument("--port", type=int, default=port)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--images", help=images_help)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        data = json.load(f)
    server = ThreadingHTTPServer((args.host, args.port), make_handler(data, args.images))
    print("%s stand-in on http://%s:%d" % (name, args.host, server.server_port), flush=True)
    server.serve_forever()
