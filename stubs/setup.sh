#!/bin/bash
# Stand-in for the card host: SoftHSM2 as the card's PKCS#11 library, the macOS card tools, pcscd + vpcd + a virtual card as reader and card.
# Run from the repo root:
#   bash stubs/setup.sh token         blank SoftHSM2 token "LORMELIX": SO PIN (the card's PUK) 12345, user PIN 123456;
#                                     use it with SOFTHSM2_CONF=target/softhsm/softhsm2.conf
#   bash stubs/setup.sh hosts         /usr/local/lib/libakisp11.dylib and libaetpkss1.dylib -> SoftHSM2, /Applications/Akia and tokenadmin.app
#   bash stubs/setup.sh reader [ATR]  pcscd with the vpcd reader "Virtual PCD 00 00" and a virtual card with the ATR (default: AKIS)
#   bash stubs/setup.sh reader nocard the reader stays, no card in it
#   bash stubs/setup.sh reader off    no reader and no card (pcscd stopped), like an unplugged USB token
#   bash stubs/setup.sh               hosts, token if missing, reader
T=$PWD/target
export SOFTHSM2_CONF=$T/softhsm/softhsm2.conf

token() {
	rm -rf "$T/softhsm" && mkdir -p "$T/softhsm/tokens" || exit 1
	printf 'directories.tokendir = %s\nobjectstore.backend = file\n' "$T/softhsm/tokens" > "$SOFTHSM2_CONF"
	softhsm2-util --init-token --free --label LORMELIX --so-pin 12345 --pin 123456 || exit 1
}

hosts() {
	mkdir -p /usr/local/lib /Applications/Akia /Applications/tokenadmin.app || exit 1
	ln -sf /usr/lib/softhsm/libsofthsm2.so /usr/local/lib/libakisp11.dylib
	ln -sf /usr/lib/softhsm/libsofthsm2.so /usr/local/lib/libaetpkss1.dylib
}

# stop PIDFILE NAME: ends the process in PIDFILE if it is still that program, and waits for it
stop() {
	local pid
	pid=$(cat "$1" 2>/dev/null) && grep -qa "$2" "/proc/$pid/cmdline" 2>/dev/null && kill "$pid" &&
		for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
	rm -f "$1"
}

reader() {
	stop "$T/vcard.pid" vpcd.VirtualCard
	[ "$1" = off ] && { stop "$T/pcscd.pid" pcscd; return; }
	# let pcscd see the old card go before a new one comes
	sleep 1
	if ! pgrep -x pcscd > /dev/null; then
		setsid pcscd -f -i > "$T/pcscd.log" 2>&1 < /dev/null & echo $! > "$T/pcscd.pid"
	fi
	[ "$1" = nocard ] && return
	[ -f "$T/classes/vpcd/VirtualCard.class" ] || javac -d "$T/classes" stubs/vpcd/VirtualCard.java || exit 1
	rm -f "$T/vcard.log"
	setsid java -cp "$T/classes" vpcd.VirtualCard $1 > "$T/vcard.log" 2>&1 < /dev/null & echo $! > "$T/vcard.pid"
	# pcscd powers the card on once it has seen it
	for i in $(seq 50); do grep -q "Power on" "$T/vcard.log" && { sleep 0.5; return; }; sleep 0.3; done
	echo "virtual card not powered on by pcscd, see $T/pcscd.log and $T/vcard.log" >&2; exit 1
}

mkdir -p "$T"
case "$1" in
token) token ;;
hosts) hosts ;;
reader) reader "$2" ;;
"") hosts; [ -n "$(ls -A "$T/softhsm/tokens" 2>/dev/null)" ] || token; reader ;;
*) echo "usage: bash stubs/setup.sh [token|hosts|reader [ATR|nocard|off]]" >&2; exit 2 ;;
esac
