#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Unpacks each aar's classes.jar and libs/*.jar into target/classes (test aars: target/test-classes).
2. Copies the aars' res/ folders, rewritten where aapt 1 rejects what aapt2 takes.
3. Packages the app's resources with aapt into target/resources.ap_ and writes R.java for the app
   and, from each aar's R.txt with the app's final ids, for each library package.
"""
import glob, io, os, re, subprocess, zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
R_DIR = f"{TARGET}/generated-sources/r"


def aars(scope):
    return sorted(glob.glob(f"{TARGET}/aars/{scope}/*.aar"))


def unpack_classes(scope, out):
    skip = {os.path.basename(a) for a in aars("main")} if scope == "test" else set()
    stamp = f"{TARGET}/aars/{scope}.unpacked"
    if os.path.exists(stamp):
        return
    for aar in aars(scope):
        if os.path.basename(aar) in skip:
            continue
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                    with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                        jar.extractall(out)
    open(stamp, "w").close()


def fix_xml(text, macros, values):
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    if not values:
        return text
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", r'<item type="dimen" name="\1">\2</item>', text)
    text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:)", r"<attr \1", text)
    return re.sub(r"(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", r"\1", text)


def library_res():
    """Each aar's res/, made readable by aapt 1; returns the folders and the aars' (package, R.txt)."""
    macros, folders, symbols = {}, [], []
    for aar in aars("main"):
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name.startswith("res/values") and name.endswith(".xml"):
                    macros.update(re.findall(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", z.read(name).decode()))
    for aar in aars("main"):
        folder = f"{TARGET}/aar-res/{os.path.basename(aar)[:-4]}"
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            manifest = z.read("AndroidManifest.xml").decode()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if "R.txt" in names and z.read("R.txt").strip():
                symbols.append((package, z.read("R.txt").decode()))
            res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if not res:
                continue
            ids = set()
            for name in res:
                if re.search(r"-v3\d", name.split("/")[1]):
                    continue
                data = z.read(name)
                if name.endswith(".xml"):
                    text = data.decode()
                    ids.update(re.findall(r"@\+id/([\w.]+)", text))
                    data = fix_xml(text, macros, name.startswith("res/values")).encode()
                path = os.path.join(folder, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
        # ids that a layout references before the layout that defines them
        os.makedirs(f"{folder}/res/values", exist_ok=True)
        with open(f"{folder}/res/values/declared_ids.xml", "w") as f:
            f.write("<resources>\n" + "".join(f'<item type="id" name="{i}"/>\n' for i in sorted(ids)) + "</resources>\n")
        folders.append(f"{folder}/res")
    return folders, symbols


def lstar_apk():
    """API 29 lacks android:lStar, which core's color state lists use: a tiny 'android' package has it."""
    base = f"{TARGET}/lstar"
    os.makedirs(f"{base}/res/values", exist_ok=True)
    with open(f"{base}/AndroidManifest.xml", "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(f"{base}/res/values/attrs.xml", "w") as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    subprocess.run(["aapt", "package", "-f", "-x", "-M", f"{base}/AndroidManifest.xml", "-S", f"{base}/res",
                    "-F", f"{base}/lstar.apk"], check=True)
    return f"{base}/lstar.apk"


def parse_symbols(text):
    """R.txt lines: 'int type name value' or 'int[] styleable name { ... }'."""
    out = {}
    for line in text.splitlines():
        parts = line.split(" ", 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def write_r(package, entries):
    by_type = {}
    for (rtype, name), (jtype, value) in sorted(entries.items()):
        by_type.setdefault(rtype, []).append(f"    public static {jtype} {name} = {value};\n")
    path = f"{R_DIR}/{package.replace('.', '/')}/R.java"
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for rtype, fields in by_type.items():
            f.write(f"  public static final class {rtype} {{\n{''.join(fields)}  }}\n")
        f.write("}\n")


def main():
    unpack_classes("main", f"{TARGET}/classes")
    unpack_classes("test", f"{TARGET}/test-classes")
    folders, symbols = library_res()
    symbols_dir = f"{TARGET}/r-txt"
    os.makedirs(symbols_dir, exist_ok=True)
    os.makedirs(R_DIR, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
    for res in folders:
        cmd += ["-S", res]
    cmd += ["-A", "src/main/assets", "-I", FRAMEWORK, "-I", lstar_apk(), "-J", R_DIR,
            "--output-text-symbols", symbols_dir, "-F", f"{TARGET}/resources.ap_"]
    subprocess.run(cmd, check=True)
    app = parse_symbols(open(f"{symbols_dir}/R.txt").read())
    libraries = {}
    for package, text in symbols:
        if package != "app.soldedex.android":
            libraries.setdefault(package, {}).update(
                {key: app[key] for key in parse_symbols(text) if key in app})
    for package, entries in libraries.items():
        write_r(package, entries)


if __name__ == "__main__":
    main()
