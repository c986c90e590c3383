#!/bin/bash
# Starts a main class of the program here with the stand-ins of stubs/ (card host, reader, card, CM), from the repo root:
#   bash stubs/start.sh com.lormelix.LormeLixMainApplication
#   bash stubs/start.sh com.lormelix.gui.CardOperations
#   READER=off bash stubs/start.sh ...   the same with no reader and card plugged in (READER takes what setup.sh reader takes)
mvn -q compile || exit 1
mvn -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt || exit 1
CP=target/classes:$(cat target/cp.txt)
bash stubs/setup.sh || exit 1
[ -z "$READER" ] || bash stubs/setup.sh reader "$READER" || exit 1
if ! (: < /dev/tcp/127.0.0.1/8089) 2> /dev/null; then
	setsid java -cp "$CP" cm.CmStandIn 8089 > target/cm.log 2>&1 < /dev/null & echo $! > target/cm.pid
	for i in $(seq 30); do (: < /dev/tcp/127.0.0.1/8089) 2> /dev/null || ! kill -0 $! 2> /dev/null && break; sleep 0.5; done
fi
export SOFTHSM2_CONF=$PWD/target/softhsm/softhsm2.conf
exec java --add-modules jdk.crypto.cryptoki --add-exports jdk.crypto.cryptoki/sun.security.pkcs11=ALL-UNNAMED \
	--add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED \
	--add-exports java.xml.crypto/com.sun.org.apache.xml.internal.security.utils=ALL-UNNAMED \
	-Dcm.url=http://127.0.0.1:8089 -cp "$CP" "$@"
