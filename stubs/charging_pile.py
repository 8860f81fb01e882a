#!/usr/bin/env python3
"""Stand-in for a charging pile: connects to the gateway's pile server (config.netty.port, Netty
TcpServerHandler), logs in (0x01), sends heartbeats (0x02), real-time uploads (0x13) and a history
record (0x0E) built from its own values, answers the gateway's 0x03 reads with 0x83, answers a
start/stop command (0x0A, from POST /charging/control?control=) with a confirmation (0x8A) and an
execution notice (0x0B), and prints every frame it receives, decoded (0x81 0x82 0x93 0x8E 0x8B 0x0A 0x03).
Frame, pile -> gateway (the layout TcpServerHandler.channelRead reads):
  "KH"(2) length(2, whole frame) version 01 97(2) message serial(2) terminal type(1)
  terminal serial(20, ASCII) encryption(1) function code(1) device number(2) time mark(1)
  information(n) CRC16(2, Modbus, over everything before it, low byte first) 0x68(1)
Information: 0x01 login: 21 bytes (gun count, firmware ASCII(20)); 0x02 heartbeat: 3 bytes;
0x13 and 0x83: 0x01, unit count, then units of id(2) length(1) data; 0x0E: the fields of the node
table charging_history_charging in start_hex order; 0x8A: account(20) type(1) charging serial(4)
confirm(1); 0x0B: type(1, ASCII digit) account(20) charging serial(4) confirm(1).
Values come from a JSON file (default stubs/charging_pile.json), read again when it changes; a unit
or field is [id or name, kind, length, value] with kind int (big-endian), hex, ascii or bcd (digits).
The terminal serial must be 20 characters: the gateway keys its piles by it, and
ChargingController sends to 561510014250N8G00308.
Usage: python3 stubs/charging_pile.py [port] [host] [values file]   (default 9090 127.0.0.1)"""
import datetime, json, os, socket, struct, sys, threading, time

ARGS = [a for a in sys.argv[1:] if not a.endswith(".json")]
FILES = [a for a in sys.argv[1:] if a.endswith(".json")]
FILE = FILES[0] if FILES else os.path.join(os.path.dirname(os.path.abspath(__file__)), "charging_pile.json")
PORT = int(ARGS[0]) if ARGS else 9090
HOST = ARGS[1] if len(ARGS) > 1 else "127.0.0.1"
cfg, loaded, lock, serial_no = {}, [None], threading.Lock(), [0]


def load():
    mtime = os.path.getmtime(FILE)
    if loaded[0] != mtime:
        with open(FILE, encoding="utf-8") as f:
            cfg.clear()
            cfg.update(json.load(f))
        loaded[0] = mtime
        print("values loaded from", FILE, flush=True)
    return cfg


def crc16(data):
    crc = 0xFFFF
    for b in data:
        crc ^= b
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return bytes([crc & 0xFF, crc >> 8])


def encode(kind, length, value):
    if kind == "int":
        return int(value).to_bytes(length, "big")
    if kind == "hex":
        return bytes.fromhex(value).rjust(length, b"\0")[:length]
    if kind == "ascii":
        return value.encode("ascii").ljust(length, b"\0")[:length]
    if kind == "bcd":
        return bytes.fromhex(value.rjust(2 * length, "0"))
    raise ValueError(kind)


def units(entries):
    body = b"".join(bytes.fromhex(uid) + bytes([length]) + encode(kind, length, value) for uid, kind, length, value in entries)
    return bytes([0x01, len(entries)]) + body


def frame(func, info):
    c = load()
    serial = c["serial"].encode("ascii").ljust(20, b"\0")[:20]
    serial_no[0] = (serial_no[0] + 1) & 0xFFFF
    head = (b"KH" + b"\0\0" + b"\x01\x97" + struct.pack(">H", serial_no[0]) + bytes([c["terminal_type"]]) + serial
            + b"\x00" + bytes([func]) + struct.pack(">H", c["device_no"]) + b"\x00")
    body = bytearray(head + info)
    body[2:4] = struct.pack(">H", len(body) + 3)
    return bytes(body) + crc16(body) + b"\x68"


def ascii_(b):
    return b.rstrip(b"\0").decode("ascii", "replace")


def decode(f):
    """One received frame, decoded, as text."""
    func = f[30]
    crc_ok = crc16(f[:-3]) == f[-3:-1]
    head = "func 0x%02X len %d serial %s pile %s crc %s" % (func, struct.unpack(">H", f[2:4])[0], struct.unpack(">H", f[6:8])[0],
                                                         ascii_(f[9:29]), "ok" if crc_ok else "BAD")
    info = f[34:-3]
    if func == 0x81:
        return "login reply: %s, byte %02X, time %s" % (head, info[0], info[1:8].hex())
    if func in (0x82, 0x93):
        return "%s reply: %s, result %s" % ("heartbeat" if func == 0x82 else "upload", head, info.hex(" "))
    if func == 0x8E:
        return "history reply: %s, result %02X, card %s, order %d, charging type %d" % (
            head, info[0], ascii_(info[1:21]), int.from_bytes(info[21:25], "big"), info[25])
    if func == 0x8B:  # no time mark: information starts at 33
        i = f[33:-3]
        return "start/stop notice reply: %s, type %r, account %s, charging serial %d" % (
            head, i[0:1].decode("ascii", "replace"), ascii_(i[1:21]), int.from_bytes(i[21:25], "big"))
    if func == 0x0A:  # no time mark: information starts at 33
        i = f[33:-3]
        return ("COMMAND 0x0A %s: gun %d, control %d (%s), aux power %d, strategy %d, strategy param %d, account %s, "
                "charging serial %d, balance %.2f, end mark %s") % (
            head, i[0], i[1], {1: "start", 2: "stop"}.get(i[1], "?"), i[2], i[3], int.from_bytes(i[4:8], "big"),
            ascii_(i[8:28]), int.from_bytes(i[28:32], "big"), int.from_bytes(i[32:36], "big") / 100, i[36:38].hex())
    if func == 0x03:
        ids = [info[1 + 2 * k:3 + 2 * k].hex().upper() for k in range(info[0])]
        return "read 0x03: %s, %d ids %s" % (head, info[0], " ".join(ids))
    return "frame: %s, information %s" % (head, info.hex(" "))


