#!/usr/bin/env python3
"""Stand-in for the maker's servers that the app names by .example host names (a small working
replacement; it serves on 127.0.0.1 only, from the data files beside it):
  port 80   (catalogue-host.example, config.example, config-server.example, updates.example,
             downloads.example): the device catalogue /havacatalogue?HAVA_name= / ?HAVA_ID=
             (devices.txt), the country config /Feature/*CountryConfig.xml (CountryConfig.xml),
             the IR-code version /IR/IRversion.xml and files /IR/IRxml.zip (IRxml/), and the
             trial list /web/TrialVulkanoList.xml (TrialList.xml);
  port 7080 (listings-host.example): the listings server /currenttime, /xmlquery (answers
             gzip-compressed, from listings.json, filtered by the query's parameters) and
             /sourcelogos (update date, and a zip of plain channel-logo images).
Usage: maker_servers.py [--port 80] [--listings-port 7080] [--until-stdin-closes]; prints "ready"
once both listen (tests start it through src/test/java/host/MakerServers.java).
"""
import argparse, datetime, gzip, io, json, os, secrets, socket, struct, sys, threading, zipfile, zlib
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs
from xml.sax.saxutils import escape, quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCE_TYPES = {'Cable': 1, 'Satellite': 2, 'Sat': 2, 'Ota': 3, 'Digital': 4}


def data_file(name):
    with open(os.path.join(HERE, name), 'rb') as f:
        return f.read()


def load_devices():
    devices = {}
    for line in data_file('devices.txt').decode().splitlines():
        parts = line.split()
        if parts and not parts[0].startswith('#'):
            devices[parts[0]] = (parts[1], [p.split(':') for p in parts[2:]])
    return devices


def peer_digest(addresses):
    # Per record: type 2 (IPv4), flags, port, address, 8 unused bytes, in hex, padded to 256 chars
    out = ''
    for ip, port in addresses:
        record = '%02x%02x%04x%s%016x' % (2, 0, int(port), socket.inet_aton(ip).hex(), 0)
        out += record.ljust(256, '0')
    return out


def catalogue(query):
    devices = load_devices()
    if 'HAVA_name' in query:
        found = devices.get(query['HAVA_name'][0])
        return found and 'ID %s\n%s' % (found[0], peer_digest(found[1]))
    for device_id, addresses in devices.values():
        if device_id == query.get('HAVA_ID', [''])[0]:
            return 'nonce %s\n%s' % (secrets.token_hex(16), peer_digest(addresses))
    return None


def attrs(pairs):
    return ''.join(' %s=%s' % (k, quoteattr(str(v))) for k, v in pairs)


def channel_attrs(c):
    return attrs((k, c[k]) for k in ('prgSvcId', 'sourceId', 'sourceName', 'channelNum', 'offset', 'callLetters', 'imageId'))


def program_attrs(p, day):
    return attrs([('TMSId', p['TMSId']), ('airDuration', p['airDuration']), ('airTime', p['airTime'] + ':00'),
                  ('date', day.isoformat()), ('genre', p['genre']), ('name', p['name']),
                  ('progType', p['progType']), ('showcardId', p['showcardId'])])


def airs_at(p, moment):
    start = datetime.datetime.combine(moment.date(), datetime.time.fromisoformat(p['airTime']))
    length = datetime.timedelta(hours=int(p['airDuration'][2:4]), minutes=int(p['airDuration'][5:7]))
    return start <= moment < start + length


def lineup(data, params):
    # Channels of the headend (all when none is given) within the chosen tiers (all when empty)
    tiers = [t for t in params.get('tiers', '').split(',') if t]
    headend = params.get('headendId', '')
    return [c for c in data['channels'] if (not headend or headend in c['headends'])
            and (not tiers or str(c['tier']) in tiers)]


