package com.huawei.bigdata.om.controller.api.service;

import com.huawei.bigdata.om.controller.api.common.certificate.CertResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * REST endpoint under the certificate path that takes the raw POST body, declared as XML, as a
 * byte array and returns the import result as XML.
 */
@Path("certificate")
public interface CertificateService
{
    @POST
    @Path("/importCertificate")
    @Produces({"application/xml"})
    @Consumes({"application/xml"})
    CertResponse importCertificate(byte[] data);
    
}
