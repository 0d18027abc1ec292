#!/usr/bin/env python3
"""Stand-in for the COLOURlovers API (www.colourlovers.com/api), which cannot be reached here.

It serves palettes and patterns in the API's JSON form from a data file given to it:

    {"palettes": [{"title": "Dusk", "colors": ["FF0000", "0000FF"], "colorWidths": [0.4, 0.6],
                   "numVotes": 3, "dateCreated": "2020-01-02 10:00:00", ...}, ...],
     "patterns": [{"title": "Dots", "colors": ["FFFFFF"], "imageUrl": "http://.../images/dots.png",
                   ...}, ...]}

Routes (repeated slashes and an "/api" prefix are ignored):
    /palettes/new, /palettes/top, /palettes    and the same for /patterns
    /images/NAME                               a file from the --images folder
Query: keywords (words that must all occur in the title), numResults (20), resultOffset (0),
showPaletteWidths=1 (otherwise colorWidths is left out). "new" lists by dateCreated, newest
first; "top" by numVotes, most first. format=json is the only format.

Run:  python3 stubs/colourlovers_stub.py data.json [--port 8765] [--images DIR]
Point the app at it with the system property colourlovers.url=http://127.0.0.1:8765
(see ColourLovers.BASE_URL_PROPERTY).
"""
import json
import os
import re
from urllib.parse import urlsplit, parse_qs

from stub_server import StubHandler, serve


def make_handler(data, images):
    class Handler(StubHandler):
        def do_GET(self):
            url = urlsplit("http://stub" + "/" + self.path.lstrip("/"))
            path = re.sub("/+", "/", url.path).rstrip("/")
            if path.startswith("/api/") or path == "/api":
                path = path[4:]
            query = {k: v[-1] for k, v in parse_qs(url.query).items()}
            parts = path.strip("/").split("/")
            if parts[0] == "images" and len(parts) == 2 and images:
                return self.send_file(os.path.join(images, os.path.basename(parts[1])))
            if parts[0] not in ("palettes", "patterns") or len(parts) > 2 or \
                    (len(parts) == 2 and parts[1] not in ("new", "top")):
                return self.send(404, b"[]")
            items = list(data.get(parts[0], []))
            words = query.get("keywords", "").lower().split()
            items = [i for i in items if all(w in i.get("title", "").lower() for w in words)]
            if len(parts) == 2 and parts[1] == "new":
                items.sort(key=lambda i: i.get("dateCreated", ""), reverse=True)
            elif len(parts) == 2 and parts[1] == "top":
                items.sort(key=lambda i: i.get("numVotes", 0), reverse=True)
            try:
                offset = int(query.get("resultOffset", 0))
                count = int(query.get("numResults", 20))
            except ValueError:
                return self.send(400, b"[]")
            items = items[offset:offset + count]
            if parts[0] == "palettes" and query.get("showPaletteWidths") != "1":
                items = [{k: v for k, v in i.items() if k != "colorWidths"} for i in items]
            self.send(200, json.dumps(items).encode("utf-8"))

    return Handler


def main():
    serve("COLOURlovers API", "JSON file with 'palettes' and 'patterns' lists", 8765, "folder served under /images/", make_handler)


if __name__ == "__main__":
    main()
