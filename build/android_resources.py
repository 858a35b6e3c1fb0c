#!/usr/bin/env python3
"""Android library and resource step of the Maven build (there is no Android Gradle plugin here).

Usage: android_resources.py <project dir> <target dir>

1. Unpacks every AAR and apklib that Maven copied to <target>/android-libs: the classes (classes.jar,
   libs/*.jar) go to <target>/classes, so that javac and the tests see them; an apklib's sources go
   to <target>/generated-sources/apklib.
2. Links the app's res (first, so that it wins) with the libraries' res with Debian's aapt against
   framework-res.apk: <target>/resources.ap_ and the app's R with final ids.
3. Writes an R class for every library package, with the ids of the linked resources.
4. Writes com/android/tools/test_config.properties, which Robolectric reads to load the app.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "tv.lanvalix.unicableclient"

project, target = sys.argv[1], sys.argv[2]
libs_dir = os.path.join(target, "android-libs")
work = os.path.join(target, "android-work")
classes = os.path.join(target, "classes")
gen_r = os.path.join(target, "generated-sources", "r")
gen_apklib = os.path.join(target, "generated-sources", "apklib")
manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
app_res = os.path.join(project, "src", "main", "res")
app_assets = os.path.join(project, "src", "main", "assets")
ap_file = os.path.join(target, "resources.ap_")
stamp = os.path.join(work, "stamp")


def newest(*paths):
    latest = 0
    for path in paths:
        if os.path.isfile(path):
            latest = max(latest, os.path.getmtime(path))
        for root, dirs, files in os.walk(path):
            for name in dirs + files:
                latest = max(latest, os.path.getmtime(os.path.join(root, name)))
    return latest


def fix_values(text, in_styleable_fix):
    # aapt v1 knows no <id name=".."/> element.
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    if in_styleable_fix:
        # A framework attr inside a declare-styleable may not be given a format again.
        text = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
        text = re.sub(r'(<attr)\s+format="[^"]*"(\s+name="android:[^"]+")', r'\1\2', text)
    # android:lStar is newer than the API 29 framework: declare it as a local attr.
    text = text.replace('<attr name="android:lStar"/>', '<attr name="lStar"/>')
    return text


def copy_res(src, dst):
    """Copies a library's res, rewritten so that aapt v1 accepts it."""
    for root, _, files in os.walk(src):
        rel = os.path.relpath(root, src)
        folder = rel.split(os.sep)[0]
        api = re.search(r"-v(\d+)$", folder)
        if api and int(api.group(1)) > 29:
            continue
        os.makedirs(os.path.join(dst, rel), exist_ok=True)
        for name in files:
            with open(os.path.join(root, name), "rb") as f:
                data = f.read()
            if name.endswith(".xml") and folder.startswith("values"):
                data = fix_values(data.decode("utf-8"), True).encode("utf-8")
            with open(os.path.join(dst, rel, name), "wb") as f:
                f.write(data)


