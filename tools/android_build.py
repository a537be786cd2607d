#!/usr/bin/env python3
"""Android build steps that Maven lacks (run by exec-maven-plugin in generate-sources).

Usage: android_build.py BUILD_DIR ANDROID_ALL_JAR

1. unpacks every AAR that dependency:copy-dependencies put in BUILD_DIR/aars/{main,test}, puts its
   classes.jar and libs/*.jar into BUILD_DIR/classes (test AARs: BUILD_DIR/test-classes) and rewrites the
   aapt2-only syntax of its res/ so that Debian's aapt (v1) reads it;
2. makes BUILD_DIR/framework-extra.apk: package `android` holding, with their real ids, the framework
   resources of android-all's android.R (API 35) that Debian's framework-res.apk (API 29) lacks;
3. links src/main/res with every AAR's res/ (aapt v1): BUILD_DIR/resources.ap_ and the app's R;
4. writes each library's R (the symbols of its R.txt, with the ids of the app's R);
5. writes Robolectric's com/android/tools/test_config.properties.
"""
import glob
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = 'it.torrilia.evotracker_gps'
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
RES = os.path.join(BASE, 'src/main/res')
ASSETS = os.path.join(BASE, 'src/main/assets')


def unzip_jar(data_zip, dest):
    with data_zip as z:
        for info in z.infolist():
            name = info.filename
            if name.endswith('/') or name.endswith('module-info.class') or name == 'META-INF/MANIFEST.MF':
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(z.read(info))


def fix_res(res):
    """Rewrites the aapt2-only syntax of a library's res/ for aapt v1."""
    macros = {}
    for path in glob.glob(os.path.join(res, 'values*/*.xml')):
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding='utf-8').read()):
            macros[m.group(1)] = m.group(2).strip()
    for path in glob.glob(os.path.join(res, '*/*.xml')):
        text = open(path, encoding='utf-8').read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith('values'):
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
            new = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                         r'<item type="dimen" format="fraction" name="\1">\2</item>', new)

            def drop_format(m):
                return re.sub(r'\s+format="[^"]*"', '', m.group(0))
            new = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>',
                         lambda s: re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>', drop_format, s.group(0)), new, flags=re.S)
        else:
            new = new.replace('"@id/', '"@+id/')
        new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def unpack_aars(build):
    res_dirs, packages = [], []
    for kind, classes in (('main', 'classes'), ('test', 'test-classes')):
        for aar in sorted(glob.glob(os.path.join(build, 'aars', kind, '*.aar'))):
            name = os.path.basename(aar)[:-4]
            dest = os.path.join(build, 'aar', name)
            stamp = os.path.join(dest, '.unpacked')
            if not os.path.exists(stamp):
                shutil.rmtree(dest, ignore_errors=True)
                with zipfile.ZipFile(aar) as z:
                    z.extractall(dest)
                if os.path.isdir(os.path.join(dest, 'res')):
                    fix_res(os.path.join(dest, 'res'))
                open(stamp, 'w').close()
            out = os.path.join(build, classes)
            jar_stamp = os.path.join(out, '.aar-' + name)
            if not os.path.exists(jar_stamp):
                os.makedirs(out, exist_ok=True)
                for jar in [os.path.join(dest, 'classes.jar')] + glob.glob(os.path.join(dest, 'libs', '*.jar')):
                    if os.path.exists(jar):
                        unzip_jar(zipfile.ZipFile(jar), out)
                open(jar_stamp, 'w').close()
            if kind == 'main':
                res = os.path.join(dest, 'res')
                if os.path.isdir(res) and os.listdir(res):
                    res_dirs.append(res)
                rtxt = os.path.join(dest, 'R.txt')
                manifest = os.path.join(dest, 'AndroidManifest.xml')
                if os.path.exists(rtxt) and os.path.getsize(rtxt) and os.path.exists(manifest):
                    pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
                    if pkg:
                        packages.append((pkg.group(1), rtxt))
    return res_dirs, packages


VALUE_OF = {
    'color': '<color name="{0}">#ff808080</color>',
    'dimen': '<dimen name="{0}">0dp</dimen>',
    'string': '<string name="{0}">{0}</string>',
    'integer': '<integer name="{0}">0</integer>',
    'bool': '<bool name="{0}">false</bool>',
    'id': '<item type="id" name="{0}"/>',
    'style': '<style name="{0}"/>',
    'drawable': '<drawable name="{0}">#00000000</drawable>',
    'attr': '<attr name="{0}"/>',
}


