# Stand-in for Sentry's ingest server: prints each envelope the SDK posts and answers 200.
import gzip, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

class Ingest(BaseHTTPRequestHandler):
  def do_POST(self):
    body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
    if self.headers.get("Content-Encoding") == "gzip":
      body = gzip.decompress(body)
    print(self.path, body.decode("utf-8", "replace"), sep="\n", flush=True)
    self.send_response(200)
    self.end_headers()

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
HTTPServer(("127.0.0.1", port), Ingest).serve_forever()
