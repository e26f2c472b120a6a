#!/usr/bin/env python3
"""Stand-in for the maker's P2P server together with the streaming device's side of the P2P session
(a plain stand-in that lets the app's p2p.session code run; it serves on 127.0.0.1 only):
  server: UDP on the addresses the catalogue (../maker/devices.txt) names for the seed's device, the
      app's first and second peer records. HELLO -> WELCOME (server cookie, the address seen, a
      server nonce); CONNECT, signed with the base key derived from the device id and password and
      that nonce, is checked and answered with the device's OFFER, or with LOGIN_ACK 3 (unknown
      device) or 1 (wrong key or direct authentication).
  device: UDP on a port of its own, named in its OFFER. PROBE -> PROBE_ACK_1, PROBE_DONE, KEEPALIVE
      answered, CLOSE ends the session; DATA carries the frames of app.protocol.client.ProtocolClient,
      served by the device stand-in's session handling (device_standin.Lan), licence check included.
Every message starts with the two 16-byte cookies (sender's, receiver's), u8 version 2, u8 type,
u16 flags (app.net.packets.P2PMessageHeader); addresses travel bit-inverted (AddressedHeader); the
signed ones end in md5(message + key) (p2p.session.Packet) with the keys of p2p.session.PeerPair.
Usage: p2p_standin.py [--seed seed.json] [--accept-licence] [--until-stdin-closes]; prints "ready"
once it listens (tests start it through src/test/java/host/P2pStandIn.java).
"""
import argparse, hashlib, json, os, secrets, socket, struct, sys, threading

import device_standin

HERE = os.path.dirname(os.path.abspath(__file__))
HELLO, WELCOME, CONNECT, LOGIN_ACK, OFFER = 0, 1, 3, 6, 7
PROBE, PROBE_ACK_1, PROBE_DONE, KEEPALIVE, CLOSE, DATA = 8, 9, 11, 12, 13, 14
HEADER = struct.Struct('>16s16sBBH')
SUBVERSION = struct.pack('>BBH', 2, 0, 3)  # p2p.session.Header: protocol subversion 2, flags, 3


def md5(*parts):
    return hashlib.md5(b''.join(parts)).digest()


def message(kind, mine, theirs, body=b'', key=None):
    data = HEADER.pack(mine, theirs, 2, kind, 0) + body
    return data + md5(data, key) if key else data


def signed(data, key):
    return len(data) > HEADER.size + 16 and md5(data[:-16], key) == data[-16:]


def address(ip, port, kind=0, flags=0):
    value = struct.unpack('>I', socket.inet_aton(ip))[0]
    return struct.pack('>IHBB', value ^ 0xffffffff, port ^ 0xffff, kind, flags)


def records(data):
    # RecordHeader list: u8 type, u8 flags, u16 index, then 4 (offset), 64 (hashed), 16 (raw) or 8 (range) bytes
    found, at = {}, 0
    while at + 4 <= len(data) and data[at] in (0, 1, 2, 3):
        size = (4, 64, 16, 8)[data[at]]
        found.setdefault(data[at], data[at:at + 4 + size])
        at += 4 + size
    return found


