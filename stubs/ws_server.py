#!/usr/bin/env python3
"""Stand-in for the platform's WebSocket server (ws.path): accepts the gateway's connection and
prints each protobuf MessageBody it receives, decoded by the fields of src/main/proto/message.proto.
It sends the gateway control commands given as lines on standard input or with --send (sent once a
gateway is connected):
  ctrl IO|SIMPLE|SINGLEIO <loopUrl> <node> <publishData> [ctrlId]   -> a CtrlRequest
  ch <ctrlId> <value>                                               -> a CHCtrlRequest
Usage: python3 stubs/ws_server.py [port] [--send "ctrl IO M1/L3 Sw 1"]...   (default 8765; any path)"""
import base64, hashlib, socket, struct, sys, threading, time

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
DATA_TYPES = ["EBoxInfo", "Heartbeat", "CtrlRequest", "CtrlResponse", "CHCtrlRequest"]
# message name -> {field number: (name, kind)}; kind is a message name or a scalar kind
SCHEMA = {
    "MessageBody": {1: ("dataType", "enum:DataType"), 2: ("eBoxInfo", "EBoxInfo"), 3: ("heartbeat", "Heartbeat"),
                    4: ("ctrlRequest", "CtrlRequest"), 5: ("ctrlResponse", "CtrlResponse"),
                    6: ("cHCtrlRequest", "CHCtrlRequest")},
    "EBoxInfo": {1: ("online", "bool"), 2: ("projectName", "string"), 3: ("deviceId", "string"), 4: ("areaId", "int")},
    "Heartbeat": {1: ("deviceId", "string")},
    "CtrlRequest": {1: ("ctrlId", "string"), 2: ("type", "enum:CtrlType"), 3: ("loopUrl", "string"),
                    4: ("node", "string"), 5: ("publishData", "string")},
    "CtrlResponse": {1: ("ctrlId", "string"), 2: ("type", "enum:ResponseType")},
    "CHCtrlRequest": {1: ("ctrlId", "string"), 2: ("value", "string")},
}
ENUMS = {"DataType": DATA_TYPES, "CtrlType": ["IO", "SIMPLE", "SINGLEIO"], "ResponseType": ["SUCCESS", "FAIL", "UNKNOWN"]}


def varint(buf, i):
    shift = result = 0
    while True:
        b = buf[i]
        i += 1
        result |= (b & 0x7F) << shift
        shift += 7
        if not b & 0x80:
            return result, i


def decode(buf, name="MessageBody"):
    fields, out, i = SCHEMA[name], {}, 0
    # proto3 leaves default values out, so show them first
    for num, (fname, kind) in fields.items():
        if kind.startswith("enum:"):
            out[fname] = ENUMS[kind[5:]][0]
    while i < len(buf):
        key, i = varint(buf, i)
        num, wire = key >> 3, key & 7
        fname, kind = fields.get(num, ("#%d" % num, "raw"))
        if wire == 0:
            v, i = varint(buf, i)
            if kind.startswith("enum:"):
                values = ENUMS[kind[5:]]
                v = values[v] if v < len(values) else v
            elif kind == "bool":
                v = bool(v)
            elif kind == "int" and v >= 1 << 63:
                v -= 1 << 64
            out[fname] = v
        elif wire == 2:
            n, i = varint(buf, i)
            chunk = buf[i:i + n]
            i += n
            out[fname] = decode(chunk, kind) if kind in SCHEMA else chunk.decode("utf-8", "replace")
        elif wire == 5:
            i += 4
        elif wire == 1:
            i += 8
        else:
            raise ValueError("wire type %d" % wire)
    return out


def encode(fields, name="MessageBody"):
    out = b""
    for num, (fname, kind) in SCHEMA[name].items():
        value = fields.get(fname)
        if value is None:
            continue
        if kind.startswith("enum:"):
            value = ENUMS[kind[5:]].index(value)
        if isinstance(value, dict):
            value = encode(value, kind)
        if isinstance(value, str):
            value = value.encode()
        if isinstance(value, bytes):
            out += bytes([num << 3 | 2]) + varint_bytes(len(value)) + value
        else:
            out += bytes([num << 3]) + varint_bytes(int(value))
    return out


