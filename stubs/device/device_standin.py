#!/usr/bin/env python3
"""Stand-in for the streaming device (a device is not rebuilt: this plain stand-in lets the app's
code run; it serves on 127.0.0.1 only):
  HTTP (port 49177): the device's web API /web/ping, /web/config, /web/getdvrrecordings,
      /web/schedulerecording, /web/stoprecording, /web/deletepending, /web/deletemultiple,
      /web/deleterecording, /web/setepginfo and the recording files (FILE_URL, with Range);
      schedules and recordings are kept in memory, loaded from seed.json beside this file;
      /standin/sessions lets tests read each session's channel and the keys it was sent.
  UDP (the port the app's discovery.port setting names, 17780 in runs and tests): answers LAN
      discovery (CSEARCH -> SANNOUNCE) and speaks the session framing of
      app.protocol.client.ProtocolClient on the same port: CHELLO -> SHELLO, OOB_DATA device
      commands (plain or aggregated, 20-byte command header) answered in the layouts that
      device.booster.BoosterController reads, PING/PONG, CLOSE, and a generated H.264/AAC MPEG-TS
      stream (SyntheticStream) as SDATA bursts from 1 s after a stream profile is set, while the session is unpaused.
      The licence key the app sends (command 103) is refused, and with it every later command;
      only a test's own --accept-licence switch lets a run go on behind the check.
Usage: device_standin.py [--http-port 49177] [--discovery-port 17780] [--seed seed.json]
                         [--accept-licence] [--until-stdin-closes];
prints "ready" once it listens (tests start it through src/test/java/host/DeviceStandIn.java).
"""
import argparse, json, os, socket, struct, sys, threading, time
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs, quote
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
CUSTOM_FIELDS = ('showcardid', 'genre', 'rating', 'prgsvcid', 'recording_summary', 'imageId', 'callLetters', 'regionCode')
# Response codes of the web API: 0 ok, 1 internal, 2 date/time conflict, 3 time elapsed, 4 file name conflict,
# 5 max schedules, 6 in progress, 7 already complete, 8 not yet recorded, 9 never scheduled, 11 not found
MAX_SCHEDULES = 50


