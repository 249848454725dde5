#!/bin/sh
# Stand-in for SCALE (the outside cross-section program that Oktoc and its versions run as
# c:\scale6.1\cmds\runscaleOktoc.bat, batch5.bat or scale6.bat on a CSAS input, OktocXS.in).
# SCALE can't be had here. This stand-in does what such a run leaves behind for the shipped
# sample: the mixing table OktocXS.out and the macroscopic AMPX working library ft02f001
# (data/oktoc), which the input's =shell step "move ft02f001 <dir>" then moves; %OUTDIR% is the
# working directory, any other <dir> names the file "<dir>\ft02f001" (Windows path, literal name).
data=$(dirname "$(readlink -f "$0")")/../../data/oktoc
input=${1:-OktocXS.in}
[ -f "$input" ] || input=$input.in
echo " SCALE stand-in: $input -> OktocXS.out, ft02f001"
cp "$data/OktocXS.out" "$data/ft02f001" . || exit 1
dir=$(sed -n 's/^move ft02f001 \(.*\)$/\1/p' "$input" | tr -d '\r' | tr / '\\')
case "$dir" in
  ""|%OUTDIR%) ;;
  *) mv ft02f001 "$dir\\ft02f001" ;;
esac
exit 0
