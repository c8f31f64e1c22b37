#!/usr/bin/env bash
# Runs the real Solr 4.10.4 server for the extension's jobs and tests: one plain Solr on
# SOLR_PORT (default 8983) and one behind HTTP Basic authentication (user solr, password
# SolrRocks) on SOLR_AUTH_PORT (default 8984), both with the Solr home in stubs/solr/home.
# Usage: solr.sh start | stop | run COMMAND...  (run: start, run the command, stop, exit with its code)
set -u
here=$(cd "$(dirname "$0")" && pwd)
lib=$here/lib
port=${SOLR_PORT:-8983}
auth_port=${SOLR_AUTH_PORT:-8984}

fetch() {
	local a
	for a in org.apache.solr:solr:4.10.4:war org.eclipse.jetty:jetty-runner:9.2.30.v20200428 \
		org.slf4j:slf4j-api:1.7.7 org.slf4j:slf4j-jdk14:1.7.7 org.slf4j:jcl-over-slf4j:1.7.7; do
		mvn -q -B dependency:copy -Dartifact="$a" -DoutputDirectory="$lib" -Dmdep.stripVersion=true || return 1
	done
}

start_one() { # $1 = port, $2 = what jetty-runner serves
	local p=$1 data=${TMPDIR:-/tmp}/solrevex-solr-$1
	rm -rf "$data"
	java -Xmx512m -Dsolr.solr.home="$here/home" -Dsolr.data.dir="$data" -Dsolr.war="$lib/solr.war" \
		-Dsolr.realm="$here/realm.properties" -cp "$lib/*" org.eclipse.jetty.runner.Runner \
		--port "$p" --path /solr "$2" >"$here/solr-$p.log" 2>&1 &
	echo $! >"$here/solr-$p.pid"
	for _ in $(seq 120); do
		# Any HTTP answer (200, or 401 behind authentication) means Solr is up.
		case $(curl -s -o /dev/null -w '%{http_code}' "http://localhost:$p/solr/admin/cores") in
			200|401) return 0 ;;
		esac
		kill -0 "$(cat "$here/solr-$p.pid")" 2>/dev/null || break
		sleep 1
	done
	echo "Solr on port $p did not start; see $here/solr-$p.log" >&2
	return 1
}

stop() {
	local f
	for f in "$here"/solr-*.pid; do
		[ -f "$f" ] || continue
		kill "$(cat "$f")" 2>/dev/null
		rm -f "$f"
	done
}

start() {
	[ -f "$lib/solr.war" ] && [ -f "$lib/jcl-over-slf4j.jar" ] || fetch || return 1
	start_one "$port" "$lib/solr.war" && start_one "$auth_port" "$here/auth-context.xml" || { stop; return 1; }
}

case "${1:-}" in
	start) start ;;
	stop) stop ;;
	run)
		shift
		start || exit 1
		"$@"
		rc=$?
		stop
		exit $rc ;;
	*) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