def xmlquery(op, params):
    data = json.loads(data_file('listings.json'))
    today = datetime.datetime.now(datetime.timezone.utc).date()
    kind = next((v for k, v in SOURCE_TYPES.items() if k in op), 0)
    body = []
    if op.startswith('select') and op.endswith('Sources'):
        body = ['<channel%s/>' % channel_attrs(c) for c in lineup(data, params)]
    elif op == 'selectPrograms':
        body = ['<program%s/>' % program_attrs(p, day) for day in (today, today + datetime.timedelta(days=1))
                for p in data['programs'] if p['prgSvcId'] == params.get('prgSvcId')]
    elif op == 'selectProgramDetail':
        for p in data['programs']:
            if p['TMSId'] == params.get('TMSId'):
                e = p['episodeinfo']
                cast = ''.join('<member nameId=%s><first>%s</first><last>%s</last></member>'
                               % (quoteattr(n), escape(f), escape(l)) for f, l, n in p['cast'])
                body.append('<programDetail><desc>%s</desc><cast>%s</cast><episodeinfo%s>%s</episodeinfo></programDetail>'
                            % (escape(p['desc']), cast, attrs((k, e[k]) for k in ('season', 'episode', 'rating')), escape(e['title'])))
    elif op.startswith('search') and op.endswith('ByDatetime'):
        moment = datetime.datetime.strptime(params.get('datetime', ''), '%Y-%m-%d %H:%M')
        for c in lineup(data, params):
            for p in data['programs']:
                if p['prgSvcId'] == c['prgSvcId'] and airs_at(p, moment):
                    body.append('<event%s%s/>' % (channel_attrs(c), program_attrs(p, moment.date())))
    elif op.startswith('search') and op.endswith('ByKeyword'):
        word, limit = params.get('keyword', '').lower(), int(params.get('limit') or 0) or None
        channels = lineup(data, params)
        found = [(p, c) for p in data['programs'] if word and word in p['name'].lower()
                 for c in channels if c['prgSvcId'] == p['prgSvcId']][:limit]
        for name in dict.fromkeys(p['name'] for p, c in found):
            body.append('<event_group name=%s>%s</event_group>' % (quoteattr(name), ''.join(
                '<event%s%s/>' % (channel_attrs(c), program_attrs(p, today)) for p, c in found if p['name'] == name)))
    elif op == 'selectHeadends':
        body = ['<headend%s/>' % attrs((k, h[k]) for k in ('headendId', 'name', 'msoId', 'msoName'))
                for h in data['headends'] if params.get('zip') in h['zips']
                and str(h['providerType']) == params.get('providerType')]
    elif op.startswith('select') and op.endswith('Devices'):
        body = ['<device%s/>' % attrs([('name', n), ('type', t)]) for h in data['headends']
                if h['headendId'] == params.get('headendId') for n, t in h['devices']]
    elif op == 'selectTiers':
        body = ['<tier id="%d">%s</tier>' % (i, escape(n)) for i, n in data['tiers']]
    elif op == 'selectProviderTypes':
        body = ['<provider id="%d">%s</provider>' % (i, escape(n)) for i, n in data['providerTypes']]
    elif op.startswith('select') and op.endswith('Providers'):
        msos = {h['msoId']: h['msoName'] for h in data['headends']
                if params.get('zip') in h['zips'] and h['providerType'] == kind}
        body = ['<provider id=%s>%s</provider>' % (quoteattr(i), escape(n)) for i, n in msos.items()]
    elif op == 'validateZip':
        valid = any(params.get('zip') in h['zips'] for h in data['headends'])
        body = ['<status>%s</status>' % ('VALID' if valid else 'INVALID')]
    else:
        return None
    return '<?xml version="1.0" encoding="UTF-8"?><response>%s</response>' % ''.join(body)


def png(width, height, rgb):
    def chunk(kind, payload):
        return struct.pack('>I', len(payload)) + kind + payload + struct.pack('>I', zlib.crc32(kind + payload))
    rows = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def zipped(entries):
    out = io.BytesIO()
    with zipfile.ZipFile(out, 'w') as z:
        for name, payload in entries:
            z.writestr(name, payload)
    return out.getvalue()


def sourcelogos(query):
    data = json.loads(data_file('listings.json'))
    if query.get('fetch') == ['images']:
        colours = [(200, 40, 40), (40, 140, 40), (40, 60, 200), (200, 160, 20)]
        return 'application/zip', zipped(
            (c['imageId'] + suffix, png(w, h, colours[i % len(colours)]))
            for i, c in enumerate(data['channels']) for suffix, w, h in (('.png', 48, 48), ('_92X36.png', 92, 36)))
    return 'text/xml', ('<?xml version="1.0" encoding="UTF-8"?><sourcelogos><region>%s</region>'
                        '<lastUpdateDate>%s</lastUpdateDate></sourcelogos>' % (data['region'], data['lastUpdateDate'])).encode()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def log_message(self, *args):
        pass

    def reply(self, status, kind=None, payload=b''):
        self.send_response(status)
        if kind:
            self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        answer = self.server.route(url.path, query)
        if answer is None:
            self.reply(404)
        elif answer == 204:
            self.reply(204)
        else:
            self.reply(200, *answer)


def main_routes(path, query):
    if path == '/havacatalogue':
        text = catalogue(query)
        return 204 if text is None else ('text/plain', text.encode())
    files = {'/Feature/OemCountryConfig.xml': 'CountryConfig.xml', '/Feature/DefaultCountryConfig.xml': 'CountryConfig.xml',
             '/Feature/VulkanoCountryConfig.xml': 'CountryConfig.xml', '/IR/IRversion.xml': 'IRversion.xml',
             '/web/TrialVulkanoList.xml': 'TrialList.xml'}
    if path in files:
        return 'text/xml', data_file(files[path])
    if path == '/IR/IRxml.zip':
        folder = os.path.join(HERE, 'IRxml')
        # the folder's own entry first, as zip tools write it
        return 'application/zip', zipped([('IRxml/', b'')] + [('IRxml/' + n, data_file(os.path.join('IRxml', n))) for n in sorted(os.listdir(folder))])
    return None


def listings_routes(path, query):
    if path == '/currenttime':
        return 'text/plain', datetime.datetime.now(datetime.timezone.utc).strftime('%Y-%m-%d %H:%M:%S').encode()
    if path == '/xmlquery':
        root = ET.fromstring(query.get('xmlq', [''])[0])
        params = dict(root.find('queryparam').attrib) if root.find('queryparam') is not None else {}
        text = xmlquery(root.get('operation', ''), params)
        return None if text is None else ('application/octet-stream', gzip.compress(text.encode()))
    if path == '/sourcelogos':
        return sourcelogos(query)
    return None


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, port, route):
        self.route = route
        super().__init__(('127.0.0.1', port), Handler, bind_and_activate=False)
        # Several test runs may serve the same files side by side
        self.socket.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEPORT, 1)
        self.server_bind()
        self.server_activate()


if __name__ == '__main__':
    args = argparse.ArgumentParser()
    args.add_argument('--port', type=int, default=80)
    args.add_argument('--listings-port', type=int, default=7080)
    args.add_argument('--until-stdin-closes', action='store_true')
    options = args.parse_args()
    servers = [Server(options.port, main_routes), Server(options.listings_port, listings_routes)]
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print('ready', flush=True)
    # A test's stand-in ends with the test JVM, even when that is killed
    sys.stdin.read() if options.until_stdin_closes else threading.Event().wait()