class Device:
    def __init__(self, seed_path):
        with open(seed_path) as f:
            seed = json.load(f)
        self.config = seed['device']
        self.lock = threading.Lock()
        self.epg = {int(i): dict(e) for i, e in seed.get('epg', {}).items()}
        now = int(time.time())
        self.records = []
        for r in seed['recordings']:
            r = dict(r)
            r['start'] = now + 60 * r.pop('start_min')
            r['duration'] = 60 * r.pop('minutes')
            self.records.append(r)

    def state(self, r):
        # A schedule turns into a recording in progress at its start and a completed one at its end
        if r['state'] in ('recorded', 'failed'):
            return r['state']
        now = time.time()
        if now < r['start']:
            return 'scheduled'
        return 'inprogress' if now < r['start'] + r['duration'] else 'recorded'

    def find(self, file_id):
        return next((r for r in self.records if r['id'] == file_id), None)

    @staticmethod
    def size(r):
        # A small deterministic body: 16 KiB plus 1 KiB per recorded minute
        return 16384 + 1024 * (r['duration'] // 60)

    @staticmethod
    def body(r, start):
        seed = sum(r['id'].encode()) & 0xff
        head = b'\0\0\0\x18ftypmp42\0\0\0\0mp42isom'
        data = bytearray(head) + bytes((i * 31 + seed) & 0xff for i in range(len(head), Device.size(r)))
        return bytes(data[start:])


def text(value):
    # Every value but FILE_URL is percent-decoded by the app's parsers
    return quote(str(value), safe='')


def element(name, value):
    return '<%s>%s</%s>' % (name, value, name)


def status(code, detail=None, mount=0):
    ok = code == 0
    return (element('STATUS', 0 if ok else 1) + element('RESPONSECODE', code)
            + element('RESPONSEDETAIL', text(detail or ('Operation successful' if ok else 'Failed')))
            + element('MOUNT_STATUS', mount))


def custom_data(custom):
    xml = '<?xml version="1.0" encoding="UTF-8"?><custom_data>%s</custom_data>' % ''.join(
        element(k, escape(custom.get(k, ''))) for k in CUSTOM_FIELDS)
    return text(xml)


def record_fields(d, r):
    return ''.join([
        element('FILE_ID', text(r['id'])), element('FILE_TITLE', text(r['title'])),
        element('FILE_URL', '/dvr/%s.mp4' % quote(r['id'], safe='')),
        element('FILE_SIZE', d.size(r) if d.state(r) == 'recorded' else 0),
        element('DURATION', r['duration']), element('SEARCH_TIME', r['start']),
        element('USER_ID', text(r.get('user_id', ''))), element('USER_NAME', text(r.get('user_name', ''))),
        element('RECORDING_PROFILE', r['profile']), element('EPISODE_TITLE', text(r['episode'])),
        element('SHORT_DESCRIPTION', text(r['desc'])), element('CHANNEL_ID', text(r['channel_id'])),
        element('INPUT_ID', r['input']), element('CHAN_ID', r['chan_id']),
        element('SCHEDULE_ID', text(r['schedule_id'])), element('VIDEO_BITRATE', r['bitrate']),
        element('VIDEO_WIDTH', r['width']), element('VIDEO_HEIGHT', r['height']),
        element('CUSTOM_DATA', custom_data(r['custom']))])


MODES = {'all': ('recorded', 'inprogress', 'scheduled', 'failed'), 'completed': ('recorded',),
         'pending': ('scheduled', 'inprogress'), 'failed': ('failed',)}


def get_recordings(d, q):
    states = MODES.get(q.get('mode', ''))
    if states is None:
        return status(1, 'Unknown mode', d.config['mount_status'])
    profile = int(q.get('recordingprofile') or -1)
    body = ''
    for r in sorted(d.records, key=lambda r: r['start']):
        state = d.state(r)
        if state in states and (profile <= 0 or r['profile'] == profile):
            body += '<RECORD>%s%s</RECORD>' % (record_fields(d, r), element('STATE', state))
    return status(0, None, d.config['mount_status']) + '<RECORDS>%s</RECORDS>' % body


def schedule(d, q):
    try:
        start, duration = int(q['searchtime']), int(q['duration'])
        new = {'id': q['fileid'], 'title': q.get('recordingtitle', ''), 'episode': q.get('episodetitle', ''),
               'desc': q.get('shortdescription', ''), 'channel_id': q.get('channelid', ''),
               'chan_id': int(q.get('chanid') or 0), 'input': int(q.get('input') or 1), 'start': start,
               'duration': duration, 'state': 'scheduled', 'profile': int(q.get('recordingprofile') or 0),
               'bitrate': int(q.get('videobitrate') or 0), 'width': int(q.get('videowidth') or 0),
               'height': int(q.get('videoheight') or 0), 'schedule_id': q.get('scheduleid', ''),
               'user_id': q.get('userid', ''), 'user_name': q.get('username', '')}
    except (KeyError, ValueError):
        return status(1, 'Bad parameters')
    try:
        root = ET.fromstring(q.get('customdata', '').encode())
        new['custom'] = {k: root.findtext(k) or '' for k in CUSTOM_FIELDS}
    except ET.ParseError:
        new['custom'] = {}
    if not new['id'] or duration <= 0:
        return status(1, 'Bad parameters')
    if start + duration <= time.time():
        return status(3)
    if d.find(new['id']):
        return status(4)
    pending = [r for r in d.records if d.state(r) in ('scheduled', 'inprogress')]
    if len(pending) >= MAX_SCHEDULES:
        return status(5)
    # One tuner: a schedule may not overlap another pending one
    conflicts = [r for r in pending if r['start'] < start + duration and start < r['start'] + r['duration']]
    if conflicts:
        return status(2) + ''.join('<RECORD>%s</RECORD>' % record_fields(d, r) for r in conflicts)
    d.records.append(new)
    return status(0, None, d.config['mount_status'])


def stop(d, q):
    r = d.find(q.get('fileid', ''))
    if r is None:
        return status(11)
    state = d.state(r)
    if state != 'inprogress':
        return status({'scheduled': 8}.get(state, 7))
    r['duration'] = max(1, int(time.time()) - r['start'])
    r['state'] = 'recorded'
    return status(0)


def delete_pending_one(d, file_id):
    r = d.find(file_id)
    if r is None:
        return 9
    state = d.state(r)
    if state not in ('scheduled', 'failed'):
        return 6 if state == 'inprogress' else 7
    d.records.remove(r)
    return 0


def delete_pending(d, q, multiple):
    ids = q.get('fileid', [])
    codes = [(i, delete_pending_one(d, i)) for i in ids]
    first = next((c for i, c in codes if c), 0)
    body = status(first)
    if multiple:
        body += ''.join('<FILE>%s%s</FILE>' % (element('FILE_ID', text(i)), element('RESPONSECODE', c)) for i, c in codes)
    return body


def delete_recording(d, q):
    r = d.find(q.get('fileid', ''))
    if r is None:
        return status(11)
    state = d.state(r)
    if state in ('scheduled', 'inprogress'):
        return status(8 if state == 'scheduled' else 6)
    d.records.remove(r)
    return status(0)


def config(d):
    c = d.config
    return status(0, None, c['mount_status']) + ''.join([
        element('FIRMWARE_REVISION', c['firmware']), element('HARDWARE_REVISION', c['hardware']),
        element('CURRENT_TIME', int(time.time())), element('LAST_INPUT_ID', c['last_input']),
        element('INPUT_IDS', text(' '.join(map(str, c['inputs'])))), element('IS_SCART', c['is_scart']),
        element('HAVA_CONFIGURED', text(c['configured'])), element('BUILD_VERSION', text(c['build'])),
        element('OEM_ID', text(c['oem_id'])), element('PRODUCT_ID', text(c['product_id'])),
        element('SW_CAP', c['sw_cap'])])


def set_epg(d, q):
    try:
        d.epg[int(q['input'])] = q
    except (KeyError, ValueError):
        return status(1, 'Bad parameters')
    return status(0) if int(q['input']) in d.config['inputs'] else status(11)


class WebHandler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        d = self.server.device
        url = urlsplit(self.path)
        multi = parse_qs(url.query, keep_blank_values=True)
        q = {k: v[0] for k, v in multi.items()}
        with d.lock:
            if url.path.startswith('/dvr/'):
                return self.send_file(d, url.path)
            if url.path == '/standin/sessions':  # for tests: each session's channel and the keys it was sent
                return self.reply(200, json.dumps([{'channel': s.channel, 'keys': s.keys}
                                                   for s in self.server.lan.sessions.values()]), 'application/json')
            route = {'/web/ping': lambda: status(0, None, d.config['mount_status']),
                     '/web/config': lambda: config(d),
                     '/web/getdvrrecordings': lambda: get_recordings(d, q),
                     '/web/schedulerecording': lambda: schedule(d, q),
                     '/web/stoprecording': lambda: stop(d, q),
                     '/web/deletepending': lambda: delete_pending(d, {'fileid': multi.get('fileid', [])}, False),
                     '/web/deletemultiple': lambda: delete_pending(d, {'fileid': multi.get('fileid', [])}, True),
                     '/web/deleterecording': lambda: delete_recording(d, q),
                     '/web/setepginfo': lambda: set_epg(d, q)}.get(url.path)
            if route is None:
                return self.send_error(404)
            body = route()
        self.reply(200, '<?xml version="1.0" encoding="UTF-8"?><RESPONSE>%s</RESPONSE>' % body,
                   'text/xml; charset=utf-8')

    do_POST = do_GET

    def send_file(self, d, path):
        r = next((r for r in d.records if '/dvr/%s.mp4' % quote(r['id'], safe='') == path), None)
        if r is None or d.state(r) != 'recorded':
            return self.send_error(404)
        size, start = d.size(r), 0
        wanted = self.headers.get('Range', '')
        if wanted.startswith('bytes=') and wanted.endswith('-') and wanted[6:-1].isdigit():
            start = int(wanted[6:-1])
            if start >= size:
                self.send_response(416)
                self.send_header('Content-Range', 'bytes */%d' % size)
                self.send_header('Content-Length', '0')
                return self.end_headers()
            extra = {'Content-Range': 'bytes %d-%d/%d' % (start, size - 1, size)}
        else:
            extra = {}
        self.reply(206 if extra else 200, d.body(r, start), 'video/mp4', extra)

    def reply(self, code, body, kind, headers=()):
        data = body.encode() if isinstance(body, str) else body
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        for k in headers:
            self.send_header(k, headers[k])
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


# --- The binary side: discovery and the session (all integers big-endian) ---

def cstr(text, size):
    return text.encode()[:size - 1].ljust(size, b'\0')


def frame(kind, seq, body=b''):
    return struct.pack('>BBH', 3, kind, seq & 0xffff) + body


def host_record(c):
    # u32 time, 4 x u16, 16-byte device id, 128-byte name, 128-byte description
    return (struct.pack('>IHHHH', int(time.time()), 3, 0, 0, 0) + bytes.fromhex(c['id'])
            + cstr(c['name'], 128) + cstr('Stand-in device', 128))


def ts_packet(pid, payload, start, cc=0, pcr=None):
    # One 188-byte MPEG-TS packet; a short payload is padded with an adaptation field, which carries the PCR if given
    field = b'\x00' if pcr is None else struct.pack('>BIH', 0x10, (pcr >> 1) & 0xffffffff, ((pcr & 1) << 15) | 0x7e00)
    room = 184 - len(payload)
    adapt = bytes([room - 1]) + (field + b'\xff' * (room - 1 - len(field)) if room > 1 else b'') if room else b''
    return struct.pack('>BHB', 0x47, (0x4000 if start else 0) | pid, (0x30 if room else 0x10) | cc) + adapt + payload


def psi(table_id, ident, body):
    section = struct.pack('>BHHBBB', table_id, 0xb000 | (len(body) + 9), ident, 0xc1, 0, 0) + body
    crc = 0xffffffff
    for b in section:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04c11db7 if crc & 0x80000000 else crc << 1) & 0xffffffff
    return b'\x00' + section + struct.pack('>I', crc)


