#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse 4.32 IDE from Maven Central around it under target/ide
# and starts the IDE workbench on the current DISPLAY.
# Arguments: -Dname=value goes to the JVM; everything else (-pluginCustomization <file>,
# -console [port], -debug <options file>, ...) goes to Eclipse.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
ide=$top/target/ide

jvm_args=()
eclipse_args=()
console=
for arg in "$@"; do
	case "$arg" in
		-D*) jvm_args+=("$arg") ;;
		-console) console=@start; eclipse_args+=("$arg") ;;
		*) eclipse_args+=("$arg") ;;
	esac
done

mvn -B -q -f stubs/pom.xml install
rm -rf "$ide/plugins"
mvn -B -q -Pide package -DskipTests

# Jars without an OSGi manifest become bundles exporting all their packages.
for jar in "$ide"/plugins/*.jar; do
	if unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | grep "^Bundle-SymbolicName:" >/dev/null; then
		continue
	fi
	name=$(basename "$jar" .jar)
	artifact=${name%-*}
	version=${name##*-}
	if [ "$artifact" = batik-shared-resources ]; then
		rm "$jar"
		continue
	fi
	case "$artifact" in
		batik-*) bsn=org.apache.batik.${artifact#batik-} ;;
		*) bsn=$artifact ;;
	esac
	printf 'Export-Package: *;version=%s\nImport-Package: *;resolution:=optional\nDynamicImport-Package: *\n' \
		"$version" >"$ide/wrap.bnd"
	java -jar "$ide/tools/bnd.jar" wrap -b "$bsn" -v "$version" -p "$ide/wrap.bnd" -o "$jar.wrapped" "$jar"
	mv "$jar.wrapped" "$jar"
done

mkdir -p "$ide/configuration"
bundles=()
for jar in "$ide"/plugins/*.jar "$top"/target/com.velrator.logging-*.jar; do
	case "$(basename "$jar")" in
		org.eclipse.osgi-*) continue ;;
		org.apache.felix.scr-*) start=@2:start ;;
		org.eclipse.core.runtime-* | org.eclipse.equinox.event-*) start=@start ;;
		org.eclipse.equinox.console-* | org.apache.felix.gogo.*) start=$console ;;
		*) start= ;;
	esac
	bundles+=("reference:file:$jar$start")
done
{
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "osgi.checkConfiguration=true"
} >"$ide/configuration/config.ini"

# The Equinox launcher stops the framework and exits with the workbench's code when it ends.
framework=$(echo "$ide"/plugins/org.eclipse.osgi-*.jar)
exec java -Dosgi.framework="file:$framework" "${jvm_args[@]}" -jar "$ide/tools/launcher.jar" \
	-configuration "$ide/configuration" -data "$ide/workspace" -eclipse.keyring "$ide/secure_storage" \
	-product com.velrator.stubs.product -consoleLog "${eclipse_args[@]}"
