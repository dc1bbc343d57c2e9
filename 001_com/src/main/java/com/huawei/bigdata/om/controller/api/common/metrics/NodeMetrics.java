/*
 * Carries a node's CPU count and total memory as strings, plus an array of FileSystemDetails, as
 * one Writable. The fields are serialized in that order: CPU count, memory, then the array. Both
 * constructors start from an empty array typed to FileSystemDetails, so readFields can fill it and
 * a new object reports no file systems rather than null.
 */
package com.huawei.bigdata.om.controller.api.common.metrics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class NodeMetrics implements Writable
{
    private String noOfCPUs;

    private String totalMemory = "0";

    private ArrayWritable fsdetails;

    /**
     * Default constructor
     */
    public NodeMetrics()
    {
        // The element class tells ArrayWritable.readFields which type to instantiate for each
        // incoming element.
        fsdetails = new ArrayWritable(FileSystemDetails.class, new FileSystemDetails[0]);
    }
    public NodeMetrics(String noOfCPUs, String mem, FileSystemDetails[] fsdetails)
    {
        this.fsdetails = new ArrayWritable(FileSystemDetails.class, new FileSystemDetails[0]);
        this.noOfCPUs = noOfCPUs;
        this.totalMemory = mem;
        // A null or empty argument keeps the empty array, so write emits a zero-length array in
        // that case.
        if (ArrayUtils.isNotEmpty(fsdetails))
        {
            this.fsdetails.set(fsdetails);
        }

    }
    
    @Override
    public void write(DataOutput dataOutput) throws IOException
    {
        WritableUtils.writeString(dataOutput, this.noOfCPUs);
        WritableUtils.writeString(dataOutput, this.totalMemory);
        fsdetails.write(dataOutput);
    }

    @Override
    public void readFields(DataInput dataInput) throws IOException
    {
        noOfCPUs = WritableUtils.readString(dataInput);
        totalMemory = WritableUtils.readString(dataInput);
        fsdetails.readFields(dataInput);
    }

    @Override
    public String toString()
    {
        return "NodeMetrics [noOfCPUs=" + noOfCPUs + ", totalMemory=" + totalMemory + ", fsdetails=" + fsdetails + "]";
    }

    public String getNoOfCPUs()
    {
        return noOfCPUs;
    }

    /**
     * ArrayWritable.get returns Writable[], so each element is cast into a new typed array. The
     * null check falls back to an empty array.
     */
    public FileSystemDetails[] getFileSystemDetails()
    {
        Writable[] fs = fsdetails.get();
        if (null == fs)
        {
            return new FileSystemDetails[0];
        }
        FileSystemDetails[] details = new FileSystemDetails[fs.length];
        for (int i = 0; i < details.length; i++)
        {
            details[i] = (FileSystemDetails) fs[i];
        }
        
        return details;
    }

    /**
     * @return the fsdetails
     */
    public ArrayWritable getFsdetails() {
        return fsdetails;
    }

    /**
     * @return the totalMemory
     */
    public String getTotalMemory() {
        return totalMemory;
    }
}
