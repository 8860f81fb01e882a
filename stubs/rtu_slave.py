#!/usr/bin/env python3
# Stand-in for Modbus RTU slave devices behind a serial device server (RTU frames over a TCP socket).
"""Stand-in for Modbus RTU slaves reached through a serial device server: the gateway connects as a
TCP client and writes plain RTU frames (unit, fc, addr(2), count(2), CRC(2)); no MBAP header.
Answers function codes 3 (holding) and 4 (input registers) from the register tables of a JSON file
(default stubs/rtu_slave.json):
  {"units": {"1": {"holding": {"0": 2205}, "input": {"0": 7}}}}
addresses and values are decimal 16-bit registers. The CRC is CRC-16/Modbus, low byte first.
The file is read again whenever it changes. A frame with a bad CRC or for an unknown unit gets no
answer (printed); another function code gets exception 01. Each request and reply is printed.
Usage: python3 stubs/rtu_slave.py [port] [tables file]   (default 5021)"""
import json, os, socketserver, struct, sys, threading

FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "rtu_slave.json")
units, lock, loaded = {}, threading.Lock(), [None]


def load():
    mtime = os.path.getmtime(FILE)
    if loaded[0] == mtime:
        return
    with open(FILE, encoding="utf-8") as f:
        data = json.load(f)
    for uid, tables in data["units"].items():
        unit = units.setdefault(int(uid), {"holding": {}, "input": {}})
        for t in ("holding", "input"):
            unit[t].update({int(a): int(v) for a, v in tables.get(t, {}).items()})
    loaded[0] = mtime
    print("tables loaded from", FILE, flush=True)


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def with_crc(body):
    return body + struct.pack("<H", crc16(body))


def frame_length(buf):
    """Length of the request frame at the start of buf, None if not known yet, 0 if unframeable."""
    if len(buf) < 2:
        return None
    fc = buf[1]
    if 1 <= fc <= 6:
        return 8
    if fc in (15, 16):
        return 9 + buf[6] if len(buf) >= 7 else None
    return 0


def answer(frame):
    uid, fc = frame[0], frame[1]
    unit = units.get(uid)
    if unit is None:
        print("unit %d unknown: no answer" % uid, flush=True)
        return None
    if frame[-2:] != with_crc(frame[:-2])[-2:]:
        print("bad CRC %s (expected %s, low byte first): no answer"
              % (frame[-2:].hex(" "), with_crc(frame[:-2])[-2:].hex(" ")), flush=True)
        return None
    if fc in (3, 4):
        addr, count = struct.unpack(">HH", frame[2:6])
        table = unit["holding" if fc == 3 else "input"]
        data = b"".join(struct.pack(">H", table.get(addr + i, 0) & 0xFFFF) for i in range(count))
        return with_crc(bytes([uid, fc, len(data)]) + data)
    return with_crc(bytes([uid, fc | 0x80, 1]))


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        sock = self.request
        print("client", self.client_address, "connected", flush=True)
        buf = b""
        while True:
            data = sock.recv(4096)
            if not data:
                print("client", self.client_address, "closed", flush=True)
                return
            buf += data
            while True:
                n = frame_length(buf)
                if n is None or len(buf) < n:
                    break
                if n == 0:
                    print("unframeable bytes dropped:", buf.hex(" "), flush=True)
                    buf = b""
                    break
                frame, buf = buf[:n], buf[n:]
                print("<-", frame.hex(" "), flush=True)
                with lock:
                    load()
                    reply = answer(frame)
                if reply is None:
                    buf = b""  # like a serial slave after a broken frame: start afresh
                    break
                print("->", reply.hex(" "), flush=True)
                sock.sendall(reply)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 5021
    load()
    print("rtu slave stand-in listening on", port, "units", sorted(units), flush=True)
    Server(("127.0.0.1", port), Handler).serve_forever()
