/*
 * Holds a short summary of one command for XML binding: its id, description, user, status, start
 * and end times, progress and a step flag, each marshalled from its field.
 */
package com.huawei.bigdata.om.controller.api.model.progress;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The resource to command summary info
 *
 */
@XmlRootElement(name = "commandSummary")
@XmlAccessorType(XmlAccessType.FIELD)
public class CommandSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive long, so an unset id marshals as 0.
     */
    private long commandId;

    private String commandDescription;

    private String userName;

    /**
     * Reuses CommandProfile's status enum, so both models report the same set of states.
     */
    private CommandProfile.COMMAND_STATUS status;

    /**
     * Start and end times are kept as strings exactly as set; nothing here parses or checks their
     * format.
     */
    private String startTime;

    private String endTime;

    /**
     * No range is enforced here; the value is stored as given.
     */
    private float progress;

    /**
     * Defaults to true, whereas CommandProfile's stepFixed defaults to false.
     */
    private boolean stepFixed = true;

    public long getCommandId() {
        return commandId;
    }

    public void setCommandId(long commandId) {
        this.commandId = commandId;
    }

    public String getCommandDescription() {
        return commandDescription;
    }

    public void setCommandDescription(String commandDescription) {
        this.commandDescription = commandDescription;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public CommandProfile.COMMAND_STATUS getStatus() {
        return status;
    }

    public void setStatus(CommandProfile.COMMAND_STATUS status) {
        this.status = status;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public boolean isStepFixed() {
        return stepFixed;
    }

    public void setStepFixed(boolean stepFixed) {
        this.stepFixed = stepFixed;
    }
}
