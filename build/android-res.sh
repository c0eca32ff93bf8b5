#!/bin/bash
# Android part of the Maven build; exec-maven-plugin runs it in generate-sources, after
# maven-dependency-plugin has copied every AAR into target/aar/main-files (compile/runtime
# scope) and target/aar/test-files (test scope only).
#   0. unzips them into target/aar/main/<g>.<a>-<v>/ and target/aar/test/...
#   1. AAR classes: unzip each AAR's classes.jar (and libs/*.jar) into target/classes or
#      target/test-classes, so javac and Surefire see them (Maven puts no AAR on a class path).
#   2. public.xml: written from the checked-in R.java, so aapt gives the app's resources the
#      same ids as that file; library resources fill the other slots.
#   3. aapt (Debian's v1) links app + AAR res against framework-res.apk (API 29) into
#      target/robolectric/resources.ap_, and writes R.java for every library package.
#   4. checks that aapt's com/rh/R.java has the checked-in ids, then drops it.
#   5. test_config.properties for Robolectric's binary resources.
# usage: android-res.sh BASEDIR BUILDDIR
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
BUILD=$2
mkdir -p "$BUILD"; BUILD=$(cd "$BUILD" && pwd)
PKG=com.rh
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_R=$BASEDIR/src/main/java/${PKG//.//}/R.java
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAR=$BUILD/aar
GEN_JAVA=$BUILD/generated-sources/aapt
GEN_RES=$BUILD/generated-res/public
APK=$BUILD/robolectric/resources.ap_
TEST_CONFIG=$BUILD/generated-test-resources/robolectric/com/android/tools/test_config.properties

command -v aapt >/dev/null || { echo "android-res.sh: aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK not found: apt-get install -y android-framework-res" >&2; exit 1; }

# unzip exits 11 when a listed or excluded name is not in the archive: not an error here
uz() { unzip -qo "$@" || [ $? -eq 11 ]; }

# --- 0. unzip the AARs that maven-dependency-plugin copied --------------------------------
# (maven-clean-plugin empties the *-files dirs first, so they hold exactly the current AARs)
unzip_aars() { # $1 = dir of .aar files, $2 = dir to unpack into, $3 = class output dir
  local src=$1 dst=$2 classes=$3 now
  mkdir -p "$src" "$dst" "$classes"
  now=$(cd "$src" && ls | grep '\.aar$' | sort || true)
  if [ "$now" != "$(cat "$dst.list" 2>/dev/null)" ]; then
    # the AAR set changed: classes of a dropped or replaced version must not linger, so
    # empty the class output dir too (javac then recompiles the app's own sources)
    rm -rf "$dst" "$classes"; mkdir -p "$dst" "$classes"
  fi
  for f in "$src"/*.aar; do
    [ -f "$f" ] || continue
    local d=$dst/$(basename "$f" .aar)
    if [ ! -f "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"
      uz "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' 2>/dev/null
      touch "$d/.unpacked"
    fi
  done
  # --- 1. AAR classes onto the class path: classes.jar and libs/*.jar into $classes
  if [ ! -f "$classes/.aar-classes" ]; then
    for d in "$dst"/*/; do
      for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && uz "$j" -d "$classes"
      done
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
    touch "$classes/.aar-classes"
  fi
  echo "$now" > "$dst.list"
}
unzip_aars "$AAR/main-files" "$AAR/main" "$BUILD/classes"
unzip_aars "$AAR/test-files" "$AAR/test" "$BUILD/test-classes"

# the rest only when its inputs changed since the last run (keeps aapt's outputs, and with them
# javac's, unchanged between builds that touch no resource)
STAMP=$BUILD/robolectric/inputs.sha1
INPUTS=$({ find "$APP_RES" "$MANIFEST" "$APP_R" "$0" -type f -print0 | sort -z | xargs -0 sha1sum; cat "$AAR/main.list"; } | sha1sum)
if [ -f "$APK" ] && [ -f "$TEST_CONFIG" ] && [ "$INPUTS" = "$(cat "$STAMP" 2>/dev/null)" ]; then
  echo "android-res.sh: resources unchanged, $APK"
  exit 0
fi

# --- 2. public.xml (+ id declarations) from the checked-in R.java ---------------------------
# R.java turns '.' in a name into '_' (style Theme.App -> Theme_App); map back via the names
# the app's values files declare.
rm -rf "$GEN_RES"; mkdir -p "$GEN_RES/values"
grep -rhoE '<(style|string|color|dimen|item|bool|integer|array|string-array|integer-array|plurals|attr|declare-styleable)[^>]*name="[^"]+"' \
    "$APP_RES"/values*/ 2>/dev/null | sed -E 's/.*name="([^"]+)".*/\1/' | sort -u > "$BUILD/generated-res/app-names.txt" || true
# aapt v1 aborts ("First type is not attr!") unless attr is type 0x01. When R.java gives 0x01
# to another type (aapt2 puts anim there), that type gets a free id here and ResTypeSwap.java
# swaps the two ids back after aapt.
SWAP=$(perl -e '
  my ($names, $rjava, $pub, $ids) = @ARGV;
  my %real;
  open my $n, "<", $names or die; while (<$n>) { chomp; (my $k = $_) =~ s/[.:-]/_/g; $real{$k} = $_ } close $n;
  my (@res, %tid, $type);
  open my $r, "<", $rjava or die "$rjava: $!";
  while (<$r>) {
    $type = $1 if /static final class (\w+)/;
    next unless /static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/ && $type ne "styleable";
    my ($name, $v) = ($1, $2);
    $v = $v =~ /^0x/ ? hex $v : $v;
    push @res, [$type, $name, $v]; $tid{$type} = ($v >> 16) & 0xff;
  }
  my ($first) = grep { $tid{$_} == 1 && $_ ne "attr" } keys %tid;
  my $max = 0; for (values %tid) { $max = $_ if $_ > $max }
  my $swap = $first ? $max + 1 : 0;
  open my $p, ">", $pub or die; open my $i, ">", $ids or die;
  print $p qq{<?xml version="1.0" encoding="utf-8"?>\n<resources>\n};
  print $i qq{<?xml version="1.0" encoding="utf-8"?>\n<resources>\n};
  for (@res) {
    my ($t, $name, $v) = @$_;
    $v = ($v & 0xff00ffff) | ($swap << 16) if $first && $t eq $first;
    $name = $real{$name} if exists $real{$name};
    printf $p qq{  <public type="%s" name="%s" id="0x%08x"/>\n}, $t, $name, $v;
    print $i qq{  <item type="id" name="$name"/>\n} if $t eq "id";
  }
  print $p "</resources>\n"; print $i "</resources>\n";
  printf "%02x", $swap;
' "$BUILD/generated-res/app-names.txt" "$APP_R" "$GEN_RES/values/public.xml" "$GEN_RES/values/ids.xml")

# --- 2b. res/navigation: aapt v1 has no "navigation" resource type (aapt2 added it) ---------
# aapt is told to skip res/navigation*; each graph is compiled as xml/<name> instead, and
# navigation/<name> is declared as a reference to it, so R.navigation.<name> and
# @navigation/<name> keep working (NavInflater reads it through Resources.getXml).
NAV_RES=$BUILD/generated-res/navigation
rm -rf "$NAV_RES"; mkdir -p "$NAV_RES/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for d in "$APP_RES"/navigation*/; do
    [ -d "$d" ] || continue
    q=$(basename "$d"); q=${q#navigation}
    mkdir -p "$NAV_RES/xml$q"; cp "$d"*.xml "$NAV_RES/xml$q/"
    for f in "$d"*.xml; do
      echo "  <item type=\"navigation\" name=\"$(basename "$f" .xml)\" format=\"reference\">@xml/$(basename "$f" .xml)</item>"
    done
  done | sort -u
  echo '</resources>'
} > "$NAV_RES/values/navigation.xml"
IGNORE='!.svn:!.git:!.ds_store:!*.scc:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*~:!<dir>navigation*'

# --- 3. aapt -----------------------------------------------------------------------------
# AAR res is written for aapt2; rewrite the aapt2-only syntax that aapt v1 rejects:
#   <id name="x"/>                      -> <item type="id" name="x"/>
#   <attr name="android:x" format="y"/> -> <attr name="android:x"/> (in declare-styleable)
#   "@id/x" in layouts/menus/xml         -> "@+id/x" (aapt v1 rejects forward references)
#   <attr name="android:lStar"/>         -> dropped from ColorStateListItem (core 1.7+: an API-31
#                                           attribute that the API-29 framework lacks); below, the
#                                           R field core reads for it gets the index of app:lStar,
#                                           which no resource here sets either
# Each edit is idempotent, so re-running on already edited files is harmless.
RES_ARGS=(-S "$APP_RES" -S "$GEN_RES" -S "$NAV_RES")
PKGS=()
for d in "$AAR"/main/*/; do
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then
    find "${d}res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r perl -0pi -e '
      s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
      s{<attr\b([^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]*"[^>]*?)/>}{<attr$1$2/>}g;
      s{<attr\b([^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"([^>]*?)/>}{<attr$1$2/>}g;
      s{\s*<attr name="android:lStar"\s*/>}{}g;'
    find "${d}res" -name '*.xml' -type f ! -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    RES_ARGS+=(-S "${d}res")
  fi
  # every AAR with resources (or an R.txt) gets its own R class: its bytecode reads that R
  p=$(grep -oE 'package="[^"]+"' "${d}AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
  if [ -n "$p" ] && { [ -d "${d}res" ] || [ -s "${d}R.txt" ]; }; then PKGS+=("$p"); fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)

rm -rf "$GEN_JAVA"; mkdir -p "$GEN_JAVA" "$(dirname "$APK")"
ASSETS=()
[ -d "$BASEDIR/src/main/assets" ] && ASSETS=(-A "$BASEDIR/src/main/assets")
aapt package -f --auto-add-overlay --no-crunch --ignore-assets "$IGNORE" \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" \
  -F "$APK" \
  -m -J "$GEN_JAVA" --extra-packages "$EXTRA"

if [ "$SWAP" != "00" ]; then
  java "$BASEDIR/build/ResTypeSwap.java" "$APK" 01 "$SWAP" "$GEN_JAVA"
fi
grep -rl 'ColorStateListItem_lStar' "$GEN_JAVA" | xargs -r perl -pi -e \
  's{^(\s*)(public static (?:final )?int )ColorStateListItem_lStar(\s*=\s*\d+;)}{$1$2ColorStateListItem_lStar$3\n$1$2ColorStateListItem_android_lStar$3}'

# --- 4. the checked-in ids must have come out unchanged -----------------------------------
GEN_R=$GEN_JAVA/${PKG//.//}/R.java
norm() { # R.java -> sorted "type name decimal-id" lines
  perl -ne '$t = $1 if /static final class (\w+)/;
            if (/static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/) {
              my ($n, $v) = ($1, $2); printf "%s %s %d\n", $t, $n, ($v =~ /^0x/ ? hex $v : $v) }' "$1" | sort
}
missing=$(comm -23 <(norm "$APP_R" | grep -v '^styleable ') <(norm "$GEN_R") || true)
if [ -n "$missing" ]; then
  echo "android-res.sh: aapt gave these resources other ids than src/main/java/${PKG//.//}/R.java:" >&2
  echo "$missing" | head -20 >&2
  exit 1
fi
rm -f "$GEN_R"   # the checked-in R.java is the one compiled

# --- 5. Robolectric's build-system properties ----------------------------------------------
mkdir -p "$(dirname "$TEST_CONFIG")"
cat > "$TEST_CONFIG" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
EOF
echo "$INPUTS" > "$STAMP"
echo "android-res.sh: $(ls -d "$AAR"/main/*/ 2>/dev/null | wc -l) AARs, ${#PKGS[@]} library R packages, $APK"
