#!/usr/bin/env bash
# Stand-in for makeMovie.bash, the movie maker that ACamera runs for each recorded hour:
#   makeMovie.bash [-s] [-f] -d <frames folder>/ -o <movie file>
# Encodes the folder's img*.ppm frames, in name order, into the -o file by handing on to ffmpeg.
# -s (silent) and -f (force overwrite) are taken as given: it is always quiet and overwrites.
# Exit code 0 on success, 1 on bad arguments or a failed encoding.
dir= out=
while [ $# -gt 0 ]; do
	case "$1" in
	-s|-f) ;;
	-d) dir=$2; shift ;;
	-o) out=$2; shift ;;
	*) echo "makeMovie.bash: unknown option '$1'" >&2; exit 1 ;;
	esac
	shift
done
[ -n "$dir" ] && [ -n "$out" ] && [ -d "$dir" ] || { echo "usage: makeMovie.bash [-s] [-f] -d dir/ -o movie.mpeg" >&2; exit 1; }
ls "$dir"/img*.ppm >/dev/null 2>&1 || { echo "makeMovie.bash: no img*.ppm frames in '$dir'" >&2; exit 1; }
ffmpeg -nostdin -y -loglevel error -framerate 25 -pattern_type glob -i "${dir%/}/img*.ppm" \
	-vf "scale=trunc(iw/2)*2:trunc(ih/2)*2" -c:v mpeg1video -q:v 4 -f mpeg "$out" || exit 1
