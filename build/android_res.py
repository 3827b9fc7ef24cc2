# Unpacks the AARs, rewrites their res/ for Debian's aapt 1, runs aapt, writes R classes and Robolectric's test config.
import io, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

T = os.path.abspath('target')
W, GEN = f'{T}/android', f'{T}/generated-sources/r'
NS = {'android': 'http://schemas.android.com/apk/res/android', 'app': 'http://schemas.android.com/apk/res-auto',
      'aapt': 'http://schemas.android.com/aapt', 'tools': 'http://schemas.android.com/tools'}
for p, u in NS.items():
    ET.register_namespace(p, u)


def unpack(data, out):
    with zipfile.ZipFile(io.BytesIO(data)) as j:
        for n in j.namelist():
            if not (n.endswith('/') or n.endswith('module-info.class') or re.match(r'META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$', n)):
                os.makedirs(os.path.dirname(f'{out}/{n}'), exist_ok=True)
                with open(f'{out}/{n}', 'wb') as f:
                    f.write(j.read(n))


def split_inline(path, res, qual, name):
    # each <aapt:attr> child goes to its own file, named by the parent's attribute
    tree, k = ET.parse(path), 0
    for parent in list(tree.iter()):
        for a in parent.findall(f'{{{NS["aapt"]}}}attr'):
            kind = {'vector': 'drawable', 'objectAnimator': 'animator'}[a[0].tag]
            os.makedirs(f'{res}/{kind}{qual}', exist_ok=True)
            ET.ElementTree(a[0]).write(f'{res}/{kind}{qual}/{name}__{k}.xml', encoding='utf-8', xml_declaration=True)
            pre, attr = a.get('name').split(':')
            parent.set(f'{{{NS[pre]}}}{attr}', f'@{kind}/{name}__{k}')
            parent.remove(a)
            k += 1
    tree.write(path, encoding='utf-8', xml_declaration=True)


def rewrite(z, out):
    for n in z.namelist():
        m = re.match(r'res/(([a-z]+)[^/]*)/([^/]+)$', n)
        v = m and re.search(r'-v(\d+)$', m[1])
        if not m or v and int(v[1]) >= 30:
            continue
        folder, kind, file = m.groups()
        data = z.read(n)
        if file.endswith('.xml'):
            s = re.sub(r'@macro/(\w+)', lambda m: macros[m[1]], data.decode('utf-8'))
            if kind == 'values':
                s = re.sub(r'<macro\b[^>]*>[^<]*</macro>', '', s)
                s = re.sub(r'<id\b([^>]*?)/>', r'<item type="id"\1/>', s)
                s = re.sub(r'<dimen( name="\w+")>([^<]*%)</dimen>', r'<item type="dimen" format="fraction"\1>\2</item>', s)
                s = re.sub(r'<attr name="android:lStar"\s*/>', '', s)
                s = re.sub(r'(<attr) format="[^"]*"( name="android:\w+")', r'\1\2', s)
            elif kind == 'layout':
                s = s.replace('"@id/', '"@+id/')
            data = s.encode('utf-8')
        os.makedirs(f'{out}/{folder}', exist_ok=True)
        with open(f'{out}/{folder}/{file}', 'wb') as f:
            f.write(data)
        if b'http://schemas.android.com/aapt' in data:
            split_inline(f'{out}/{folder}/{file}', out, folder[len(kind):], file[:-4])


for d in (W, GEN):
    shutil.rmtree(d, ignore_errors=True)
aars, macros = [], {}
for scope in os.listdir(f'{T}/aar'):
    for a in sorted(os.listdir(f'{T}/aar/{scope}')):
        z = zipfile.ZipFile(f'{T}/aar/{scope}/{a}')
        for n in z.namelist():
            if n == 'classes.jar' or re.match(r'libs/.+\.jar$', n):
                unpack(z.read(n), f'{T}/test-classes' if scope == 'test' else f'{T}/classes')
        if scope != 'test':
            aars.append((a[:-4], z))
            for n in z.namelist():
                if n.startswith('res/values'):
                    macros.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', z.read(n).decode('utf-8')))
while any('@macro/' in v for v in macros.values()):
    macros = {k: re.sub(r'@macro/(\w+)', lambda m: macros[m[1]], v) for k, v in macros.items()}

res, libs = [], {}
for name, z in aars:
    if any(n.startswith('res/') and not n.endswith('/') for n in z.namelist()):
        rewrite(z, f'{W}/res/{name}')
        res += ['-S', f'{W}/res/{name}']
    if 'R.txt' in z.namelist() and z.read('R.txt').strip():
        pkg = re.search(rb'package="([\w.]+)"', z.read('AndroidManifest.xml'))[1].decode()
        libs.setdefault(pkg, []).extend(z.read('R.txt').decode().splitlines())

os.makedirs(GEN)
r = subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', 'src/main/AndroidManifest.xml',
                    '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', 'src/main/res', *res,
                    '-J', GEN, '-F', f'{W}/resources.ap_', '--output-text-symbols', W], capture_output=True, text=True)
if r.returncode:
    sys.exit(f'aapt failed ({r.returncode}):\n{r.stdout}{r.stderr}')

# one R per library package, with the ids aapt gave; names aapt lacks (API 30+ only) get 0
ids = {tuple(l.split(' ', 3)[1:3]): l.split(' ', 3)[3].strip() for l in open(f'{W}/R.txt')}
for pkg, lines in libs.items():
    body = {}
    for l in lines:
        t, kind, name, _ = l.split(' ', 3)
        val = ids.get((kind, name)) or ids.get((kind, name.replace('_android_lStar', '_lStar')))
        val = ('new int[] ' + (val or '{}')) if t == 'int[]' else val or '0'
        body.setdefault(kind, []).append(f'    public static {t} {name} = {val};\n')
    os.makedirs(f'{GEN}/{pkg.replace(".", "/")}')
    with open(f'{GEN}/{pkg.replace(".", "/")}/R.java', 'w') as f:
        f.write(f'package {pkg};\n\npublic final class R {{\n' + ''.join(
            f'  public static final class {k} {{\n{"".join(v)}  }}\n' for k, v in body.items()) + '}\n')

os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as f:
    f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
            f'android_resource_apk={W}/resources.ap_\nandroid_custom_package=yt.xem.cyveto\n')
