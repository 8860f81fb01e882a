#!/usr/bin/env python3
"""Stand-in for passive TCP devices (servers PASSIVETCP and PASSIVETCPSR): it listens, accepts the
gateway's connection (proto.Socket connects to server_config ip:server_port) and pushes a frame every
few seconds without being asked; the gateway only reads (passivetcp/listener/TcpListener matches a
frame to the station whose station_id and func_code equal the frame's unit id and function code,
TcpSingleRequestListener hands every frame to the server's first request). Each push is one frame
in one write; the listeners cut frames by their byte count.
Frame (as rtu/response/RtuResponse reads it): unit id(1) function code(1) byte count(1)
registers(2 bytes each, big-endian) CRC16(2, Modbus, low byte first).
The frames come from a JSON file (default stubs/passive_device.json), one section per port:
  {"5023": {"interval": 3, "frames": [{"unit": 5, "fc": 3, "start": 0, "registers": [2304, 1234]}]}}
"registers" are the 16-bit words from register "start" on; the file is read again when it changes.
Bytes the gateway writes are printed.
Usage: python3 stubs/passive_device.py [port ...] [tables file]   (default 5023 5024)"""
import json, os, socketserver, struct, sys, threading, time

ARGS = [a for a in sys.argv[1:] if not a.endswith(".json")]
FILES = [a for a in sys.argv[1:] if a.endswith(".json")]
FILE = FILES[0] if FILES else os.path.join(os.path.dirname(os.path.abspath(__file__)), "passive_device.json")
PORTS = [int(a) for a in ARGS] or [5023, 5024]
config, lock, loaded = {}, threading.Lock(), [None]


def load():
    mtime = os.path.getmtime(FILE)
    if loaded[0] == mtime:
        return
    with open(FILE, encoding="utf-8") as f:
        config.clear()
        config.update({int(k): v for k, v in json.load(f).items()})
    loaded[0] = mtime
    print("tables loaded from", FILE, flush=True)


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return bytes([crc & 0xFF, crc >> 8])


def frame(unit, fc, words):
    body = bytes([unit, fc, 2 * len(words)]) + b"".join(struct.pack(">H", w & 0xFFFF) for w in words)
    return body + crc16(body)


def section(port):
    with lock:
        load()
        return config.get(port, {"interval": 3, "frames": []})


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        sock, port = self.request, self.server.server_address[1]
        print("port %d: gateway connected from %s:%d" % ((port,) + self.client_address), flush=True)
        threading.Thread(target=self.listen, args=(sock, port), daemon=True).start()
        try:
            while True:
                sec = section(port)
                for f in sec.get("frames", []):
                    data = frame(f["unit"], f["fc"], f["registers"])
                    sock.sendall(data)
                    print("port %d push unit %d fc %d regs %d.. = %s  [%s]" % (
                        port, f["unit"], f["fc"], f.get("start", 0), f["registers"], data.hex(" ").upper()), flush=True)
                    time.sleep(0.3)
                time.sleep(sec.get("interval", 3))
        except OSError as e:
            print("port %d: gateway gone (%s)" % (port, e), flush=True)

    def listen(self, sock, port):
        try:
            while True:
                data = sock.recv(1024)
                if not data:
                    return
                print("port %d got %s" % (port, data.hex(" ").upper()), flush=True)
        except OSError:
            return


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    load()
    for p in PORTS:
        srv = Server(("127.0.0.1", p), Handler)
        threading.Thread(target=srv.serve_forever, daemon=True).start()
        print("passive device stand-in listening on", p, "frames", [(f["unit"], f["fc"]) for f in section(p)["frames"]], flush=True)
    while True:
        time.sleep(3600)
