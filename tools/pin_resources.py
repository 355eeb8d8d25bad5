#!/usr/bin/env python3
"""Pins each resource defined under src/main/res to the id the committed R.java gives it.

Writes target/generated-res/values/public.xml and ids.xml for aapt (an overlay of src/main/res):
aapt then builds a resource table whose ids match com.allerio.android.R. Run by the build.
"""
import os, re, sys

RES = "src/main/res"
OUT = "target/generated-res/values"
R_JAVA = "src/main/java/com/allerio/android/R.java"
VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "bool": "bool", "style": "style",
               "array": "array", "string-array": "array", "integer-array": "array"}


def r_ids():
    ids, kind = {}, None
    for line in open(R_JAVA, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m:
            kind = m.group(1)
        m = re.search(r"int (\w+) = (0x[0-9a-f]+);", line)
        if m:
            ids[(kind, m.group(1))] = m.group(2)
    return ids


def defined():
    found, ids = set(), set()
    for folder in sorted(os.listdir(RES)):
        kind = folder.split("-")[0]
        for name in sorted(os.listdir(os.path.join(RES, folder))):
            path = os.path.join(RES, folder, name)
            text = open(path, encoding="utf-8", errors="replace").read() if not name.endswith(".png") else ""
            ids.update(re.findall(r"@\+id/(\w+)", text))
            if kind != "values":
                found.add((kind, name.split(".")[0]))
                continue
            for tag, attrs in re.findall(r"<([\w-]+)((?:\s+[\w:]+=\"[^\"]*\")*)\s*/?>", text):
                named = re.search(r'\bname="([^"]+)"', attrs)
                if tag == "item" and 'type="id"' in attrs and named:
                    ids.add(named.group(1))
                elif tag in VALUE_TYPES and named:
                    found.add((VALUE_TYPES[tag], named.group(1).replace(".", "_")))
    return found, ids


def main():
    ids_of = r_ids()
    found, ids = defined()
    found |= {("id", i) for i in ids}
    public, declared = [], []
    for kind, name in sorted(found):
        if (kind, name) not in ids_of:
            sys.exit("resource %s/%s is not in R.java" % (kind, name))
        xml_name = name
        if kind == "style":
            xml_name = next(n for n in styles() if n.replace(".", "_") == name)
        public.append('  <public type="%s" name="%s" id="%s"/>' % (kind, xml_name, ids_of[(kind, name)]))
    declared = ['  <item type="id" name="%s"/>' % i for i in sorted(ids)]
    os.makedirs(OUT, exist_ok=True)
    for file, lines in (("public.xml", public), ("ids.xml", declared)):
        with open(os.path.join(OUT, file), "w", encoding="utf-8") as f:
            f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + "\n".join(lines) + "\n</resources>\n")


def styles():
    names = []
    for folder in os.listdir(RES):
        if folder.startswith("values"):
            for name in os.listdir(os.path.join(RES, folder)):
                names += re.findall(r'<style\s+name="([^"]+)"', open(os.path.join(RES, folder, name), encoding="utf-8").read())
    return names


if __name__ == "__main__":
    main()
