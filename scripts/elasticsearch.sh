#!/usr/bin/env bash
# Fetches Elasticsearch 7.17.15 with Maven, unpacks it into .elasticsearch/ and starts it on 127.0.0.1:9200.
set -eu
cd "$(dirname "$0")/.."
url=http://127.0.0.1:9200
curl -fs "$url" >/dev/null && exit 0
dir=$PWD/.elasticsearch
home=$dir/elasticsearch-7.17.15
if [ ! -d "$home" ]; then
  mvn -B -q dependency:copy -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:7.17.15:zip \
    -DoutputDirectory="$dir"
  unzip -q -o "$dir/elasticsearch-7.17.15.zip" -d "$dir"
fi
run=()
if [ "$(id -u)" = 0 ]; then
  id elasticsearch >/dev/null 2>&1 || useradd --system --no-create-home --shell /usr/sbin/nologin elasticsearch
  chown -R elasticsearch "$dir"
  run=(runuser -u elasticsearch --)
fi
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
"${run[@]}" env ES_JAVA_HOME="$java_home" ES_JAVA_OPTS="-Xms512m -Xmx512m" "$home/bin/elasticsearch" -d -p "$dir/pid" \
  -E discovery.type=single-node -E network.host=127.0.0.1 -E http.port=9200 -E xpack.security.enabled=false
for _ in $(seq 120); do
  curl -fs "$url" >/dev/null && exit 0
  sleep 1
done
echo "Elasticsearch did not answer on $url" >&2
exit 1
