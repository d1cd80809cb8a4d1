#!/usr/bin/env bash
# Unpacks the AndroidX and Cordova libraries that Maven copied to target/libs onto the class path,
# then links the app's, Capacitor's and the libraries' resources with Debian's aapt (v1) into
# target/resources.ap_, with an R class for each library package. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
caps=node_modules/@capacitor
gen=target/generated-sources/aapt
rm -rf "$gen" target/assets
mkdir -p "$gen" target/assets target/classes target/test-classes/com/android/tools
res=(-S src/main/res -S $caps/android/capacitor/src/main/res -S $caps/local-notifications/android/src/main/res)
packages=com.getcapacitor.android:com.capacitorjs.plugins.localnotifications
for jar in target/libs/*.jar; do unzip -qo "$jar" -d target/classes; done
for aar in target/libs/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  if [ -d "$dir/res" ]; then
    # aapt v1 predates the <id name="x"/> form.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done
# Robolectric brings androidx.test:monitor as an AAR: its classes go onto the test class path.
unzip -p target/libs/test/monitor-*.aar classes.jar > target/monitor.jar
unzip -qo target/monitor.jar -d target/test-classes
cp $caps/android/capacitor/src/main/assets/native-bridge.js src/main/assets/* target/assets/
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A target/assets -I /usr/share/android-framework-res/framework-res.apk \
  -m -J "$gen" --extra-packages "$packages" -F target/resources.ap_
rm "$gen/com/dalvevia/sandbox/R.java"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.dalvevia.sandbox
PROPERTIES
