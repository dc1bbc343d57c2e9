#!/bin/bash
# Stand-in for the node agent's script launcher ($BIGDATA_HOME/nodeagent/bin/scriptLauncher.sh), which is not
# in the tree; the controller's ($CONTROLLER_HOME/sbin/scriptLauncher.sh) and
# $BIGDATA_HOME/om-0.0.1/sbin/scriptLauncher.sh are links to it. It runs its arguments as a command (a single
# argument as a shell command line), then ends stdout and stderr with the --EOF-- marker that
# LinuxScriptExecutionHandler reads, and exits with the command's code. Terminated (the handler's timeout), it
# terminates the command with all it started (the command runs in a process group of its own) and exits with 143.
set -m
if [ $# -eq 1 ]; then bash -c "$1" & else "$@" & fi
pid=$!
trap 'kill -- -$pid 2>/dev/null; exit 143' TERM
wait $pid
rc=$?
echo "--EOF--"
echo "--EOF--" >&2
exit $rc