def framework_extra(build, android_all):
    """An include apk with the API 30-35 framework resources that framework-res.apk (API 29) lacks."""
    apk = os.path.join(build, 'framework-extra.apk')
    if os.path.exists(apk):
        return apk
    have = set()
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK_RES], capture_output=True, text=True).stdout
    for m in re.finditer(r'spec resource 0x[0-9a-f]+ android:(\w+)/(\S+):', dump):
        have.add((m.group(1), m.group(2)))
    work = os.path.join(build, 'framework-extra')
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(os.path.join(work, 'res', 'values'))
    publics, defs = [], []
    for rtype in VALUE_OF:
        out = subprocess.run(['javap', '-constants', '-cp', android_all, 'android.R$' + rtype],
                             capture_output=True, text=True).stdout
        for m in re.finditer(r'public static final int (\w+) = (-?\d+);', out):
            name, rid = m.group(1), int(m.group(2)) & 0xffffffff
            if rtype == 'style':
                name = name.replace('_', '.')
            if (rtype, name) in have or (rid >> 24) != 1:
                continue
            publics.append(f'<public type="{rtype}" name="{name}" id="0x{rid:08x}"/>')
            defs.append(VALUE_OF[rtype].format(name))
    with open(os.path.join(work, 'res', 'values', 'values.xml'), 'w') as f:
        f.write('<resources>\n' + '\n'.join(defs) + '\n</resources>\n')
    with open(os.path.join(work, 'res', 'values', 'public.xml'), 'w') as f:
        f.write('<resources>\n' + '\n'.join(publics) + '\n</resources>\n')
    with open(os.path.join(work, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run(['aapt', 'package', '-f', '-x', '-M', os.path.join(work, 'AndroidManifest.xml'),
         '-S', os.path.join(work, 'res'), '-F', apk])
    return apk


def run(cmd):
    p = subprocess.run(cmd, capture_output=True, text=True)
    lines = [l for l in (p.stdout + p.stderr).splitlines()
             if l.strip() and 'ResourceType' not in l and not l.startswith('    ')]
    if p.returncode != 0:
        sys.stderr.write((p.stdout + p.stderr)[-20000:])
        sys.exit('aapt failed: ' + ' '.join(cmd[:3]))
    for l in lines[:20]:
        if 'warning' in l.lower() and 'No default translation' not in l and 'Package not found' not in l:
            print(l)


def inputs_hash(res_dirs, extra):
    h = hashlib.sha1()
    for path in [MANIFEST] + [p for d in [RES, ASSETS] if os.path.isdir(d)
                              for p in sorted(glob.glob(os.path.join(d, '**'), recursive=True))]:
        if os.path.isfile(path):
            st = os.stat(path)
            h.update(f'{path}:{st.st_mtime_ns}:{st.st_size}\n'.encode())
    h.update('\n'.join(res_dirs + [extra]).encode())
    h.update(open(__file__, 'rb').read())
    return h.hexdigest()


def library_r(gen, packages, app_rtxt):
    ids, arrays = {}, {}
    for line in open(app_rtxt, encoding='utf-8'):
        parts = line.split(' ', 3)
        if parts[0] == 'int':
            ids[(parts[1], parts[2])] = parts[3].strip()
        else:
            arrays[parts[2]] = parts[3].strip()
    by_pkg = {}
    for pkg, rtxt in packages:
        if pkg != APP_PACKAGE:
            by_pkg.setdefault(pkg, set()).update(l.strip() for l in open(rtxt, encoding='utf-8') if l.strip())
    for pkg, lines in by_pkg.items():
        types = {}
        for line in lines:
            kind, rtype, name = line.split(' ', 3)[:3]
            if kind == 'int[]':
                if name in arrays:
                    types.setdefault(rtype, {})[name] = 'public static int[] %s = %s;' % (name, arrays[name])
            elif (rtype, name) in ids:
                types.setdefault(rtype, {})[name] = 'public static int %s = %s;' % (name, ids[(rtype, name)])
        out = os.path.join(gen, *pkg.split('.'))
        os.makedirs(out, exist_ok=True)
        with open(os.path.join(out, 'R.java'), 'w') as f:
            f.write(f'package {pkg};\n\npublic final class R {{\n')
            for rtype in sorted(types):
                f.write(f'  public static final class {rtype} {{\n')
                for name in sorted(types[rtype]):
                    f.write('    ' + types[rtype][name] + '\n')
                f.write('  }\n')
            f.write('}\n')


def main():
    build, android_all = os.path.abspath(sys.argv[1]), sys.argv[2]
    res_dirs, packages = unpack_aars(build)
    extra = framework_extra(build, android_all)
    gen = os.path.join(build, 'generated-sources', 'r')
    stamp = os.path.join(build, 'resources.stamp')
    digest = inputs_hash(res_dirs, extra)
    if not (os.path.exists(stamp) and open(stamp).read() == digest and os.path.exists(os.path.join(build, 'resources.ap_'))):
        shutil.rmtree(gen, ignore_errors=True)
        os.makedirs(gen)
        rdir = os.path.join(build, 'rtxt')
        os.makedirs(rdir, exist_ok=True)
        cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', MANIFEST, '-I', FRAMEWORK_RES, '-I', extra, '-J', gen, '--output-text-symbols', rdir,
               '-F', os.path.join(build, 'resources.ap_')]
        for d in ([RES] if os.path.isdir(RES) else []) + res_dirs:
            cmd += ['-S', d]
        if os.path.isdir(ASSETS):
            cmd += ['-A', ASSETS]
        run(cmd)
        library_r(gen, packages, os.path.join(rdir, 'R.txt'))
        open(stamp, 'w').write(digest)
    props = os.path.join(build, 'generated-test-resources', 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\n'
                f'android_merged_assets={ASSETS}\n'
                f'android_resource_apk={os.path.join(build, "resources.ap_")}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    main()
