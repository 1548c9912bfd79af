#!/usr/bin/env python3
"""Stand-in for the bank catalog host that Config.catalogUrl points at.

At start it writes a few small banks of each kind (questions as bank.json and as a zip holding an
image, poems, chars) and catalog.json listing them with the size and sha256 of the files it serves;
python3's http.server serves them on 127.0.0.1. Point the TV at it with PUT /api/config
{"catalogUrl": "http://127.0.0.1:8687/catalog.json", ...}.
"""
import argparse, base64, functools, hashlib, http.server, io, json, os, tempfile, zipfile

# a 1x1 PNG for the zip bank's picture question
DOT_PNG = base64.b64decode('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC')

BANKS = [
    dict(id='stub-animals', name='动物常识', subject='science', grades=['K3', 'G1'], questions=[
        dict(id='q1', text='哪种动物会下蛋？', options=['鸡', '狗', '猫', '牛'], answer=0),
        dict(id='q2', text='熊猫最爱吃什么？', options=['竹子', '鱼', '肉', '草莓'], answer=0),
        dict(id='q3', text='哪种动物生活在水里？', options=['鸟', '鱼', '马', '羊'], answer=1),
    ]),
    dict(id='stub-shapes', name='认图形', subject='math', grades=['K2'], questions=[
        dict(id='dot', text='图里是什么颜色？', image='img/dot.png', options=['白色', '黑色', '红色'], answer=0),
        dict(id='tri', text='三角形有几条边？', options=['2', '3', '4'], answer=1),
    ]),
    dict(id='stub-poems', name='古诗', subject='chinese', kind='poems', grades=['G1', 'G2'], poems=[
        dict(id='p1', title='静夜思', author='李白', dynasty='唐', grade='G1', term=1,
             lines=['床前明月光', '疑是地上霜', '举头望明月', '低头思故乡']),
        dict(id='p2', title='春晓', author='孟浩然', dynasty='唐', grade='G1', term=1,
             lines=['春眠不觉晓', '处处闻啼鸟', '夜来风雨声', '花落知多少']),
        dict(id='p3', title='登鹳雀楼', author='王之涣', dynasty='唐', grade='G1', term=2,
             lines=['白日依山尽', '黄河入海流', '欲穷千里目', '更上一层楼']),
        dict(id='p4', title='咏鹅', author='骆宾王', dynasty='唐', grade='G1', term=1,
             lines=['鹅鹅鹅', '曲项向天歌', '白毛浮绿水', '红掌拨清波']),
    ]),
    dict(id='stub-chars', name='识字', subject='chinese', kind='chars', grades=['K3', 'G1'], chars=[
        dict(c='山', py='shān', words=['大山', '山水'], alt=['sān', 'shàn', 'sháng'], grade='K3'),
        dict(c='水', py='shuǐ', words=['喝水', '水果'], alt=['suǐ', 'shuí', 'shuì'], grade='K3'),
        dict(c='火', py='huǒ', words=['火车', '大火'], alt=['huō', 'fǒ', 'huò'], grade='G1', term=1),
        dict(c='木', py='mù', words=['树木', '木头'], alt=['mū', 'nù', 'mǔ'], grade='G1', term=1),
    ]),
]


def build(root, base):
    files = {}
    for b in BANKS:
        data = json.dumps(b, ensure_ascii=False, indent=1).encode()
        if any(q.get('image') for q in b.get('questions', [])):
            buf = io.BytesIO()
            with zipfile.ZipFile(buf, 'w') as z:
                z.writestr('bank.json', data)
                z.writestr('img/dot.png', DOT_PNG)
            files[b['id'] + '.zip'] = (b, buf.getvalue())
        else:
            files[b['id'] + '.json'] = (b, data)
    os.makedirs(os.path.join(root, 'banks'))
    entries = []
    for name, (b, data) in files.items():
        with open(os.path.join(root, 'banks', name), 'wb') as f:
            f.write(data)
        kind = b.get('kind', 'questions')
        entries.append(dict(id=b['id'], name=b['name'], subject=b['subject'], grades=b['grades'], kind=kind,
                            version=1, count=len(b.get(kind, [])), size=len(data),
                            sha256=hashlib.sha256(data).hexdigest(), url=name))
    with open(os.path.join(root, 'catalog.json'), 'w') as f:
        json.dump(dict(schema=1, updatedAt='stand-in', baseUrl=base + '/banks/', banks=entries), f, ensure_ascii=False)
    for e in entries:
        print(f"catalog stand-in: {e['id']} ({e['kind']}) {e['url']} {e['size']} bytes", flush=True)


if __name__ == '__main__':
    ap = argparse.ArgumentParser()
    ap.add_argument('--port', type=int, default=8687)
    a = ap.parse_args()
    root = tempfile.mkdtemp(prefix='tvquiz-catalog-')
    build(root, f'http://127.0.0.1:{a.port}')
    http.server.ThreadingHTTPServer(('127.0.0.1', a.port), functools.partial(
        http.server.SimpleHTTPRequestHandler, directory=root)).serve_forever()
