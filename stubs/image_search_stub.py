#!/usr/bin/env python3
"""Stand-in for the web image search that ActivityImageSearch reads (the JSON image search API),
which cannot be reached here.

It searches the images listed in a data file given to it and serves their files:

    {"images": [{"title": "Red cat", "file": "cat.png"},
                {"title": "Cat outline", "file": "cat.svg"}, ...]}

Routes:
    /ajax/services/search/images?v=1.0&q=WORDS&rsz=8&start=0   (any path ending in /images)
        -> {"responseData": {"results": [{"tbUrl", "url", "unescapedUrl", "title"}, ...]},
            "responseStatus": 200}
        An image matches when every word of q occurs in its title (case does not matter);
        rsz results are returned from offset start, in the data file's order.
    /files/NAME    a file from the --images folder (thumbnails are the images themselves)

Run:  python3 stubs/image_search_stub.py data.json --images DIR [--port 8766]
Point the app at it with the system property
    imagesearch.url=http://127.0.0.1:8766/ajax/services/search/images
(see ActivityImageSearch.SEARCH_URL_PROPERTY).
"""
import json
import os
from urllib.parse import urlsplit, parse_qs, quote

from stub_server import StubHandler, serve


def make_handler(data, images):
    class Handler(StubHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            query = {k: v[-1] for k, v in parse_qs(url.query).items()}
            parts = url.path.strip("/").split("/")
            if parts[0] == "files" and len(parts) == 2 and images:
                return self.send_file(os.path.join(images, os.path.basename(parts[1])))
            if parts[-1] != "images":
                return self.send(404, b"{}")
            try:
                count = int(query.get("rsz", 8))
                start = int(query.get("start", 0))
            except ValueError:
                return self.send(400, b"{}")
            words = query.get("q", "").lower().split()
            found = [i for i in data.get("images", [])
                     if all(w in i.get("title", "").lower() for w in words)]
            base = "http://%s/files/" % self.headers.get("Host", "127.0.0.1")
            results = []
            for item in found[start:start + count]:
                link = base + quote(item["file"])
                results.append({"tbUrl": link, "url": link, "unescapedUrl": link,
                                "title": item.get("title", "")})
            body = {"responseData": {"results": results}, "responseStatus": 200}
            self.send(200, json.dumps(body).encode("utf-8"))

    return Handler


def main():
    serve("image search", "JSON file with an 'images' list", 8766, "folder of the image files", make_handler)


if __name__ == "__main__":
    main()
