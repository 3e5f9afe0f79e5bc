#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support library AARs that Maven copied into target/aars,
# puts their classes on the class path, and has Debian's aapt compile the app's resources with theirs
# into R classes (final ids) and target/resources.ap_, which Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# the app's R packages besides the manifest's; com.teltario.robotrtcsdk.R and com.teltario.arserverapi.R are given files
packages="com.teltario.robot.commonui:com.teltario.robot.contentprovider:com.teltario.robot.homecam"
packages="$packages:com.teltario.robot.multimediashare:com.teltario.robot.slamremote:com.teltario.robot.videophone"
packages="$packages:com.teltario.service.AccountAuthenticator2:com.teltario.robot.commonlibs"
packages="$packages:com.teltario.robot.avatar.messagecenter:com.teltario.robot.homecam.utils.utilitySlidingTab"
packages="$packages:com.teltario.robot.multimediashare.activity:com.teltario.robot.multimediashare.utilitySlidingTab"

res_args=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  # androidx.test (Robolectric's) belongs on the test class path only
  case $name in *.monitor-*|*.espresso-*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    packages="$packages:$pkg"
  fi
done

# A third-party AAR built on an older support library may define an attr that support 28 defines
# again in another format (material-tap-target-prompt 1.x: iconTint, iconTintMode); aapt refuses
# that, so such an AAR keeps the support library's definition and its own is dropped.
python3 - "$aars" <<'PY'
import glob, os, re, sys
def package(d):
    m = re.search(r'package="([^"]*)"', open(os.path.join(d, 'AndroidManifest.xml')).read())
    return m.group(1) if m else ''
dirs = [d for d in glob.glob(os.path.join(sys.argv[1], '*')) if os.path.exists(os.path.join(d, 'AndroidManifest.xml'))]
values = lambda d: glob.glob(os.path.join(d, 'res', 'values', '*.xml'))
support = set()
for d in dirs:
    if package(d).startswith('android.support'):
        for f in values(d):
            text = open(f).read()
            for tag in re.findall(r'<attr\b[^>]*\bformat=[^>]*>', text):
                support.update(re.findall(r'\bname="([^"]+)"', tag))
            support.update(re.findall(r'<attr name="([^"]+)">\s*(?:<!--.*?-->\s*)*<(?:enum|flag)\b', text, re.S))
top = re.compile(r'\n    <attr\b[^>]*\bname="([^"]+)"[^>/]*(?:/>|>.*?\n    </attr>)', re.S)
for d in dirs:
    if not package(d).startswith('android.support'):
        for f in values(d):
            text = open(f).read()
            new = top.sub(lambda m: '' if m.group(1) in support else m.group(0), text)
            if new != text:
                open(f, 'w').write(new)
PY

# TLS key of the RTC stand-in server (stubs/servers/RtcServer) for api.example; the test JVM also
# trusts it through javax.net.ssl.trustStore (pom.xml, surefire argLine)
[ -f "$target/rtc-tls.p12" ] || keytool -genkeypair -alias api.example -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.example -ext SAN=dns:api.example -storetype PKCS12 -keystore "$target/rtc-tls.p12" \
  -storepass changeit -keypass changeit

mkdir -p "$base/src/main/assets"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.teltario.robot.avatar
PROPS