def pes(stream_id, pts, data):
    stamp = bytes([0x21 | ((pts >> 29) & 0x0e), (pts >> 22) & 0xff, ((pts >> 14) & 0xfe) | 1,
                   (pts >> 7) & 0xff, ((pts << 1) & 0xfe) | 1])
    return b'\x00\x00\x01' + bytes([stream_id]) + struct.pack('>H', len(data) + 8) + b'\x80\x80\x05' + stamp + data


class Bits:
    """An H.264 RBSP written MSB first, with the exp-Golomb codes; nal() closes it as an Annex B NAL unit."""
    def __init__(self):
        self.bits = []

    def u(self, n, v):
        self.bits += [(v >> i) & 1 for i in range(n - 1, -1, -1)]
        return self

    def ue(self, v):
        return self.u(2 * (v + 1).bit_length() - 1, v + 1)

    def se(self, v):
        return self.ue(2 * v - 1 if v > 0 else -2 * v)

    def nal(self, head):
        bits = self.bits + [1] + [0] * (-(len(self.bits) + 1) % 8)  # rbsp_stop_one_bit, then byte alignment
        out, zeros = bytearray(b'\x00\x00\x00\x01' + bytes([head])), 0
        for i in range(0, len(bits), 8):
            b = int(''.join(map(str, bits[i:i + 8])), 2)
            if zeros >= 2 and b <= 3:  # emulation prevention
                out.append(3)
                zeros = 0
            out.append(b)
            zeros = zeros + 1 if b == 0 else 0
        return bytes(out)


