#!/usr/bin/env bash
# Installs Debian's mariadb-server (it stands for MySQL) when it is missing, starts it unless it runs,
# then creates the database and its user from conf/module.properties and loads db/schema.sql.
set -euo pipefail
cd "$(dirname "$0")/.."
setting() { sed -n "s/^$1=//p" conf/module.properties; }

if [ ! -x /etc/init.d/mariadb ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mysqladmin ping >/dev/null 2>&1; then
	service mariadb start
fi

mysql <<SQL
CREATE DATABASE IF NOT EXISTS \`$(setting dbName)\`;
CREATE USER IF NOT EXISTS '$(setting dbUser)'@'localhost' IDENTIFIED BY '$(setting dbPassword)';
GRANT ALL ON \`$(setting dbName)\`.* TO '$(setting dbUser)'@'localhost';
SQL
mysql "$(setting dbName)" < db/schema.sql
