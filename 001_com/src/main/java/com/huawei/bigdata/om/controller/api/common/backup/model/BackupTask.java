/*
 * Models a backup job that runs either on a fixed period or manually, and decides whether it is
 * due to run. taskExpire is the scheduling check: it rejects locked or stopped tasks, tests
 * whether the clock sits in the first 120 seconds after a period boundary measured from
 * firstBackup, and, once counter is non-zero, also needs 120 seconds since the current record was
 * queued. copyEditableTaskInfo and updateEditableTaskInfo form a snapshot-and-restore pair over
 * firstBackup, period and counter. toTaskProfile flattens the task and its current record into a
 * BackupTaskProfile.
 */
package com.huawei.bigdata.om.controller.api.common.backup.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.bigdata.om.common.utils.StringHelper;
import com.huawei.bigdata.om.controller.api.common.backup.BackupTaskProfile;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "backupTask")
@XmlAccessorType(XmlAccessType.FIELD)
public class BackupTask extends Task {
    /**
     * PERIOD marks a task run on its schedule and MANUAL one run on demand; MANUAL is the default
     * for new tasks.
     */
    public static enum BackupType {
        PERIOD, MANUAL
    }

    private static final Logger LOG = LoggerFactory.getLogger(BackupTask.class);
    private BackupType backupType = BackupType.MANUAL;
    /**
     * Interval in seconds: taskExpire multiplies it by 1000 before comparing it with millisecond
     * clock values. It must be positive there, because a 0 makes the long remainder throw
     * ArithmeticException.
     */
    private long period;
    /**
     * Start of the schedule in epoch milliseconds, compared directly with
     * System.currentTimeMillis(); before this instant the task is never due.
     */
    private long firstBackup;
    private int strategy;
    @JsonIgnore
    private int counter = 0;
    private boolean locked;
    @JsonIgnore
    private boolean stopped;
    private List<BackupConfig> backupConfigs = new ArrayList<BackupConfig>();

    public BackupTask() {
        super();
    }

    public BackupType getBackupType() {
        return backupType;
    }

    public void setBackupType(BackupType backupType) {
        this.backupType = backupType;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getFirstBackup() {
        return firstBackup;
    }

    public void setFirstBackup(long firstBackup) {
        this.firstBackup = firstBackup;
    }

    public int getStrategy() {
        return strategy;
    }

    public void setStrategy(int strategy) {
        this.strategy = strategy;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public List<BackupConfig> getBackupConfigs() {
        return backupConfigs;
    }

    /**
     * Appends to the existing list instead of replacing it, so two calls accumulate both inputs; a
     * null argument makes addAll throw NullPointerException.
     */
    public void setBackupConfigs(List<BackupConfig> backupConfigs) {
        this.backupConfigs.addAll(backupConfigs);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Returns true only when the task is neither locked nor stopped, the clock is inside a
     * 120-second window after a period boundary, and, when counter is non-zero, the current record
     * was queued more than 120 seconds ago.
     */
    public boolean taskExpire() {
        long currentTime = System.currentTimeMillis();
        if (this.locked) {
            LOG.info("Task {} is locked, it will not be executed.", StringHelper.replaceBlank(this.getTaskName()));
            return false;
        }
        if (this.stopped) {
            LOG.info("Task {} is stopped, it will not be executed.", StringHelper.replaceBlank(this.getTaskName()));
            return false;
        }

        // Expired when the current time falls within 120 seconds after a period boundary
        boolean isExpire = false;
        // Example: firstBackup 0, period 3600, now 7,260,000 ms gives elapsed mod 3,600,000 =
        // 60,000, which is at most 120,000, so the task is due; at 7,330,000 the remainder is
        // 130,000 and it is not.
        if (currentTime - this.firstBackup >= 0 && (currentTime - this.firstBackup) % (this.period * 1000) <= 120 * 1000) {
            isExpire = true;
        }

        if (this.counter == 0) {
            LOG.info("Task {} expire state is {}.", StringHelper.replaceBlank(this.getTaskName()), isExpire);
            return isExpire;
        }

        // The window is 120 seconds wide, so without this check a task already queued inside the
        // window could be judged due again on a later poll in the same window.
        if (currentTime - this.getCurrentRecord().getQueueTime() > 120 * 1000) {
            LOG.info("Task {} expire state is {}, and exceed 120 seconds from last backup.", StringHelper.replaceBlank(this.getTaskName()), isExpire);
            return isExpire;
        }

        return false;
    }

    @Override
    public void execute() {}

    @Override
    public void stop() {}

    @Override
    public void start() {}

    /**
     * Reads progress and status from the current record, so that record and its status must be
     * non-null.
     */
    public BackupTaskProfile toTaskProfile() {
        return new BackupTaskProfile(getCreateTime(), getClusterName(), getTaskName(),
                getBackupType().toString(), getPeriod(), getCurrentRecord().getProgress(),
                getCurrentRecord().getTaskStatus().toString(), locked);
    }

    @Override
    public String toString() {
        return "BackupTask [backupType=" + backupType + ", period=" + period + ", firstBackup="
                + firstBackup + ", strategy=" + strategy + ", counter=" + counter + ", locked="
                + locked + ", currentRecord=" + this.getCurrentRecord().toString() + ", backupConfigs="
                + backupConfigs + "]";
    }

    /**
     * @param stopped
     *          the stopped to set
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * @return the stopped
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Copies only firstBackup, period and counter into a fresh task; updateEditableTaskInfo writes
     * the same three fields back, so the two must list the same fields.
     */
    public BackupTask copyEditableTaskInfo() {
        BackupTask task = new BackupTask();
        task.setFirstBackup(this.getFirstBackup());
        task.setPeriod(this.getPeriod());
        task.setCounter(this.getCounter());
        return task;
    }

    public void updateEditableTaskInfo(BackupTask task) {
        this.setFirstBackup(task.getFirstBackup());
        this.setPeriod(task.getPeriod());
        this.setCounter(task.getCounter());
    }
}
