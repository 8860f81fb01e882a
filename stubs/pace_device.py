#!/usr/bin/env python3
# Stand-in for PACE field devices (ASCII-hex frames 0x7E ... 0x0D over TCP) answering from their own values.
"""Stand-in for PACE devices: a TCP server the gateway connects to (pace.PACEServer / NettyClient).
Request and reply frames: 0x7E, then ASCII hex (upper case) VER(2) ADR(2) CID1(2) CID2|RTN(2)
LENGTH(4) INFO(LENID chars) CHKSUM(4), then 0x0D.
  LENGTH = LCHKSUM(1 hex digit) + LENID(3 hex digits); LENID = number of INFO characters;
           LCHKSUM = -(sum of LENID's three hex digits) mod 16.
  CHKSUM = -(sum of the ASCII codes of VER..INFO) mod 65536, 4 hex digits.
The reply echoes VER, ADR and CID1; its INFO is DATAFLAG (1 byte) and then the command's fields in
order, each packed big-endian by its type (BYTE, SHORT, U_SHORT, INT, U_INT, LONG, FLOAT, DOUBLE:
the gateway's DataType names, decoded the same way by DataResolve), written as ASCII hex.
The devices come from a JSON file (default stubs/pace_device.json), read again when it changes:
  {"devices": {"1": {"cid1": "46",
                     "commands": {"42": {"dataflag": 0, "fields": [["Ua", "U_SHORT", 2205]]}}}}}
keys of "devices" are decimal ADR values, keys of "commands" are CID2 in hex. Errors get the abnormal replies RTN 02 (CHKSUM), 03 (LCHKSUM),
04 (CID1/CID2 unknown), 05 (format: not upper-case hex, LENID not the INFO length); an unknown ADR
gets no answer. Each request and reply is printed.
Usage: python3 stubs/pace_device.py [port] [devices file]   (default 5022)"""
import json, os, socketserver, struct, sys, threading

FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "pace_device.json")
PACK = {"BYTE": ">b", "SHORT": ">h", "U_SHORT": ">H", "INT": ">i", "U_INT": ">I", "LONG": ">q",
        "FLOAT": ">f", "DOUBLE": ">d"}
HEX = set("0123456789ABCDEF")
devices, lock, loaded = {}, threading.Lock(), [None]


def load():
    mtime = os.path.getmtime(FILE)
    if loaded[0] == mtime:
        return
    with open(FILE, encoding="utf-8") as f:
        data = json.load(f)
    devices.clear()
    devices.update({int(adr): dev for adr, dev in data["devices"].items()})
    loaded[0] = mtime
    print("devices loaded from", FILE, flush=True)


def checksum(text):
    return "%04X" % (-sum(text.encode("ascii")) & 0xFFFF)


def length_field(lenid):
    nibbles = (lenid >> 8) + ((lenid >> 4) & 0xF) + (lenid & 0xF)
    return "%04X" % (((-nibbles & 0xF) << 12) | lenid)


def frame(ver, adr, cid1, rtn, info=""):
    body = ver + adr + cid1 + rtn + length_field(len(info)) + info
    return b"\x7e" + (body + checksum(body)).encode("ascii") + b"\x0d"


def encode_info(command):
    data = bytes([int(command.get("dataflag", 0)) & 0xFF])
    for name, typ, value in command["fields"]:
        data += struct.pack(PACK[typ], float(value) if typ in ("FLOAT", "DOUBLE") else int(value))
    return data.hex().upper()


def answer(text):
    """text: the characters between SOI and EOI. Returns the reply frame or None."""
    if len(text) < 16:
        print("frame too short: no answer", flush=True)
        return None
    ver, adr, cid1, cid2, length = text[0:2], text[2:4], text[4:6], text[6:8], text[8:12]
    info, chk = text[12:-4], text[-4:]
    try:
        dev = devices.get(int(adr, 16))
    except ValueError:
        dev = None
    if dev is None:
        print("ADR %s unknown: no answer" % adr, flush=True)
        return None
    if not set(text) <= HEX:
        print("not upper-case ASCII hex: RTN 05", flush=True)
        return frame(ver, adr, cid1, "05")
    if checksum(text[:-4]) != chk:
        print("CHKSUM %s, expected %s: RTN 02" % (chk, checksum(text[:-4])), flush=True)
        return frame(ver, adr, cid1, "02")
    lenid = int(length, 16) & 0x0FFF
    if length_field(lenid) != length:
        print("LCHKSUM of LENGTH %s wrong, expected %s: RTN 03" % (length, length_field(lenid)), flush=True)
        return frame(ver, adr, cid1, "03")
    if lenid != len(info):
        print("LENID %d but INFO has %d characters: RTN 05" % (lenid, len(info)), flush=True)
        return frame(ver, adr, cid1, "05")
    command = dev.get("commands", {}).get(cid2)
    if cid1 != dev.get("cid1", "46") or command is None:
        print("CID1 %s / CID2 %s unknown: RTN 04" % (cid1, cid2), flush=True)
        return frame(ver, adr, cid1, "04")
    return frame(ver, adr, cid1, "00", encode_info(command))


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
                soi = buf.find(b"\x7e")
                if soi < 0:
                    buf = b""
                    break
                eoi = buf.find(b"\x0d", soi)
                if eoi < 0:
                    buf = buf[soi:]
                    break
                raw, buf = buf[soi:eoi + 1], buf[eoi + 1:]
                print("<-", raw, flush=True)
                with lock:
                    load()
                    try:
                        reply = answer(raw[1:-1].decode("ascii"))
                    except UnicodeDecodeError:
                        print("not ASCII: no answer", flush=True)
                        reply = None
                if reply is not None:
                    print("->", reply, flush=True)
                    sock.sendall(reply)


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 5022
    load()
    print("pace device stand-in listening on", port, "ADR", sorted(devices), flush=True)
    Server(("127.0.0.1", port), Handler).serve_forever()
