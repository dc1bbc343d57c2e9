package com.huawei.bigdata.om.controller.api.service;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/**
 * REST endpoint that takes a table name from the URL path of a GET request and returns information
 * about that table as a string, declared as XML.
 */
@Path("alarmTableInfoService")
public interface AlarmTableInfoService
{
    
    // 查询表信息
    @GET
    @Path("/getTableInfos/{tableName}")
    @Produces({"application/xml"})
    @Consumes({"application/xml"})
    String getTableInfos(@PathParam("tableName") String tableName);
    
}
