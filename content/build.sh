#!/usr/bin/env bash
# Builds the bundled volumes from the readable sources in content/:
#   src/main/assets/1.jet     King James Version (Bible, info.type 1)
#   src/main/assets/1001.jet  Study Notes Bible (study Bible, info.type 3)
#   src/main/assets/2001.jet  Morning Light (devotional, info.type 4)
#   stubs/localserver/data/3.zip  World English Bible, the volume for sale that the local server serves
# Each is a zip of <id>/volume.db (content/<id>/volume.sql over its schema), <id>/urlbase/ (all
# of content/urlbase/), the files under content/<id>/ and the placeholder art of content/art.py.
# Run from anywhere:  bash content/build.sh   (needs sqlite3 and python3)
set -euo pipefail
cd "$(dirname "$0")/.."
command -v sqlite3 >/dev/null || { apt-get update -qq && apt-get install -y -qq sqlite3; }

bible=src/main/sql/bible.sql
stage=$(mktemp -d)
trap 'rm -rf "$stage"' EXIT

build() {  # id output schema...
	local id=$1 out=$2; shift 2
	mkdir -p "$stage/$id/urlbase"
	cat "$@" "content/$id/volume.sql" | sqlite3 -bail "$stage/$id/volume.db"
	cp -R content/urlbase/. "$stage/$id/urlbase/"
	(cd "content/$id" && find . -type f ! -name volume.sql -exec cp --parents {} "$stage/$id/" \;)
	python3 content/art.py "$id" "$stage/$id"
	python3 content/pack.py "$stage" "$id" "$out"
	echo "$out"
}

mkdir -p src/main/assets stubs/localserver/data
build 1 src/main/assets/1.jet "$bible"
build 1001 src/main/assets/1001.jet "$bible" content/schema/resources.sql
build 2001 src/main/assets/2001.jet content/schema/devo.sql content/schema/resources.sql
build 3 stubs/localserver/data/3.zip "$bible"
