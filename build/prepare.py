#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project root.

1. Unpacks every AAR that target/aars.txt lists: its classes.jar and libs/*.jar into
   target/classes, its res/ (rewritten where aapt 10 rejects it) into target/aars/<name>/res.
2. Runs aapt once over src/main/AndroidManifest.xml, src/main/res and the AARs' res: gives
   de.jalvevia.R, de.evlator.teleepg.base.R and every library R (target/gen/r) and
   target/resources.ap_, which Robolectric loads through com/android/tools/test_config.properties.
3. Copies src/main/java and stubs/ less the paths in build/excluded.txt into target/gen/src,
   the one source root that kotlinc and javac compile, and src/test/java less those paths into
   target/gen/test, the test source root.
Arguments: the build directory (default target) and, for a try, a comma-separated list of lines
of build/excluded.txt to build all the same.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, "target")
INCLUDE = [p.strip() for p in (sys.argv[2] if len(sys.argv) > 2 else "").split(",") if p.strip()]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
EXTRA_PACKAGES = ["de.evlator.teleepg.base"]
# Support library 28 (the old generation) beside AndroidX: packages of its AARs, and the prefix its
# layouts that share a name with an AndroidX one are renamed with.
SUPPORT = ("android.support.", "android.arch.")
SUPPORT_LAYOUT = "support28_"


def aars():
    with open(os.path.join(T, "aars.txt")) as f:
        return sorted(p for p in f.read().strip().split(os.pathsep) if p.endswith(".aar"))


def aar_name(aar, all_aars):
    """<artifact>-<version>, or with the group's last part in front where two AARs share that
    (android.arch.core:runtime and android.arch.lifecycle:runtime)."""
    name = os.path.basename(aar)[:-4]
    if sum(os.path.basename(a)[:-4] == name for a in all_aars) > 1:
        name = os.path.basename(os.path.dirname(os.path.dirname(os.path.dirname(aar)))) + "-" + name
    return name


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    # format= on android:* attrs inside declare-styleable
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'\s*<attr name="android:lStar"[^>]*/>', "", text)
    return text


def fix_layout(text):
    return re.sub(r'"@id/', '"@+id/', text)


def unpack(aar, name, classes):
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


ATTR = re.compile(r'<attr\b[^>]*?\bname="([^":]+)"[^>]*?(?:/>|>.*?</attr>)', re.S)


def names(res_dirs, kind):
    """Attr names defined (with a format or values) in the values, or layout names, of these res dirs."""
    out = set()
    for res in res_dirs:
        for d in os.listdir(res):
            if kind == "attr" and d.startswith("values"):
                for fn in os.listdir(os.path.join(res, d)):
                    with open(os.path.join(res, d, fn), encoding="utf-8") as f:
                        out.update(m.group(1) for m in ATTR.finditer(f.read())
                                   if "format=" in m.group(0) or not m.group(0).endswith("/>"))
            elif kind == "layout" and d.startswith("layout"):
                out.update(os.path.splitext(fn)[0] for fn in os.listdir(os.path.join(res, d)))
    return out


def support_res(res, attrs, layouts):
    """A copy of a support AAR's res that aapt takes beside AndroidX: its attrs that AndroidX also
    defines become plain references in its styleables (and go at the top level), its layouts that
    share a name with an AndroidX one get SUPPORT_LAYOUT in front (and so do references to them)."""
    dest = res + "-androidx"
    shutil.rmtree(dest, ignore_errors=True)
    shutil.copytree(res, dest)
    renamed = names([dest], "layout") & layouts
    ref = re.compile(r"@layout/(%s)\b" % "|".join(map(re.escape, sorted(renamed)))) if renamed else None
    styleable = re.compile(r"(<declare-styleable\b.*?</declare-styleable>)", re.S)

    def attr(m, in_styleable):
        if m.group(1) not in attrs:
            return m.group(0)
        return '<attr name="%s"/>' % m.group(1) if in_styleable else ""

    for d in os.listdir(dest):
        for fn in os.listdir(os.path.join(dest, d)):
            p = os.path.join(dest, d, fn)
            if not fn.endswith(".xml"):
                continue
            with open(p, encoding="utf-8") as f:
                text = f.read()
            new = text
            if d.startswith("values"):
                parts = styleable.split(new)
                new = "".join(ATTR.sub(lambda m: attr(m, i % 2 == 1), part) for i, part in enumerate(parts))
            if ref:
                new = ref.sub(lambda m: "@layout/" + SUPPORT_LAYOUT + m.group(1), new)
            if new != text:
                with open(p, "w", encoding="utf-8") as f:
                    f.write(new)
            if d.startswith("layout") and os.path.splitext(fn)[0] in renamed:
                os.rename(p, os.path.join(dest, d, SUPPORT_LAYOUT + fn))
    return dest, renamed


def point_support_r(gen_r, package, renamed):
    """Points the support package's R.layout fields of the renamed layouts at the renamed ones."""
    path = os.path.join(gen_r, *package.split("."), "R.java")
    with open(path, encoding="utf-8") as f:
        text = f.read()
    m = re.search(r"public static final class layout \{(.*?)\}", text, re.S)
    body = m.group(1)
    ids = dict(re.findall(r"int (\w+)=(0x[0-9a-f]+);", body))
    body = re.sub(r"int (\w+)=(0x[0-9a-f]+);",
                  lambda f: "int %s=%s;" % (f.group(1), ids.get(SUPPORT_LAYOUT + f.group(1), f.group(2))
                                              if f.group(1) in renamed else f.group(2)), body)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text[:m.start(1)] + body + text[m.end(1):])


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
    shutil.rmtree(os.path.join(T, "gen", "test"), ignore_errors=True)
    skip = excluded()
    for root in ("src/main/java", "stubs", "src/test/java"):
        top = os.path.join(ROOT, root)
        into = os.path.join(T, "gen", "test") if root == "src/test/java" else os.path.join(src, root.replace("/", "_"))
        for dirpath, _, files in os.walk(top):
            for fn in files:
                if not fn.endswith((".java", ".kt")):
                    continue
                rel = os.path.relpath(os.path.join(dirpath, fn), ROOT)
                if any(rel == s or (s.endswith("/") and rel.startswith(s)) for s in skip):
                    continue
                dest = os.path.join(into, os.path.relpath(os.path.join(dirpath, fn), top))
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                shutil.copyfile(os.path.join(dirpath, fn), dest)
    shutil.copytree(gen_r, os.path.join(src, "r"))


def main():
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs, support = [], [], []
    all_aars = aars()
    for aar in all_aars:
        package, res = unpack(aar, aar_name(aar, all_aars), classes)
        if package and package not in packages:
            packages.append(package)
        if res:
            res_dirs.append(res)
            if package and package.startswith(SUPPORT):
                support.append((package, res))
    others = [r for r in res_dirs if r not in [res for _, res in support]]
    if os.path.isdir(os.path.join(ROOT, "src/main/res")):
        others.append(os.path.join(ROOT, "src/main/res"))
    attrs, layouts = names(others, "attr"), names(others, "layout")
    renamed = {}
    for package, res in support:
        fixed, renamed[package] = support_res(res, attrs, layouts)
        res_dirs[res_dirs.index(res)] = fixed
    gen_r = run_aapt(packages, res_dirs)
    for package in packages:
        if package.startswith(SUPPORT):
            point_support_r(gen_r, package, set().union(*renamed.values()))
    copy_sources(gen_r)
    conf = os.path.join(classes, "com/android/tools")
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src/main/AndroidManifest.xml"))
        f.write("android_custom_package=de.jalvevia\n")


if __name__ == "__main__":
    main()
