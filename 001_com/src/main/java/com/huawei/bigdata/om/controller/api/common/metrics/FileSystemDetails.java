/*
 * Holds one file system's name, mount point, free space and total space. It carries them as a
 * Hadoop Writable over binary streams and, through the JAXB and Swagger annotations, as an XML or
 * API model that exposes the four fields directly. write and readFields must handle the fields in
 * the same order: name, free space, total space, then mount point.
 */
package com.huawei.bigdata.om.controller.api.common.metrics;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

@XmlRootElement(name = "fileSystemDetails")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "FileSystemDetails", description = "文件系统详细信息")
public class FileSystemDetails implements Writable, Serializable
{
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(name = "file_system_name", value = "文件系统名称")
    private String filesystemName;

    @ApiModelProperty(name = "free_space", value = "可用空间")
    private long freeSpace;

    @ApiModelProperty(name = "total_space", value = "总空间")
    private long totalSpace;
    
    @ApiModelProperty(name = "mount_point", value = "挂载点")
    private String mountPoint;

    /**
     * A no-argument constructor is needed so Hadoop, for example ArrayWritable inside NodeMetrics,
     * can create an empty instance by reflection and then fill it through readFields. JAXB also
     * needs a no-argument constructor.
     */
    public FileSystemDetails()
    {
        
    }
    
    /**
     * @return the totalSpace
     */
    public long getTotalSpace()
    {
        return totalSpace;
    }

    /**
     * @return the freeSpace
     */
    public long getFreeSpace()
    {
        return freeSpace;
    }

    /**
     * @return the filesystemName
     */
    public String getFilesystemName()
    {
        return filesystemName;
    }

    /**
     * @return the mountPoint
     */
    public String getMountPoint() {
        return mountPoint;
    }

    /**
     * Create an instance using the name and size of the file system specified
     * by name
     * 
     * @param name
     * @param size
     * @param free
     * @param mountPoint
     */
    public FileSystemDetails(String name, long size, long free, String mountPoint)
    {
        // Parameters arrive as size then free, but the stream order is free then total. The size
        // argument becomes totalSpace.
        this.filesystemName = name;
        this.freeSpace = free;
        this.totalSpace = size;
        this.mountPoint = mountPoint;
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
        // WritableUtils strings are length-prefixed, and a null name or mount point is written as
        // length -1 and read back as null, so nulls survive the round trip.
        this.filesystemName = WritableUtils.readString(in);
        this.freeSpace = in.readLong();
        this.totalSpace = in.readLong();
        this.mountPoint = WritableUtils.readString(in);
    }

    @Override
    public void write(DataOutput out) throws IOException
    {
        WritableUtils.writeString(out, this.filesystemName);
        out.writeLong(this.freeSpace);
        out.writeLong(this.totalSpace);
        WritableUtils.writeString(out, this.mountPoint);
    }

    @Override
    public String toString() {
        return "FileSystemDetails [filesystemName=" + filesystemName + ", freeSpace=" + freeSpace + ", totalSpace=" + totalSpace + ", mountPoint=" + mountPoint + "]";
    }
    
    
}
