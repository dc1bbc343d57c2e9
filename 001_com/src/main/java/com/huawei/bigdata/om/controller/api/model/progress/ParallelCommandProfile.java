package com.huawei.bigdata.om.controller.api.model.progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Wraps a command profile and derives its start and end time from its steps.
 *
 */
@XmlRootElement(name = "ParallelCommandProfile")
@XmlAccessorType(XmlAccessType.FIELD)
public class ParallelCommandProfile {

    // the original command infos
    private CommandProfile originalProfile;

    private String startTime;
    private String endTime;

    public ParallelCommandProfile() {
        this.originalProfile = new CommandProfile();
        this.startTime = "";
        this.endTime = "";
    }

    public ParallelCommandProfile(CommandProfile commandProfile) {
        this.originalProfile = commandProfile;
        this.startTime = "";
        this.endTime = "";
    }

    /**
     * Sets startTime from the steps. Returns false, leaving startTime unchanged, when there is no
     * profile or no step. Without isCalculateTime, the first step's begin time is used if it is
     * non-empty. Otherwise the earliest non-empty begin time is searched for.
     */
    public boolean buildStartTime(boolean isCalculateTime) {
        // check profile data
        if (null == this.originalProfile || CollectionUtils.isEmpty((this.originalProfile.getLogicalSteps()))) {
            return false;
        }

        List<Step> stepList = this.originalProfile.getLogicalSteps();

        // default is the first one
        this.startTime = stepList.get(0).getBeginTime();

        // if you only want to get the first one, just return
        if (!isCalculateTime && !StringUtils.isEmpty(this.startTime)) {
            return true;
        }

        // otherwise, we should loop through step list and get the most first time
        List<Step> tmpList = new ArrayList<>(stepList);
        // Sorting a copy keeps the profile's own step order. Null and blank times sort first and
        // the loop skips them. If every time is empty, the first step's value stays.
        Collections.sort(tmpList, new StepBeginTimeComparator());

        // get the first element
        for (Step step : tmpList) {
            if (StringUtils.isNotBlank(step.getBeginTime())) {
                this.startTime = step.getBeginTime();
                break;
            }
        }

        return true;
    }

    /**
     * Mirrors buildStartTime, using the last step's end time and the latest non-empty end time.
     */
    public boolean buildEndTime(boolean isCalculateTime) {
        // check profile data
        if (null == this.originalProfile || CollectionUtils.isEmpty((this.originalProfile.getLogicalSteps()))) {
            return false;
        }

        List<Step> stepList = this.originalProfile.getLogicalSteps();

        // default is the ending one
        this.endTime = stepList.get(stepList.size() - 1).getEndTime();

        // if you only want to get the ending one, just return
        if (!isCalculateTime && !StringUtils.isEmpty(this.endTime)) {
            return true;
        }

        // otherwise, we should loop through step list and get the most ending time
        List<Step> tmpList = new ArrayList<>(stepList);
        Collections.sort(tmpList, new StepEndTimeComparator());
        // Reversing the ascending sort puts the latest times first and empty ones last.
        Collections.reverse(tmpList);

        // get the first element
        for (Step step : tmpList) {
            if (StringUtils.isNotEmpty(step.getEndTime())) {
                this.endTime = step.getEndTime();
                break;
            }
        }

        return true;
    }

    /*
     * Below is the getter/setter
     */

    public CommandProfile getOriginalProfile() {
        return this.originalProfile;
    }

    public void setOriginalProfile(CommandProfile originalProfile) {
        this.originalProfile = originalProfile;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Orders by string comparison, so this matches time order only for fixed-width,
     * most-significant-first time strings.
     */
    class StepBeginTimeComparator implements Comparator<Step> {
        @Override
        public int compare(Step o1, Step o2) {
            String beginTime1 = StringUtils.trimToEmpty(o1.getBeginTime());
            String beingTime2 = StringUtils.trimToEmpty(o2.getBeginTime());
            return beginTime1.compareTo((beingTime2));
        }
    }

    class StepEndTimeComparator implements Comparator<Step> {
        @Override
        public int compare(Step o1, Step o2) {
            String endTime1 = StringUtils.trimToEmpty(o1.getEndTime());
            String endTime2 = StringUtils.trimToEmpty(o2.getEndTime());
            return endTime1.compareTo((endTime2));
        }
    }
}
