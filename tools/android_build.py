#!/usr/bin/env python3
"""Build helper run by Maven at generate-sources (no Android SDK, no Gradle here).

1. Unpacks each AAR's classes.jar (and libs/*.jar): main AARs into target/classes, test-only
   AARs into target/test-classes, so Kotlin, javac and surefire see them.
2. Packs the app's resources with Debian's aapt against framework-res.apk into
   target/resources.ap_ (Robolectric reads it through test_config.properties). The AARs'
   strings, plurals, bools and integers go in as an extra resource dir, since library code
   looks them up.
3. Writes each library's R class from its R.txt: the values packed above take aapt's ids, every
   other resource a unique id of its own (they serve as tags and keys only).
4. Compiles the stand-in native core (stubs/core) with gcc into target/native.

Usage: android_build.py <target dir> <framework-res.apk> <java.home>
"""
import os
import re
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

TARGET, FRAMEWORK, JAVA_HOME = sys.argv[1:4]
BASE = os.getcwd()
AARS = os.path.join(TARGET, "aars")


def unpack_jars(aar, dest):
    os.makedirs(dest, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                tmp = os.path.join(TARGET, "aar-jar.tmp")
                with open(tmp, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as j:
                    for entry in j.namelist():
                        if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                            j.extract(entry, dest)
                os.remove(tmp)


def library_info(aar):
    """(package, R.txt lines, [(type, name, xml)] of its strings, plurals, bools and integers)."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        rtxt = z.read("R.txt").decode().splitlines() if "R.txt" in names else []
        values = []
        if "res/values/values.xml" in names:
            root = ET.fromstring(z.read("res/values/values.xml"))
            for el in root:
                if el.tag in ("string", "plurals") or (el.tag in ("bool", "integer") and not (el.text or "@").startswith(("@", "?"))):
                    values.append((el.tag, el.get("name"), ET.tostring(el, encoding="unicode")))
    return package, rtxt, values


def main():
    main_aars = sorted(os.listdir(os.path.join(AARS, "main")))
    test_aars = [a for a in sorted(os.listdir(os.path.join(AARS, "all"))) if a not in main_aars]
    for a in main_aars:
        unpack_jars(os.path.join(AARS, "main", a), os.path.join(TARGET, "classes"))
    for a in test_aars:
        unpack_jars(os.path.join(AARS, "all", a), os.path.join(TARGET, "test-classes"))

    # Library strings for aapt, skipping any name the app defines itself.
    app_values = open(os.path.join(BASE, "src/main/res/values/strings.xml"), encoding="utf-8").read()
    libs, seen, lib_values = [], set(), []
    for a in main_aars:
        package, rtxt, values = library_info(os.path.join(AARS, "main", a))
        libs.append((package, rtxt))
        for tag, name, xml in values:
            if (tag, name) not in seen and f'name="{name}"' not in app_values:
                seen.add((tag, name))
                lib_values.append(xml)
    lib_res = os.path.join(TARGET, "library-res", "values")
    os.makedirs(lib_res, exist_ok=True)
    with open(os.path.join(lib_res, "values.xml"), "w", encoding="utf-8") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + "\n".join(lib_values) + "\n</resources>\n")

    scratch = os.path.join(TARGET, "aapt-r")
    os.makedirs(scratch, exist_ok=True)
    cmd = ["aapt", "package", "-f", "--auto-add-overlay",
           "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-S", os.path.dirname(lib_res),
           "-I", FRAMEWORK, "-F", os.path.join(TARGET, "resources.ap_"),
           "-J", scratch, "--output-text-symbols", scratch]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    subprocess.run(cmd, check=True)

    linked = {}
    for line in open(os.path.join(scratch, "R.txt")):
        parts = line.split()
        if len(parts) == 4 and parts[0] == "int":
            linked[(parts[1], parts[2])] = parts[3]

    # One id per (type, name) across the libraries, as a merged R would have.
    own, next_id = {}, [0x7e000001]

    def id_for(rtype, name):
        if (rtype, name) in linked:
            return linked[(rtype, name)]
        if (rtype, name) not in own:
            own[(rtype, name)] = "0x%08x" % next_id[0]
            next_id[0] += 1
        return own[(rtype, name)]

    out_dir = os.path.join(TARGET, "generated-sources", "library-r")
    done = set()
    for package, rtxt in libs:
        if package in done or package == "com.galverex.mobile" or not rtxt:
            continue
        done.add(package)
        classes = {}
        by_value = {}
        for line in rtxt:
            m = re.match(r"int (\w+) (\w+) (0x[0-9a-f]+)$", line)
            if m and m.group(1) != "styleable":
                by_value[m.group(3)] = (m.group(1), m.group(2))
        for line in rtxt:
            m = re.match(r"int(\[\])? (\w+) (\w+) (.*)", line)
            if not m:
                continue
            is_array, rtype, name, value = m.groups()
            body = classes.setdefault(rtype, [])
            if is_array:
                ids = [id_for(*by_value[v]) if v in by_value else v for v in re.findall(r"0x[0-9a-f]+", value)]
                body.append(f"        public static int[] {name} = new int[] {{ {', '.join(ids)} }};")
            elif rtype == "styleable":
                body.append(f"        public static int {name} = {value};")
            else:
                body.append(f"        public static int {name} = {id_for(rtype, name)};")
        src = [f"package {package};", "", "public final class R {", "    private R() {}"]
        for rtype, body in classes.items():
            src += ["", f"    public static final class {rtype} {{", f"        private {rtype}() {{}}"] + body + ["    }"]
        src.append("}")
        path = os.path.join(out_dir, *package.split("."), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w", encoding="utf-8") as f:
            f.write("\n".join(src) + "\n")

    core = os.path.join(BASE, "stubs", "core")
    if os.path.isdir(core):
        native = os.path.join(TARGET, "native")
        os.makedirs(native, exist_ok=True)
        sources = [os.path.join(core, s) for s in sorted(os.listdir(core)) if s.endswith(".c")]
        subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-I", os.path.join(JAVA_HOME, "include"),
                        "-I", os.path.join(JAVA_HOME, "include", "linux"), "-o",
                        os.path.join(native, "libgalverex_core.so")] + sources, check=True)


main()
