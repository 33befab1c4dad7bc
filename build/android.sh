#!/usr/bin/env bash
# The Android steps Maven has no plugin for; run by exec-maven-plugin in generate-sources.
#  1. stage src/main/java minus the parts listed in build/excluded.txt (the build's only leave-out list);
#  2. unpack the classes of every AAR (target/aars, target/test-aars) onto the class path;
#  3. link src/main/res, src/main/assets and the libraries' res/ with Debian's aapt into one resource apk,
#     every id of the given R.java files pinned to its value, and write the libraries' R classes;
#  4. point Robolectric at the manifest and the apk (com/android/tools/test_config.properties);
#  5. build the camera filter library stand-in (stubs/lib/native) into target/native.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk

# 1. Sources.
rm -rf "$t/staged/main"; mkdir -p "$t/staged"
cp -r "$base/src/main/java" "$t/staged/main"
shopt -s globstar nullglob
while read -r part; do
  part=${part%%#*}; part=${part%"${part##*[![:space:]]}"}
  [ -n "$part" ] || continue
  for f in "$t/staged/main"/$part; do rm -rf "$f"; done
done < "$base/build/excluded.txt"

# 2. AAR classes, the old support libraries (package android.*) first, so that androidx wins where both ship a class.
unpack() { # $1: folder of AARs, $2: class output
  local stamp=$2/.aars-unpacked x
  [ -f "$stamp" ] && [ -z "$(find "$1" -newer "$stamp" -name '*.aar' | head -1)" ] && return
  mkdir -p "$2"
  for pass in old new; do
    for aar in "$1"/*.aar; do
      x=$t/aar-x/$(basename "$aar" .aar)
      [ $pass = new ] || { rm -rf "$x"; mkdir -p "$x"; unzip -q -o "$aar" -d "$x"; }
      if grep -q 'package="android\.' "$x/AndroidManifest.xml"; then [ $pass = old ] || continue; else [ $pass = new ] || continue; fi
      [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$2"
      for j in "$x"/libs/*.jar; do unzip -q -o "$j" -d "$2"; done
    done
  done
  touch "$stamp"
}
unpack "$t/aars" "$t/classes"
[ -d "$t/test-aars" ] && unpack "$t/test-aars" "$t/test-classes"

# 3. Resources.
res=$t/staged/res; rm -rf "$res"; mkdir -p "$res"
cp -r "$base/src/main/res/." "$res/"
# aapt v1 reads neither <id name=".."/> nor API 31+ attributes: ids become <item type="id">, lStar gets its own -I apk.
python3 - "$base" "$res" <<'EOF'
import re, sys, os
base, res = sys.argv[1], sys.argv[2]
# Every id of the given R classes keeps its value: public.xml pins them.
out = []
for root, _, files in os.walk(os.path.join(base, 'src/main/java')):
    if 'R.java' not in files: continue
    kind = None
    for line in open(os.path.join(root, 'R.java'), encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m: kind = m.group(1); continue
        m = re.search(r'public static int (\w+) = (0x[0-9a-f]+);', line)
        if m:
            name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
            out.append(f'    <public type="{kind}" name="{name}" id="{m.group(2)}" />')
os.makedirs(os.path.join(res, 'values'), exist_ok=True)
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(sorted(set(out))) + '\n</resources>\n')
EOF
libres=(); packages=()
for x in "$t"/aar-x/*/; do
  pkg=$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  case "$pkg" in android.*|com.umeng.*) continue;; esac   # old support libraries: androidx holds their resources
  if [ -d "$x/res" ]; then
    find "$x/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    libres+=(-S "$x/res")
  fi
  [ -f "$x/R.txt" ] && [ -s "$x/R.txt" ] && packages+=("$pkg")
done
mkdir -p "$t/lstar/res/values"
cat > "$t/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > "$t/lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float" />
  <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$framework" -F "$t/lstar.apk"
gen=$t/generated-sources/r; rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$res" "${libres[@]}" "${assets[@]}" \
  -I "$framework" -I "$t/lstar.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$t/resources.apk" -J "$gen" --output-text-symbols "$t"
# The given R classes stay the app's only R.
for r in $(cd "$base/src/main/java" && find . -name R.java); do rm -f "$gen/$r"; done

# 4. Robolectric's view of the app.
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.lorvoro.nook_client
EOF

# 5. The camera filter library stand-in (stubs/lib/native), loaded by System.loadLibrary("CameraFilter");
#    surefire puts $t/native on java.library.path.
bash "$base/stubs/lib/native/build.sh" "$t/native"