def h264(width, height):
    """A baseline H.264 stream of the given size: SPS, PPS, an IDR slice of grey macroblocks (I_16x16, DC prediction,
    no residual, CAVLC) and, per frame number, a P slice that skips every macroblock."""
    mbw, mbh = (width + 15) // 16, (height + 15) // 16
    crop = (mbw * 16 - width) // 2, (mbh * 16 - height) // 2
    sps = Bits().u(8, 66).u(8, 0xc0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0).ue(mbw - 1).ue(mbh - 1).u(1, 1).u(1, 1)
    sps = (sps.u(1, 1).ue(0).ue(crop[0]).ue(0).ue(crop[1]) if any(crop) else sps.u(1, 0)).u(1, 0)
    pps = Bits().ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0)
    # slice header: first_mb 0, slice type, pps 0, frame_num (4 bits), then idr_pic_id and the ref pic marking
    idr = Bits().ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0)
    for _ in range(mbw * mbh):
        idr.ue(3).ue(0).se(0).u(1, 1)  # I_16x16_2_0_0, chroma DC, qp delta 0, DC coeff_token: no coefficients
    p_slice = lambda frame_num: Bits().ue(0).ue(5).ue(0).u(4, frame_num % 16).u(1, 0).u(1, 0).u(1, 0).se(0).ue(mbw * mbh)
    return sps.nal(0x67) + pps.nal(0x68) + idr.nal(0x65), lambda frame_num: p_slice(frame_num).nal(0x41)


