# A chat server for the example's LlmStream calls: every POST is answered with three server-sent
# event lines; one to /slow waits first, so that the example's cancel reaches it mid-request.
import http.server
import time

class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path == "/slow":
            time.sleep(3)
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()
        self.wfile.write(b'data: {"delta":"Hel"}\n\ndata: {"delta":"lo"}\n\ndata: [DONE]\n\n')

http.server.ThreadingHTTPServer(("127.0.0.1", 8765), Handler).serve_forever()
