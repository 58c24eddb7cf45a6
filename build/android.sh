#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies (their classes onto the
# class path, their res for aapt), drops the <attr> definitions that the support library and androidx
# both hold (aapt refuses a second one), runs aapt for R and the resource .ap_, and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aars"
res=() pkgs=()
# the support library's res go first, or the support AppCompatActivity breaks
for aar in $(ls "$T"/aar/main/com.android.support.*.aar; ls "$T"/aar/main/*.aar | grep -v /com.android.support.) \
           $(ls "$T"/aar/test/*.aar); do
  n=$(basename "$aar" .aar) d=$T/aars/$(basename "$aar" .aar) out=$T/classes
  case $aar in */aar/test/*) [ -e "$T/aar/main/$n.aar" ] && continue; out=$T/test-classes ;; esac
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d.tmp"
    for j in "$d.tmp"/classes.jar "$d.tmp"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qo "$j" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; }  # 11: no META-INF
    done
    # aapt wants an id defined before its first use: let layouts define the ids they name
    find "$d.tmp" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    mv "$d.tmp" "$d"
  fi
  [ "$out" = "$T/classes" ] || continue
  [ -d "$d/res" ] && res+=("$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

python3 - "${res[@]}" <<'PY'
import glob, re, sys
seen = set()
attr = re.compile(r'(\s*)<attr\b([^>]*?)(/>|>(.*?)</attr>)', re.S)
for res in sys.argv[1:]:
    for path in sorted(glob.glob(res + '/values*/*.xml')):
        text = open(path, encoding='utf-8').read()
        if '<attr ' not in text:
            continue
        out, pos, depth = [], 0, 0
        for m in attr.finditer(text):
            before = text[pos:m.start()]
            depth += before.count('<declare-styleable') - before.count('</declare-styleable>')
            out.append(before)
            name = re.search(r'name="([^"]+)"', m.group(2)).group(1)
            defines = ':' not in name and ('format=' in m.group(2) or (m.group(4) or '').strip())
            if not defines or name not in seen:
                seen.add(name) if defines else None
                out.append(m.group(0))
            elif depth > 0:
                out.append('%s<attr name="%s"/>' % (m.group(1), name))
            pos = m.end()
        out.append(text[pos:])
        new = ''.join(out)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)
PY

args=()
for r in "${res[@]}"; do args+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"

# the app keeps its own Manifest class (its permission names)
rm -f "$T/generated-sources/r/vip/luckfun/fortune/Manifest.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=vip.luckfun.fortune
PROPS
