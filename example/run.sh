#!/usr/bin/env bash
# Starts servers 1 and 0 of example/a3servers.xml over the batch network, server 0 sends COUNT
# notifications to server 1, then prints how many server 1 got and stops both servers through
# AgentServer.stop.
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
sed -e "s/@NETWORK@/$class/" -e "s/@PORT0@/${PORT0:-16300}/" -e "s/@PORT1@/${PORT1:-16301}/" \
  ../../example/a3servers.xml > a3servers.xml
for sid in 1 0; do
  java -cp "$cp" "$@" -Dexample.count="$count" fr.dyade.aaa.agent.AgentServer $sid s$sid > s$sid.log 2>&1 &
  sleep 2
done
for i in $(seq 120); do
  grep -q " total $count\$" s1.log && break
  sleep 1
done
echo "server 1 got $(grep -c '^got ' s1.log) of $count notifications (logs in $PWD)"
touch stop0 stop1
wait