def varint_bytes(n):
    out = b""
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out += bytes([b | 0x80])
        else:
            return out + bytes([b])


def command(line):
    words = line.split()
    if words[0] == "ctrl":
        ctrl_id = words[5] if len(words) > 5 else str(int(time.time() * 1000))
        return {"dataType": "CtrlRequest", "ctrlRequest": {"ctrlId": ctrl_id, "type": words[1], "loopUrl": words[2],
                                                           "node": words[3], "publishData": words[4]}}
    if words[0] == "ch":
        return {"dataType": "CHCtrlRequest", "cHCtrlRequest": {"ctrlId": words[1], "value": words[2]}}
    raise ValueError("unknown command: " + line)


clients = []


def send_command(line):
    try:
        body = command(line)
    except (ValueError, IndexError) as e:
        print(e, flush=True)
        return
    for conn in list(clients):
        try:
            send_frame(conn, 2, encode(body))
            print("sent", body, flush=True)
        except OSError as e:
            print("send failed", e, flush=True)


def recv_exact(conn, n):
    data = b""
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            raise ConnectionError("closed")
        data += chunk
    return data


def send_frame(conn, opcode, payload):
    head = bytes([0x80 | opcode])
    n = len(payload)
    if n < 126:
        head += bytes([n])
    elif n < 65536:
        head += bytes([126]) + struct.pack(">H", n)
    else:
        head += bytes([127]) + struct.pack(">Q", n)
    conn.sendall(head + payload)


def serve(conn, addr):
    request = b""
    while b"\r\n\r\n" not in request:
        request += recv_exact(conn, 1)
    headers = dict(line.split(": ", 1) for line in request.decode().split("\r\n")[1:] if ": " in line)
    key = {k.lower(): v for k, v in headers.items()}["sec-websocket-key"].strip()
    accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
    conn.sendall(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                  "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
    print("connected", addr, request.decode().split("\r\n")[0], flush=True)
    clients.append(conn)
    while pending:
        send_command(pending.pop(0))
    message = b""
    while True:
        b1, b2 = recv_exact(conn, 2)
        opcode, n = b1 & 0x0F, b2 & 0x7F
        if n == 126:
            n = struct.unpack(">H", recv_exact(conn, 2))[0]
        elif n == 127:
            n = struct.unpack(">Q", recv_exact(conn, 8))[0]
        mask = recv_exact(conn, 4) if b2 & 0x80 else b"\0\0\0\0"
        payload = bytes(c ^ mask[j % 4] for j, c in enumerate(recv_exact(conn, n)))
        if opcode == 8:
            send_frame(conn, 8, payload[:2])
            print("closed by", addr, flush=True)
            return
        if opcode == 9:
            send_frame(conn, 10, payload)
            continue
        if opcode in (0, 1, 2):
            message += payload
            if b1 & 0x80:
                try:
                    print("received", decode(message), flush=True)
                except Exception as e:
                    print("received undecodable", message.hex(), e, flush=True)
                message = b""


pending = []


def main():
    args = sys.argv[1:]
    while "--send" in args:
        i = args.index("--send")
        pending.append(args[i + 1])
        del args[i:i + 2]
    port = int(args[0]) if args else 8765
    server = socket.create_server(("127.0.0.1", port), reuse_port=False)
    print("ws stand-in listening on", port, flush=True)
    threading.Thread(target=read_commands, daemon=True).start()
    while True:
        conn, addr = server.accept()
        threading.Thread(target=run, args=(conn, addr), daemon=True).start()


def read_commands():
    for line in sys.stdin:
        if line.strip():
            send_command(line.strip())


def run(conn, addr):
    try:
        serve(conn, addr)
    except Exception as e:
        print("connection ended", addr, e, flush=True)
    finally:
        if conn in clients:
            clients.remove(conn)
        conn.close()


if __name__ == "__main__":
    main()
