#!/usr/bin/env bash
# Stand-in for the node agent's alarm sender, which KafkaAdaptiveDisk runs as
# $NODE_AGENT_HOME/bin/supressionSendAlarm.sh: it sends no alarm and only records its call, one
# line with each argument in brackets, in the file $ALARM_RECORD (default: /tmp/alarm-record.log).
{ printf '[%s] ' "$@"; echo; } >> "${ALARM_RECORD:-/tmp/alarm-record.log}"
