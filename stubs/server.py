#!/usr/bin/env python3
"""Stand-in for the podcast's host: serves stubs/www on http://localhost:18931/.

The app's resource arrays name http://localhost:18931/... for the podcast feed, its audio files
and the live stream's playlist and SHOUTcast status page (7.html). This plain static server,
bound to 127.0.0.1 only, answers for that host on this machine. Run: python3 stubs/server.py
"""
import functools
import http.server
import os

PORT = 18931
ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")


class Handler(http.server.SimpleHTTPRequestHandler):
    extensions_map = dict(http.server.SimpleHTTPRequestHandler.extensions_map,
                          **{".mp3": "audio/mpeg", ".pls": "audio/x-scpls",
                             ".xml": "application/rss+xml"})


if __name__ == "__main__":
    handler = functools.partial(Handler, directory=ROOT)
    with http.server.ThreadingHTTPServer(("127.0.0.1", PORT), handler) as server:
        print("Serving %s on http://localhost:%d/" % (ROOT, PORT), flush=True)
        server.serve_forever()
