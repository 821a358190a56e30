#!/usr/bin/env bash
# Starts servers 1 and 0 over the batch network, each an Example process playing the host (ports
# 16300 and 16301, or PORT0 and PORT1), server 0 sends COUNT notifications to server 1, then
# prints how many server 1 got and stops both servers.
# Usage: example/run.sh netty|hawtdispatch COUNT [-Dname=value ...]
#   e.g. example/run.sh hawtdispatch 1000 -DDomain.D1.protocol=tls -Dexample.kind=transient
set -eu
cd "$(dirname "$0")/.."
case "${1:-}" in
  netty) class=com.talvevik.batchnetwork.netty.NettyBatchNetwork ;;
  hawtdispatch) class=com.talvevik.batchnetwork.hawtdispatch.HawtDispatchBatchNetwork ;;
  *) echo "usage: $0 netty|hawtdispatch COUNT [-Dname=value ...]" >&2; exit 2 ;;
esac
network=$1
count=${2:?COUNT}
shift 2
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$PWD/target/classes:$PWD/target/test-classes:$(cat target/classpath.txt)"
run=target/example-$network
rm -rf "$run" && mkdir -p "$run" && cd "$run"
for sid in 1 0; do
  java -cp "$cp" "$@" -Dexample.count="$count" com.talvevik.batchnetwork.example.Example \
    $class $sid ${PORT0:-16300} ${PORT1:-16301} > s$sid.log 2>&1 &
  sleep 2
done
for i in $(seq 120); do
  grep -q " total $count\$" s1.log && break
  sleep 1
done
echo "server 1 got $(grep -c '^got ' s1.log) of $count notifications (logs in $PWD)"
touch stop0 stop1
wait
