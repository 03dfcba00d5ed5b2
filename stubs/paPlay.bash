#!/usr/bin/env bash
# Stand-in for paPlay.bash, the sound player that VBSound.play runs (e.g. "paPlay.bash camera",
# the screenshot's shutter sound). A sound device is not rebuilt: it finds the named sound as
# VBSound.getSoundDirectories does (the folders under /usr/share/sounds; a name without an
# extension matches <name>* with aiff, ogg, oga or wav), plays it with sox's play or aplay when
# a sound device exists, and otherwise only says what it would play. Exit code 1 when no sound
# of that name is found.
name=${1:-bell}
root=/usr/share/sounds
if [ -f "$name" ]; then
	file=$name
else
	file=$(find "$root" -mindepth 2 -xtype f \( -iname "$name" -o -iname "$name*.aiff" -o -iname "$name*.ogg" \
		-o -iname "$name*.oga" -o -iname "$name*.wav" \) 2>/dev/null | sort | head -n 1)
fi
[ -n "$file" ] || { echo "paPlay.bash: no sound '$name' under $root" >&2; exit 1; }
if aplay -l 2>/dev/null | grep -q '^card' ; then
	if command -v play >/dev/null; then exec play -q "$file"; else exec aplay -q "$file"; fi
fi
echo "paPlay.bash: no sound device; would play '$file'"
