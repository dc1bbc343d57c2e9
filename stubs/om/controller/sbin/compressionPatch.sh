#!/bin/bash
# Stand-in for the controller's compressionPatch.sh ($CONTROLLER_HOME/sbin), which is not in the tree: packs
# the named patch directories of the patch root into one .tar.gz in the destination directory.
# Usage: compressionPatch.sh <patch root> <destination directory> <package name> "<patch> [<patch>...]"
set -e
read -r -a patches <<< "$4"
mkdir -p "$2"
tar -czf "$2/$3" -C "$1" "${patches[@]}"
