#!/usr/bin/env python3
"""Stand-in for the vendor's server (BuildConfig.SITE_BASE, pointed here by -Dtvquiz.server).

It serves, on 127.0.0.1:
  GET  /download/tvquiz.json        the update manifest Updater reads, computed from the apk below
  GET  /download/tvquiz-<code>.apk  a real package com.bellavik.tvquiz, built with aapt at start
  POST /prod-api/api/v1/tvq/renew   the licence server: always refuses ({"code": 403, "msg": ...})
  GET  /h5/                          a plain page standing in for the phone's H5 app
Static files go through python3's http.server.
"""
import argparse, functools, hashlib, http.server, json, os, subprocess, tempfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = '''<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="com.bellavik.tvquiz" android:versionCode="{code}" android:versionName="{name}">
    <application android:label="tvquiz {name}" />
</manifest>
'''


def build(root, base, code, name):
    """Builds the update apk with aapt and writes tvquiz.json from its size and sha256."""
    os.makedirs(os.path.join(root, 'download'))
    os.makedirs(os.path.join(root, 'h5'))
    manifest = os.path.join(root, 'AndroidManifest.xml')
    with open(manifest, 'w') as f:
        f.write(MANIFEST.format(code=code, name=name))
    apk = os.path.join(root, 'download', f'tvquiz-{code}.apk')
    subprocess.run(['aapt', 'package', '-f', '-M', manifest, '-I', FRAMEWORK, '-F', apk], check=True)
    data = open(apk, 'rb').read()
    info = {'versionCode': code, 'versionName': name, 'url': f'{base}/download/tvquiz-{code}.apk',
            'size': len(data), 'sha256': hashlib.sha256(data).hexdigest(), 'notes': f'{name}: stand-in build'}
    with open(os.path.join(root, 'download', 'tvquiz.json'), 'w') as f:
        json.dump(info, f, ensure_ascii=False)
    with open(os.path.join(root, 'h5', 'index.html'), 'w') as f:
        f.write('<!doctype html><meta charset="utf-8"><title>H5</title>'
                '<p>H5 stand-in; the TV is at <b id="tv"></b></p>'
                '<script>tv.textContent = new URLSearchParams(location.search).get("tv")</script>\n')
    print(f'vendor stand-in: update {name} (code {code}), {len(data)} bytes, sha256 {info["sha256"]}', flush=True)


class Handler(http.server.SimpleHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if self.path.split('?')[0] != '/prod-api/api/v1/tvq/renew':
            return self.send_error(404)
        device = json.loads(body or b'{}').get('deviceId')
        print(f'vendor stand-in: renewal asked for device {device}: refused', flush=True)
        out = json.dumps({'code': 403, 'msg': 'renewal refused: no licence server here'}).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(out)))
        self.end_headers()
        self.wfile.write(out)


if __name__ == '__main__':
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=8686)
    ap.add_argument('--code', type=int, default=18)
    ap.add_argument('--name', default='0.5.2')
    a = ap.parse_args()
    base = f'http://127.0.0.1:{a.port}'
    root = tempfile.mkdtemp(prefix='tvquiz-vendor-')
    build(root, base, a.code, a.name)
    http.server.ThreadingHTTPServer(('127.0.0.1', a.port), functools.partial(Handler, directory=root)).serve_forever()
