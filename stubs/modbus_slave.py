#!/usr/bin/env python3
"""Stand-in for Modbus TCP slave devices: real MBAP framing, any number of unit ids, function codes
1, 2, 3, 4 (read) and 5, 6, 16 (write), answered from its own coil and register tables.
The tables come from a JSON file (default stubs/modbus_slave.json):
  {"units": {"1": {"coils": {"0": 1}, "discrete": {"0": 1}, "holding": {"0": 2205}, "input": {"0": 7}}}}
addresses and values are decimal; registers are 16-bit words. The file is read again whenever it
changes (its values replace the table entries it names); writes from clients change the tables and
are printed. An unknown unit id gets no answer (like a missing device on a gateway); an unknown
function code gets exception 01.
Usage: python3 stubs/modbus_slave.py [port] [tables file]   (default 5020)"""
import json, os, socketserver, struct, sys, threading

FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "modbus_slave.json")
TABLES = ("coils", "discrete", "holding", "input")
units, lock, loaded = {}, threading.Lock(), [None]


def load():
    mtime = os.path.getmtime(FILE)
    if loaded[0] == mtime:
        return
    with open(FILE, encoding="utf-8") as f:
        data = json.load(f)
    for uid, tables in data["units"].items():
        unit = units.setdefault(int(uid), {t: {} for t in TABLES})
        for t in TABLES:
            unit[t].update({int(a): int(v) for a, v in tables.get(t, {}).items()})
    loaded[0] = mtime
    print("tables loaded from", FILE, flush=True)


def read_bits(table, addr, count):
    out = bytearray((count + 7) // 8)
    for i in range(count):
        if table.get(addr + i, 0):
            out[i // 8] |= 1 << (i % 8)
    return bytes([len(out)]) + bytes(out)


def read_words(table, addr, count):
    return bytes([count * 2]) + b"".join(struct.pack(">H", table.get(addr + i, 0) & 0xFFFF) for i in range(count))


def answer(uid, pdu):
    fc = pdu[0]
    unit = units.get(uid)
    if unit is None:
        return None
    if fc in (1, 2, 3, 4):
        addr, count = struct.unpack(">HH", pdu[1:5])
        table = unit[TABLES[fc - 1]]
        body = read_bits(table, addr, count) if fc <= 2 else read_words(table, addr, count)
        return bytes([fc]) + body
    if fc == 5:
        addr, value = struct.unpack(">HH", pdu[1:5])
        unit["coils"][addr] = 1 if value == 0xFF00 else 0
        print("unit %d write coil %d = %d" % (uid, addr, unit["coils"][addr]), flush=True)
        return pdu[:5]
    if fc == 6:
        addr, value = struct.unpack(">HH", pdu[1:5])
        unit["holding"][addr] = value
        print("unit %d write register %d = %d (0x%04X)" % (uid, addr, value, value), flush=True)
        return pdu[:5]
    if fc == 16:
        addr, count, n = struct.unpack(">HHB", pdu[1:6])
        values = struct.unpack(">%dH" % count, pdu[6:6 + n])
        for i, value in enumerate(values):
            unit["holding"][addr + i] = value
        print("unit %d write registers %d.. = %s" % (uid, addr, " ".join("%04X" % v for v in values)), flush=True)
        return pdu[:5]
    return bytes([fc | 0x80, 1])


class Handler(socketserver.BaseRequestHandler):
    def handle(self):
        sock = self.request
        buf = b""
        while True:
            data = sock.recv(4096)
            if not data:
                return
            buf += data
            while len(buf) >= 7:
                tid, proto, length, uid = struct.unpack(">HHHB", buf[:7])
                if len(buf) < 6 + length:
                    break
                pdu, buf = buf[7:6 + length], buf[6 + length:]
                with lock:
                    load()
                    reply = answer(uid, pdu)
                if reply is not None:
                    sock.sendall(struct.pack(">HHHB", tid, proto, len(reply) + 1, uid) + reply)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 5020
    load()
    print("modbus slave stand-in listening on", port, "units", sorted(units), flush=True)
    Server(("127.0.0.1", port), Handler).serve_forever()
