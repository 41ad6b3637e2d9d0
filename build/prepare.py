#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project root.

1. Unpacks every AAR that target/aars.txt lists: its classes.jar and libs/*.jar into
   target/classes, its res/ (rewritten where aapt 10 rejects it) into target/aars/<name>/res.
2. Runs aapt once over src/main/AndroidManifest.xml, src/main/res and the AARs' res: gives
   de.jalvevia.R, de.evlator.teleepg.base.R and every library R (target/gen/r) and
   target/resources.ap_, which Robolectric loads through com/android/tools/test_config.properties.
3. Copies src/main/java and stubs/ less the paths in build/excluded.txt into target/gen/src,
   the one source root that kotlinc and javac compile.
Arguments: the build directory (default target) and, for a try, a comma-separated list of lines
of build/excluded.txt to build all the same.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, "target")
INCLUDE = [p.strip() for p in (sys.argv[2] if len(sys.argv) > 2 else "").split(",") if p.strip()]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
EXTRA_PACKAGES = ["de.evlator.teleepg.base"]


def aars():
    with open(os.path.join(T, "aars.txt")) as f:
        return sorted(p for p in f.read().strip().split(os.pathsep) if p.endswith(".aar"))


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    # format= on android:* attrs inside declare-styleable
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'\s*<attr name="android:lStar"[^>]*/>', "", text)
    return text


def fix_layout(text):
    return re.sub(r'"@id/', '"@+id/', text)


def unpack(aar, classes):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(T, "aars", name)
    stamp = os.path.join(dest, ".done")
    with zipfile.ZipFile(aar) as z:
        if not os.path.exists(stamp):
            shutil.rmtree(dest, ignore_errors=True)
            z.extractall(dest)
            for dirpath, _, files in os.walk(os.path.join(dest, "res")):
                for fn in files:
                    if not fn.endswith(".xml"):
                        continue
                    p = os.path.join(dirpath, fn)
                    with open(p, encoding="utf-8") as f:
                        text = f.read()
                    base = os.path.basename(dirpath)
                    new = fix_values(text) if base.startswith("values") else fix_layout(text) if base.startswith("layout") else text
                    if new != text:
                        with open(p, "w", encoding="utf-8") as f:
                            f.write(new)
            open(stamp, "w").close()
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for info in z.infolist():
                    if info.is_dir() or (info.filename.startswith("META-INF/") and not info.filename.endswith(".kotlin_module")):
                        continue
                    z.extract(info, classes)
    package = None
    manifest = os.path.join(dest, "AndroidManifest.xml")
    if os.path.exists(manifest):
        m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
        package = m and m.group(1)
    res = os.path.join(dest, "res")
    return package, res if os.path.isdir(res) and os.listdir(res) else None


def strip_javadoc(path):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    text = re.sub(r"/\*\*.*?\*/\s*", "", text, flags=re.S)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def run_aapt(packages, res_dirs):
    gen_r = os.path.join(T, "gen", "r")
    shutil.rmtree(gen_r, ignore_errors=True)
    os.makedirs(gen_r)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
           "-M", os.path.join(ROOT, "src/main/AndroidManifest.xml"),
           "-I", FRAMEWORK, "-J", gen_r, "-F", os.path.join(T, "resources.ap_"),
           "--extra-packages", ":".join(packages + EXTRA_PACKAGES)]
    if os.path.isdir(os.path.join(ROOT, "src/main/res")):
        cmd += ["-S", os.path.join(ROOT, "src/main/res")]
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        cmd += ["-A", os.path.join(ROOT, "src/main/assets")]
    for r in res_dirs:
        cmd += ["-S", r]
    subprocess.run(cmd, check=True)
    for dirpath, _, files in os.walk(gen_r):
        for fn in files:
            if fn == "R.java":
                strip_javadoc(os.path.join(dirpath, fn))
    return gen_r


def excluded():
    out = []
    with open(os.path.join(ROOT, "build/excluded.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.split("#", 1)[0].strip()
            if line and line not in INCLUDE:
                out.append(line)
    return out


def copy_sources(gen_r):
    src = os.path.join(T, "gen", "src")
    shutil.rmtree(src, ignore_errors=True)
    skip = excluded()
    for root in ("src/main/java", "stubs"):
        top = os.path.join(ROOT, root)
        for dirpath, _, files in os.walk(top):
            for fn in files:
                if not fn.endswith((".java", ".kt")):
                    continue
                rel = os.path.relpath(os.path.join(dirpath, fn), ROOT)
                if any(rel == s or (s.endswith("/") and rel.startswith(s)) for s in skip):
                    continue
                dest = os.path.join(src, root.replace("/", "_"), os.path.relpath(os.path.join(dirpath, fn), top))
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copyfile(os.path.join(dirpath, fn), dest)
    shutil.copytree(gen_r, os.path.join(src, "r"))


def main():
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs = [], []
    for aar in aars():
        package, res = unpack(aar, classes)
        if package and package not in packages:
            packages.append(package)
        if res:
            res_dirs.append(res)
    gen_r = run_aapt(packages, res_dirs)
    copy_sources(gen_r)
    conf = os.path.join(classes, "com/android/tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_custom_package=de.jalvevia\n")


if __name__ == "__main__":
    main()