class Device:
    """The device's keys and its side of the P2P sessions; ProtocolClient frames go to the LAN session code."""

    def __init__(self, seed, accept_licence):
        with open(seed) as f:
            values = json.load(f)
        self.id, self.password = values['device']['id'], values['password']
        self.key = md5(self.id.encode())
        self.base = md5(b'base', self.key, self.password.encode())
        self.peer = md5(b'peer', self.key, self.password.encode())
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind(('127.0.0.1', 0))
        self.sessions = {}  # own cookie -> [client cookie, client address]
        self.lan = device_standin.Lan(device_standin.Device(seed), 0, accept_licence)
        self.lan.sock.close()
        self.lan.sock = self  # the LAN code's replies come back through sendto

    def offer(self, client_cookie):
        with self.lan.device.lock:
            mine = next((c for c, s in self.sessions.items() if s[0] == client_cookie), None) or secrets.token_bytes(16)
            self.sessions.setdefault(mine, [client_cookie, None])
        here = self.sock.getsockname()
        return message(OFFER, mine, client_cookie, SUBVERSION + address(*here) + struct.pack('>I', 1)
                       + address(*here, kind=1, flags=1), self.peer)

    def sendto(self, frame, cookie):
        s = self.sessions.get(cookie)
        if s and s[1]:
            self.sock.sendto(message(DATA, cookie, s[0], frame), s[1])

    def serve(self):
        threading.Thread(target=self.lan.streamer, daemon=True).start()
        while True:
            data, addr = self.sock.recvfrom(2048)
            if len(data) < HEADER.size:
                continue
            theirs, mine, version, kind, _ = HEADER.unpack_from(data)
            s = self.sessions.get(mine)
            if version != 2 or s is None or s[0] != theirs:
                continue
            if kind == DATA:
                s[1] = addr
                with self.lan.device.lock:
                    self.lan.on_frame(data[HEADER.size:], mine)
            elif not signed(data, self.peer):
                continue
            elif kind == PROBE:
                body = struct.pack('>BBHII', 3, 0, 0, 5000, 15000)  # RangeRecord: keep-alive period and timeout
                self.sock.sendto(message(PROBE_ACK_1, mine, theirs, body, self.peer), addr)
            elif kind == PROBE_DONE:
                s[1] = s[1] or addr
            elif kind == KEEPALIVE:
                self.sock.sendto(message(KEEPALIVE, mine, theirs, b'', self.peer), addr)
            elif kind == CLOSE:
                with self.lan.device.lock:
                    del self.sessions[mine]
                    self.lan.sessions.pop(mine, None)


class Server:
    """The maker's P2P server on one of the device's catalogue addresses."""

    def __init__(self, device, host, port):
        self.device = device
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind((host, port))
        self.clients = {}  # client cookie -> (server cookie, server nonce)

    def serve(self):
        while True:
            data, addr = self.sock.recvfrom(2048)
            if len(data) < HEADER.size:
                continue
            theirs, mine, version, kind, _ = HEADER.unpack_from(data)
            if version != 2:
                continue
            if kind == HELLO:
                cookie, nonce = self.clients.setdefault(theirs, (secrets.token_bytes(16), secrets.token_bytes(16)))
                # Subversion header whose sequence bit 0 asks for direct authentication, the address seen, the nonce
                body = struct.pack('>BBH', 2, 0, 1) + address(*addr) + struct.pack('>BBH', 2, 0, 20) + nonce
                self.sock.sendto(message(WELCOME, cookie, theirs, body), addr)
            elif kind == CONNECT and self.clients.get(theirs, (None,))[0] == mine:
                self.sock.sendto(self.connect(data, theirs, self.clients[theirs]), addr)

    def connect(self, data, theirs, route):
        d, cookie, nonce = self.device, route[0], route[1]
        key = data[HEADER.size + 4:HEADER.size + 20]
        if key != d.key:
            return message(LOGIN_ACK, cookie, theirs, struct.pack('>I', 3))
        direct = records(data[HEADER.size + 20:-16]).get(1)
        if not signed(data, md5(d.base, nonce)) or (direct and md5(direct[:52], d.peer) != direct[52:]):
            return message(LOGIN_ACK, cookie, theirs, struct.pack('>I', 1))
        return d.offer(theirs)


def catalogue_addresses(device_id):
    with open(os.path.join(HERE, '..', 'maker', 'devices.txt')) as f:
        for line in f:
            parts = line.split()
            if parts and parts[0][0] != '#' and parts[1] == device_id:
                return [(ip, int(port)) for ip, port in (p.split(':') for p in parts[2:])]
    return []


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the P2P server and the device side, on 127.0.0.1 only.')
    parser.add_argument('--seed', default=os.path.join(HERE, 'seed.json'))
    parser.add_argument('--accept-licence', action='store_true', help='test-only: accept the licence key')
    parser.add_argument('--until-stdin-closes', action='store_true', help='stop when stdin reaches its end')
    args = parser.parse_args()
    device = Device(args.seed, args.accept_licence)
    threading.Thread(target=device.serve, daemon=True).start()
    for host, port in catalogue_addresses(device.id):
        threading.Thread(target=Server(device, host, port).serve, daemon=True).start()
    print('ready', flush=True)
    sys.stdin.read() if args.until_stdin_closes else threading.Event().wait()


if __name__ == '__main__':
    main()