def extract_jar(jar_bytes_or_path, dest):
    with zipfile.ZipFile(jar_bytes_or_path) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry == "module-info.class" or entry.startswith("META-INF/versions/"):
                continue
            if re.match(r"META-INF/.*\.(SF|RSA|DSA|MF)$", entry):
                continue
            out = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def unpack_libraries():
    libraries = []
    for archive in sorted(os.listdir(libs_dir)):
        if not archive.endswith((".aar", ".apklib")):
            continue
        name = archive.rsplit(".", 1)[0]
        out = os.path.join(work, "libs", name)
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(libs_dir, archive)) as z:
            z.extractall(out)
        jars = [os.path.join(out, "classes.jar")]
        if os.path.isdir(os.path.join(out, "libs")):
            jars += [os.path.join(out, "libs", j) for j in sorted(os.listdir(os.path.join(out, "libs")))
                     if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                extract_jar(jar, classes)
        if archive.endswith(".apklib") and os.path.isdir(os.path.join(out, "src")):
            shutil.copytree(os.path.join(out, "src"), gen_apklib, dirs_exist_ok=True)
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        res = None
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            res = os.path.join(work, "res", name)
            shutil.rmtree(res, ignore_errors=True)
            copy_res(os.path.join(out, "res"), res)
        libraries.append((name, package, out, res))
    return libraries


def undeclared_ids(res_dirs):
    """Ids that library files reference as @id/x: declared in a lowest-priority values file."""
    ids = set()
    for res in res_dirs:
        for root, _, files in os.walk(res):
            for name in files:
                if name.endswith(".xml"):
                    with open(os.path.join(root, name), encoding="utf-8", errors="replace") as f:
                        ids.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', f.read()))
    extra = os.path.join(work, "extra-res")
    os.makedirs(os.path.join(extra, "values"), exist_ok=True)
    with open(os.path.join(extra, "values", "ids.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for i in sorted(ids):
            f.write('    <item type="id" name="%s"/>\n' % i)
        f.write("</resources>\n")
    return extra


def merge_assets(libraries):
    merged = os.path.join(work, "assets")
    shutil.rmtree(merged, ignore_errors=True)
    os.makedirs(merged)
    for src in [app_assets] + [os.path.join(lib[2], "assets") for lib in libraries]:
        if os.path.isdir(src):
            shutil.copytree(src, merged, dirs_exist_ok=True)
    return merged


def read_symbols(path):
    symbols = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            parts = line.split(None, 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, symbols):
    by_type = {}
    for rtype, name in names:
        value = symbols.get((rtype, name))
        if value is None and name.endswith("_android_lStar"):
            value = symbols.get((rtype, name.replace("_android_lStar", "_lStar")))
        if value is None:
            continue
        by_type.setdefault(rtype, []).append((name, value))
    out = os.path.join(gen_r, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write("/* Written by build/android_resources.py from the linked resources. */\n")
        f.write("package %s;\n\npublic final class R {\n" % package)
        for rtype in sorted(by_type):
            f.write("    public static final class %s {\n" % rtype)
            for name, (jtype, value) in sorted(by_type[rtype]):
                if jtype == "int[]":
                    f.write("        public static final int[] %s = %s;\n" % (name, value))
                else:
                    f.write("        public static final int %s = %s;\n" % (name, value))
            f.write("    }\n")
        f.write("}\n")


def main():
    inputs = newest(libs_dir, app_res, app_assets, manifest, __file__)
    app_r = os.path.join(gen_r, *APP_PACKAGE.split("."), "R.java")
    props = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= inputs and os.path.exists(app_r) \
            and os.path.exists(props) and os.path.exists(os.path.join(classes, "androidx")):
        return
    shutil.rmtree(gen_r, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    libraries = unpack_libraries()
    lib_res = [lib[3] for lib in libraries if lib[3]]
    extra = undeclared_ids(lib_res)
    assets = merge_assets(libraries)
    symbols_dir = os.path.join(work, "symbols")
    os.makedirs(symbols_dir, exist_ok=True)
    os.makedirs(gen_r, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", manifest, "-I", FRAMEWORK_RES, "-J", gen_r, "-F", ap_file,
               "--output-text-symbols", symbols_dir, "-A", assets]
    if os.path.isdir(app_res):
        command += ["-S", app_res]
    for res in lib_res + [extra]:
        command += ["-S", res]
    subprocess.run(command, check=True)
    symbols = read_symbols(os.path.join(symbols_dir, "R.txt"))
    packages = {}
    for name, package, out, res in libraries:
        if package == APP_PACKAGE:
            continue
        r_txt = os.path.join(out, "R.txt")
        if os.path.isfile(r_txt):
            names = set(read_symbols(r_txt).keys())
        elif res:
            names = set(symbols.keys())  # an apklib has no R.txt: it gets every linked name
        else:
            continue
        packages.setdefault(package, set()).update(names)
    for package, names in packages.items():
        write_r(package, names, symbols)
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % os.path.abspath(manifest))
        f.write("android_resource_apk=%s\n" % os.path.abspath(ap_file))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)
    with open(stamp, "w") as f:
        f.write("done\n")


main()
