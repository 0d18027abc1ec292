#!/usr/bin/env python3
"""Stand-in for the community server (www.gallery-host.example, www.showcase.example,
www.patterns.example), which cannot be reached here. It serves the lists that
ui.SlideshowView (showcase), activities.ActivityOnlineGallery (gallery) and
activities.ActivityPatterns (patterns) read, and the image files, from a data file given to it:

    {"artworks": [{"id": "1", "artist": "ann", "file": "sun.png", "loves": ["bob"],
                   "showcase": true, "design": true}, ...],
     "patterns": [{"id": "p1", "name": "Dots", "artist": "ann", "file": "dots.png"}, ...]}

Routes (all answer {"responseData": {"results": [...]}}, each result with "id", "tbUrl", "url",
"source" (the artist) and "loves": [{"user": name}]; patterns also carry "name", "" if not given):
    /users/getgallery.php            every artwork
    /users/getshowcase.php           artworks with "showcase": true
    /users/getshowcase_design.php    artworks with "showcase": true and "design": true
    /users/listPatterns.php          every pattern
    /files/NAME                      a file from the --images folder (thumbnails are the images)

Run:  python3 stubs/community_stub.py data.json --images DIR [--port 8767]
Point the app at it with the system properties
    gallery.url=http://127.0.0.1:8767/users/getgallery.php
    showcase.url=http://127.0.0.1:8767/users/getshowcase_design.php
    patterns.url=http://127.0.0.1:8767/users/listPatterns.php
"""
import json
import os
from urllib.parse import urlsplit, quote

from stub_server import StubHandler, serve


def make_handler(data, images):
    class Handler(StubHandler):
        def do_GET(self):
            path = urlsplit(self.path).path
            parts = path.strip("/").split("/")
            if parts[0] == "files" and len(parts) == 2 and images:
                return self.send_file(os.path.join(images, os.path.basename(parts[1])))
            artworks = data.get("artworks", [])
            if path == "/users/getgallery.php":
                items = artworks
            elif path == "/users/getshowcase.php":
                items = [a for a in artworks if a.get("showcase")]
            elif path == "/users/getshowcase_design.php":
                items = [a for a in artworks if a.get("showcase") and a.get("design")]
            elif path == "/users/listPatterns.php":
                items = data.get("patterns", [])
            else:
                return self.send(404, b"{}")
            base = "http://%s/files/" % self.headers.get("Host", "127.0.0.1")
            results = []
            for item in items:
                link = base + quote(item["file"])
                result = {"id": str(item.get("id", "")), "tbUrl": link, "url": link,
                          "source": item.get("artist", ""),
                          "loves": [{"user": u} for u in item.get("loves", [])]}
                if path == "/users/listPatterns.php":
                    result["name"] = item.get("name", "")
                results.append(result)
            body = {"responseData": {"results": results}}
            self.send(200, json.dumps(body).encode("utf-8"))

    return Handler


def main():
    serve("community server", "JSON file with 'artworks' and 'patterns' lists", 8767, "folder of the image files", make_handler)


if __name__ == "__main__":
    main()