def split(buf):
    """Cuts whole frames off buf by the length field; a frame whose length field does not meet its
    end byte and CRC is cut where they do meet, and the mismatch is printed."""
    frames = []
    while True:
        k = buf.find(b"KH")
        if k < 0:
            return frames, buf[-1:]
        buf = buf[k:]
        if len(buf) < 4:
            return frames, buf
        declared = struct.unpack(">H", buf[2:4])[0]
        good = lambda n: n <= len(buf) and buf[n - 1] == 0x68 and crc16(buf[:n - 3]) == buf[n - 3:n - 1]
        if 34 <= declared and good(declared):
            n = declared
        else:
            n = next((m for m in range(36, len(buf) + 1) if good(m)), None)
            if n is None:
                if len(buf) > 4096:  # no frame ends in it: drop the start and look again
                    buf = buf[2:]
                    continue
                return frames, buf
            print("!! length field says %d, frame is %d bytes" % (declared, n), flush=True)
        frames.append(buf[:n])
        buf = buf[n:]


class Pile:
    def __init__(self, sock):
        self.sock, self.send_lock = sock, threading.Lock()

    def send(self, func, info, what):
        data = frame(func, info)
        with self.send_lock:
            self.sock.sendall(data)
        print(">> %s (0x%02X, %d bytes): %s" % (what, func, len(data), data.hex(" ").upper()), flush=True)

    def login(self):
        c = load()
        self.send(0x01, bytes([c["gun_count"]]) + encode("ascii", 20, c["firmware"]), "login")

    def heartbeat(self):
        self.send(0x02, bytes([load()["gun_count"], 0x00, 0x00]), "heartbeat")

    def upload(self):
        self.send(0x13, units(load()["realtime"]), "real-time upload")

    def history(self):
        self.send(0x0E, b"".join(encode(k, n, v) for _, k, n, v in load()["history"]), "history record")

    def answer_read(self, f):
        table = {u[0].upper(): u for u in load()["read"]}
        info = f[34:-3]
        ids = [info[1 + 2 * k:3 + 2 * k].hex().upper() for k in range(info[0])]
        self.send(0x83, units([table.get(i, [i, "int", 2, 0]) for i in ids]), "read answer")

    def answer_command(self, f):
        i = f[33:-3]
        control, account, order = i[1], i[8:28], i[28:32]
        self.send(0x8A, account + bytes([control]) + order + b"\x01", "command confirmation")
        time.sleep(0.5)
        self.send(0x0B, str(control).encode("ascii")[:1] + account + order + b"\x01", "start/stop notice")

    def timers(self):
        last = {"heartbeat": time.time(), "upload": time.time(), "history": time.time()}
        try:
            self.upload()
            time.sleep(0.5)
            self.history()
            while True:
                time.sleep(1)
                c = load()
                for what in ("heartbeat", "upload", "history"):
                    if c.get(what + "_interval", 0) > 0 and time.time() - last[what] >= c[what + "_interval"]:
                        last[what] = time.time()
                        getattr(self, what)()
        except OSError:
            return  # connection gone; run() reconnects

    def run(self):
        self.login()
        started = False
        buf = b""
        while True:
            data = self.sock.recv(4096)
            if not data:
                print("gateway closed the connection", flush=True)
                return
            frames, buf = split(buf + data)
            for f in frames:
                print("<< " + decode(f), flush=True)
                print("   " + f.hex(" ").upper(), flush=True)
                if f[30] == 0x81 and not started:
                    started = True
                    threading.Thread(target=self.timers, daemon=True).start()
                elif f[30] == 0x03:
                    self.answer_read(f)
                elif f[30] == 0x0A:
                    threading.Thread(target=self.answer_command, args=(f,), daemon=True).start()


if __name__ == "__main__":
    load()
    if len(cfg["serial"]) != 20:
        print("warning: serial %r is not 20 characters" % cfg["serial"], flush=True)
    while True:
        try:
            sock = socket.create_connection((HOST, PORT))
        except OSError as e:
            print("cannot connect to %s:%d (%s), again in 5 s" % (HOST, PORT, e), flush=True)
            time.sleep(5)
            continue
        print("connected to %s:%d as %s" % (HOST, PORT, cfg["serial"]), flush=True)
        try:
            Pile(sock).run()
        except OSError as e:
            print("connection lost:", e, flush=True)
        sock.close()
        time.sleep(5)
