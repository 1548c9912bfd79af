#!/usr/bin/env python3
"""Stand-in for the TV's adbd (network debugging on 127.0.0.1:5555), which LocalAdb talks to.

It speaks the CNXN / AUTH / OPEN / WRTE / OKAY / CLSE packets. A key it doesn't know is allowed once,
as a parent would on the TV, when the client sends it (AUTH RSAPUBLICKEY); after that each connection
must sign the AUTH token with an allowed key. `echo ...` answers its text; any other command
(input keyevent KEYCODE_SLEEP, reboot -p) is only recorded and printed, never run here.
"""
import argparse, base64, os, socketserver, struct, threading

CNXN, AUTH, OPEN, OKAY, CLSE, WRTE = (struct.unpack('<I', w)[0] for w in (b'CNXN', b'AUTH', b'OPEN', b'OKAY', b'CLSE', b'WRTE'))
TOKEN, SIGNATURE, RSAPUBLICKEY = 1, 2, 3
VERSION, MAX_DATA = 0x01000000, 4096
SHA1_PREFIX = bytes.fromhex('3021300906052b0e03021a05000414')

allowed = []          # (modulus, exponent) of the keys the parent allowed
lock = threading.Lock()


def parse_key(blob):
    """The adb public key: word count, n0inv, modulus and rr as little-endian 32-bit words, exponent."""
    raw = base64.b64decode(blob.split(b'\0')[0].split(b' ')[0])
    words = struct.unpack_from('<I', raw, 0)[0]
    n = int.from_bytes(raw[8:8 + 4 * words], 'little')
    e = struct.unpack_from('<I', raw, 8 + 8 * words)[0]
    return n, e


def signed_by(key, token, sig):
    n, e = key
    size = (n.bit_length() + 7) // 8
    t = SHA1_PREFIX + token
    block = b'\0\1' + b'\xff' * (size - len(t) - 3) + b'\0' + t
    return pow(int.from_bytes(sig, 'big'), e, n) == int.from_bytes(block, 'big')


class Adbd(socketserver.BaseRequestHandler):
    def send(self, cmd, a0, a1, data=b''):
        head = struct.pack('<6I', cmd, a0, a1, len(data), sum(data) & 0xFFFFFFFF, cmd ^ 0xFFFFFFFF)
        self.request.sendall(head + data)

    def read(self):
        head = self.recv(24)
        cmd, a0, a1, n, _, magic = struct.unpack('<6I', head)
        if magic != cmd ^ 0xFFFFFFFF:
            raise ValueError('bad magic')
        return cmd, a0, a1, self.recv(n)

    def recv(self, n):
        buf = b''
        while len(buf) < n:
            part = self.request.recv(n - len(buf))
            if not part:
                raise EOFError
            buf += part
        return buf

    def handle(self):
        try:
            self.session()
        except (EOFError, ConnectionError, ValueError):
            pass

    def session(self):
        cmd, *_ = self.read()
        if cmd != CNXN:
            return
        token = os.urandom(20)
        self.send(AUTH, TOKEN, 0, token)
        while True:
            cmd, a0, _, data = self.read()
            if cmd != AUTH:
                continue
            if a0 == SIGNATURE:
                with lock:
                    ok = any(signed_by(k, token, data) for k in allowed)
                if ok:
                    print('adbd stand-in: signature of an allowed key', flush=True)
                    break
                token = os.urandom(20)
                self.send(AUTH, TOKEN, 0, token)
            elif a0 == RSAPUBLICKEY:
                with lock:
                    allowed.append(parse_key(data))
                print('adbd stand-in: new key allowed, as the parent would on the TV', flush=True)
                break
        self.send(CNXN, VERSION, MAX_DATA, b'device::ro.product.name=tv;\0')
        while True:
            cmd, local, _, data = self.read()
            if cmd == OPEN:
                self.shell(local, data.rstrip(b'\0').decode())

    def shell(self, local, service):
        me = 7
        self.send(OKAY, me, local)
        cmd = service.removeprefix('shell:')
        if cmd.startswith('echo '):
            print(f'adbd stand-in: shell {cmd!r}', flush=True)
            self.send(WRTE, me, local, (cmd[5:] + '\n').encode())
            self.read()  # the client's OKAY
        else:
            print(f'adbd stand-in: recorded, not run: {cmd!r}', flush=True)
        self.send(CLSE, me, local)


if __name__ == '__main__':
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=5555)
    a = ap.parse_args()
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    print(f'adbd stand-in on 127.0.0.1:{a.port}', flush=True)
    socketserver.ThreadingTCPServer(('127.0.0.1', a.port), Adbd).serve_forever()
