#!/usr/bin/env bash
# Stand-in for eSpeakVB.bash, the speech command the program runs (e.g. "eSpeakVB.bash Done" after
# a Detect Stars run). It hands the text on to espeak-ng; with no sound device it writes the speech
# to the WAV file $ESPEAK_OUT (default $HOME/eSpeakVB.wav) instead.
text="$*"
[ -n "$text" ] || { echo "usage: eSpeakVB.bash text..." >&2; exit 1; }
command -v espeak-ng >/dev/null || { echo "eSpeakVB.bash: espeak-ng is missing" >&2; exit 1; }
if aplay -l 2>/dev/null | grep -q '^card'; then
	exec espeak-ng "$text"
fi
out=${ESPEAK_OUT:-$HOME/eSpeakVB.wav}
espeak-ng -w "$out" "$text" && echo "eSpeakVB.bash: no sound device; said '$text' into '$out'"