class SyntheticStream:
    """The stand-in's live stream: an endless MPEG-TS sequence of 188-byte packets, made from parameters. Per 40 ms
    frame (25 fps) the packets of one streamer burst: an H.264 access unit (delimiter, then SPS, PPS and an IDR slice
    every gop frames, else a P slice) with a PCR, the silent stereo AAC frames (ADTS) due in that time, PAT/PMT before
    each IDR, and null packets to fill the burst. Continuity counters and time stamps run on from one GOP to the next."""
    NULL = b'\x47\x1f\xff\x10' + b'\xff' * 184

    def __init__(self, width=320, height=240, gop=25, rate=48000, burst=7):
        self.key, self.p_slice = h264(width, height)
        self.gop, self.rate = gop, rate
        self.counts, self.cached = {}, (None, None)
        frames = self.build(0)
        self.slots = max([burst] + [len(f) for f in frames])
        for p in sum(frames, []):
            pid = ((p[1] & 0x1f) << 8) | p[2]
            self.counts[pid] = self.counts.get(pid, 0) + 1

    def __len__(self):
        return self.slots * self.gop * (2 ** 33 // (3600 * self.gop))  # time stamps wrap as 33-bit ones do

    def __getitem__(self, k):
        n, at = divmod(k % len(self), self.slots)
        q, g = divmod(n, self.gop)
        if self.cached[0] != q:
            self.cached = (q, self.build(q))
        frame = self.cached[1][g]
        return frame[at] if at < len(frame) else self.NULL

    def build(self, q):
        # The frames of GOP q, each a list of packets
        cc = {pid: q * n for pid, n in self.counts.items()}

        def packet(pid, payload, start, pcr=None):
            cc[pid] = cc.get(pid, 0) + 1
            return ts_packet(pid, payload, start, (cc[pid] - 1) & 15, pcr)

        frames, ticks = [], 1024 * 90000 // self.rate
        for g in range(self.gop):
            n = q * self.gop + g
            pts = 90000 + n * 3600
            frame = []
            if g == 0:
                frame.append(packet(0, psi(0, 1, struct.pack('>HH', 1, 0xe000 | 0x1000)), True))
                frame.append(packet(0x1000, psi(2, 1, struct.pack('>HH', 0xe100, 0xf000) + struct.pack('>BHH', 0x1b, 0xe100, 0xf000)
                                                + struct.pack('>BHH', 0x0f, 0xe101, 0xf000)), True))
            video = pes(0xe0, pts, b'\x00\x00\x00\x01\x09\xf0' + (self.key if g == 0 else self.p_slice(g)))
            for i, at in enumerate([0] + list(range(176, len(video), 184))):
                frame.append(packet(0x100, video[at:176 if i == 0 else at + 184], i == 0, pts - 9000 if i == 0 else None))
            first, last = -(-n * 3600 // ticks), -(-(n + 1) * 3600 // ticks)
            adts = struct.pack('>7B', 0xff, 0xf1, 0x40 | RATES.index(self.rate) << 2, 0x80, 0x02, 0x1f, 0xfc) + b'\x21\x00\x49\x90\x02\x19\x00\x23\x80'
            frame.append(packet(0x101, pes(0xc0, 90000 + first * ticks, adts * (last - first)), True))
            frames.append(frame)
        return frames


RATES = [96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350]


def synthetic_stream(**parameters):
    # The stream a session is sent: a sequence of TS packets, indexed modulo its length
    return SyntheticStream(**parameters)


class Session:
    def __init__(self):
        self.seq = 0
        self.data_seq = 0
        self.at = 0
        self.paused = True
        self.licensed = False
        self.streams_at = None
        self.channel = 2
        self.standard = 0
        self.keys = []
        self.last_heard = time.time()


class Lan:
    def __init__(self, device, port, accept_licence):
        self.device = device
        self.accept_licence = accept_licence
        self.sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.sock.bind(('127.0.0.1', port))
        self.sessions = {}
        self.stream = synthetic_stream()
        self.revision = 0  # the stream's revision byte; its discontinuity bit (4) flips when the input changes

    def send(self, addr, session, kind, body=b''):
        session.seq += 1
        self.sock.sendto(frame(kind, session.seq, body), addr)

    def serve(self):
        threading.Thread(target=self.streamer, daemon=True).start()
        while True:
            data, addr = self.sock.recvfrom(2048)
            if len(data) < 4 or data[0] != 3:
                continue
            try:
                with self.device.lock:
                    self.on_frame(data, addr)
            except (struct.error, IndexError, ValueError):
                pass  # a malformed frame is dropped

    def on_frame(self, data, addr):
        kind, seq = data[1], struct.unpack('>H', data[2:4])[0]
        c = self.device.config
        if kind == 13:  # CSEARCH
            body = struct.pack('>I', 1) + b'\0' * 6 + struct.pack('>H', 0) + host_record(c)
            self.sock.sendto(frame(11, 0, body), addr)
            return
        if kind == 0:  # CHELLO: a new session
            s = self.sessions[addr] = Session()
            s.paused = len(data) >= 16 and (struct.unpack('>H', data[14:16])[0] & 1) != 0
            body = struct.pack('>HHH', 1, 3, 0) + b'\0' * 32 + struct.pack('>HII', 1, int(time.time()), int(time.time()))
            self.send(addr, s, 1, body + host_record(c))
            return
        s = self.sessions.get(addr)
        if s is None:
            return
        s.last_heard = time.time()
        if kind == 4:  # CLOSE
            del self.sessions[addr]
        elif kind == 9:  # PING
            self.sock.sendto(frame(10, seq), addr)
        elif kind == 12 and len(data) >= 8 and struct.unpack('>H', data[4:6])[0] == 1:  # OOB_SRVOPT pause
            s.paused = struct.unpack('>H', data[6:8])[0] != 0
        elif kind == 7:  # OOB_DATA: acknowledge, then answer the commands
            self.sock.sendto(frame(8, 0, struct.pack('>HH', seq, 0)), addr)
            reply = self.on_commands(s, data[4:])
            if reply:
                self.send(addr, s, 7, reply)

    def on_commands(self, s, payload):
        if len(payload) < 20:
            return None
        cmd, plen = struct.unpack('>I', payload[4:8])[0], struct.unpack('>I', payload[16:20])[0]
        params = payload[20:20 + plen]
        if cmd != 11:
            code, out = self.command(s, cmd, params)
            return struct.pack('>IIIII', 20, cmd, 0, code, len(out)) + out
        # Aggregate: u8 8, u8 8, u16 count, u16 error, u16 0, then per unit u32 id, u16 length, u16 checksum, params;
        # the answer carries the unit's result code where the request had its id
        count, at, units = struct.unpack('>H', params[2:4])[0], 8, b''
        for _ in range(count):
            unit, length = struct.unpack('>IH', params[at:at + 6])
            code, out = self.command(s, unit, params[at + 8:at + 8 + length])
            units += struct.pack('>IHH', code, len(out), 0) + out
            at += 8 + length
        body = struct.pack('>BBHHH', 8, 8, count, 0, 0) + units
        return struct.pack('>IIIII', 20, 11, 0, 0, len(body)) + body

    def command(self, s, cmd, p):
        d, c = self.device, self.device.config
        if cmd == 103:  # licence key
            s.licensed = self.accept_licence
            return (0 if s.licensed else 13), b''
        if not s.licensed:
            return 13, b''
        ints = lambda *v: struct.pack('>%di' % len(v), *v)
        key_map = bytes(c.get('key_map', range(1, 65)))  # the keys of the box's IR remote; a seed without a map has all 64
        if cmd == 122:  # general info 2: 72 fixed bytes, 128 bytes of hardware caps, build, sw caps
            caps = struct.pack('>hhiBBhBBhBBhiiii', 36, 36, 1, 1, len(c['inputs']), 36, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0)
            raw = bytes(c['inputs']).ljust(92, b'\0')
            return 0, (ints(208) + b'\0' * 16 + ints(c['hardware'], c['firmware'], 1) + b'\0' * 32
                       + cstr(c['product_id'], 8) + caps + raw + ints(0x00010002, c['sw_cap']))
        if cmd == 12:  # TV command: 11 words, the first says what is asked
            w = list(struct.unpack('>11i', p[:44]))
            if w[0] == 29:
                w[3] = c['last_input']
            elif w[0] == 28:
                if w[3] not in c['inputs']:
                    return 0, ints(*(w[:2] + [1] + w[3:]))
                if w[3] != c['last_input']:
                    self.revision ^= 4
                c['last_input'] = w[3]
            elif w[0] == 20:
                w[8] = s.channel
            elif w[0] == 19:
                s.channel = w[3]
            elif w[0] == 36:
                s.standard = w[3]
            w[2] = 0
            return 0, ints(*w)
        if cmd == 174:  # video format
            return 0, ints(20, 720, 576 if s.standard == 7 else 480, 1, 0)
        if cmd == 27:  # stream profiles: the device takes the first
            count = struct.unpack('>i', p[:4])[0]
            s.streams_at = time.time() + 1
            return 0, ints(count, 0, int(time.time())) + ints(*([0] * count))
        if cmd == 169:
            s.streams_at = time.time() + 1
            return 0, b''
        if cmd in (142, 163):  # tuner map, fixed channel
            return 0, ints(0 if cmd == 142 else s.channel)
        if cmd == 143:  # device info 2: the IR-controlled box (type 1, function 5)
            return 0, ints(132, 1, 0x1005, 0, 0, len(c['inputs']), 1, 0) + cstr('Cable box', 32) + cstr('', 64) + ints(0)
        if cmd == 185:  # learned device
            return 0, ints(104) + cstr('Cable box', 32) + b'\0' * 64 + bytes([1, 0, 0, 0])
        if cmd == 15:  # IR blaster: op 3 asks for the key map, op 7 sends a key
            if len(p) > 8 and p[8] == 3:
                return 0, ints(1, 0) + bytes([len(key_map) + 1, 0]) + key_map
            if len(p) > 12:
                s.keys.append(p[12])
            return 0, ints(1, 0) + bytes([1, 0])
        if cmd == 178:  # learned key map
            return 0, bytes([0, len(key_map)]) + key_map
        if cmd == 182:  # learned key
            s.keys.append(p[1])
            return 0, b''
        if cmd == 16:  # channel number, then the input
            s.channel = struct.unpack('>i', p[:4])[0]
            return 0, b''
        if cmd == 157:  # scan list: start, data blocks, end
            kind, _, length, offset = struct.unpack('>4i', p[:16])
            chans = [(n, 1) for n in (2, 4, 5, 7, 9, 11)]
            if kind == 0:
                return 0, ints(0, 16, 16, 16 * len(chans), 1, 99, 1, len(chans))
            if kind == 1:
                part = chans[offset // 16:(offset + length) // 16]
                return 0, ints(1, 16, 16 * len(part), offset) + b''.join(ints(n, g, 0, 0) for n, g in part)
            return 0, ints(3, 16, 0, 0)
        if cmd == 123:  # EPG config of one input, in the record length asked for (168 ends with the country code)
            i, size = struct.unpack('>ii', p[:8])
            e = d.epg.get(i, {})
            return 0, (ints(size, i, int(e.get('provider') or 1)) + cstr(e.get('zip', '10001'), 16)
                       + cstr(e.get('headendid', 'NY0001'), 64) + ints(int(e.get('tiers') or 1), int(e.get('devtype') or 0))
                       + cstr(e.get('providername', ''), 64) + (cstr(e.get('country', ''), 4) if size == 168 else b''))
        if cmd == 124:  # set EPG config
            i, provider = struct.unpack('>ii', p[4:12])
            tiers, devtype = struct.unpack('>ii', p[92:100])
            d.epg[i] = {'provider': provider, 'zip': p[12:28].split(b'\0')[0].decode(), 'headendid': p[28:92].split(b'\0')[0].decode(),
                        'tiers': tiers, 'devtype': devtype, 'providername': p[100:164].split(b'\0')[0].decode(),
                        'country': p[164:168].split(b'\0')[0].decode()}
            return 0, b''
        if cmd == 193:  # time: seconds, then 8 bytes
            return 0, ints(int(time.time())) + b'\0' * 8
        if cmd == 204:  # recording status: nothing is being recorded
            return 0, ints(308, 0, 0, 0) + bytes(range(256)) + ints(0) + b'\0' * 16 + ints(0, 0, 0, 0)
        if cmd == 141:  # rates
            return 0, b'\0' * 32
        return 0, b''  # 850 profile switching and the rest: done

    def streamer(self):
        # SDATA bursts of 7 TS packets each, then SEOB, every 40 ms per unpaused session
        while True:
            time.sleep(0.04)
            with self.device.lock:
                now = time.time()
                for addr, s in list(self.sessions.items()):
                    if now - s.last_heard > 15:
                        del self.sessions[addr]
                    elif s.licensed and s.streams_at and now >= s.streams_at and not s.paused:
                        s.data_seq += 1
                        chunk = b''.join(self.stream[(s.at + i) % len(self.stream)] for i in range(7))
                        s.at += 7
                        self.send(addr, s, 2, struct.pack('>IHBBBBBB', s.data_seq, s.data_seq & 0xffff, 1, 0, 0, 0, self.revision, 0) + chunk)
                        self.send(addr, s, 5)


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the streaming device, on 127.0.0.1 only.')
    parser.add_argument('--http-port', type=int, default=49177)
    parser.add_argument('--discovery-port', type=int, default=17780)
    parser.add_argument('--seed', default=os.path.join(HERE, 'seed.json'))
    parser.add_argument('--accept-licence', action='store_true', help='test-only: accept the licence key')
    parser.add_argument('--until-stdin-closes', action='store_true', help='stop when stdin reaches its end')
    args = parser.parse_args()
    device = Device(args.seed)
    web = ThreadingHTTPServer(('127.0.0.1', args.http_port), WebHandler)
    web.daemon_threads = True
    web.device = device
    threading.Thread(target=web.serve_forever, daemon=True).start()
    lan = web.lan = Lan(device, args.discovery_port, args.accept_licence)
    threading.Thread(target=lan.serve, daemon=True).start()
    print('ready', flush=True)
    if args.until_stdin_closes:
        sys.stdin.read()
    else:
        threading.Event().wait()


if __name__ == '__main__':
    main()
