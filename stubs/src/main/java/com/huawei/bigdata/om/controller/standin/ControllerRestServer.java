/*
 * Stand-in for the manager's controller as the server of two REST contracts of 001_com,
 * service.AlarmTableInfoService and service.CertificateService, which the controller implements and which
 * is not rebuilt. stubs cannot depend on 001_com, so each interface is loaded by name at run time and
 * implemented by a java.lang.reflect.Proxy whose handler does the work; Jersey 2 reads the JAX-RS annotations
 * from the interface and serves the proxies over the JDK HTTP server on 127.0.0.1.
 * - importCertificate parses the posted bytes as an X.509 certificate (PEM or DER) and answers the
 *   CertResponse OPERATE_SUCCESS, or CERTIFICATE_EXPIRED / CERTIFICATE_NOT_VALID outside its validity, or
 *   INVALID_CERTIFICATE_FILE when the bytes are no certificate. Nothing is stored.
 * - getTableInfos answers, as XML, the child of the alarm table file's root element (the file is read at
 *   each call) whose "name" attribute is the table's name; 404 for an unknown table.
 * Start: ControllerRestServer <port, 0 for any free one> <alarm table file>
 */
package com.huawei.bigdata.om.controller.standin;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.ws.rs.NotFoundException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.sun.net.httpserver.HttpServer;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ControllerRestServer {

    private static final String SERVICE_PACKAGE = "com.huawei.bigdata.om.controller.api.service.";

    private ControllerRestServer() {
    }

    /**
     * Serves both contracts at http://127.0.0.1:port/ (port 0 for any free one).
     */
    public static HttpServer start(int port, Path alarmTables) throws ClassNotFoundException {
        ResourceConfig config = new ResourceConfig();
        config.registerInstances(implement("CertificateService", alarmTables),
            implement("AlarmTableInfoService", alarmTables));
        return JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), config);
    }

    private static Object implement(String serviceName, Path alarmTables) throws ClassNotFoundException {
        Class<?> service = Class.forName(SERVICE_PACKAGE + serviceName);
        return Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "importCertificate":
                    return importCertificate(method, (byte[]) args[0]);
                case "getTableInfos":
                    return getTableInfos(alarmTables, (String) args[0]);
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "stand-in " + service.getName();
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object importCertificate(Method method, byte[] data) {
        String answer = "OPERATE_SUCCESS";
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(data == null ? new byte[0] : data));
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            answer = "CERTIFICATE_EXPIRED";
        } catch (CertificateNotYetValidException e) {
            answer = "CERTIFICATE_NOT_VALID";
        } catch (CertificateException e) {
            answer = "INVALID_CERTIFICATE_FILE";
        }
        return Enum.valueOf((Class) method.getReturnType(), answer);
    }

    private static String getTableInfos(Path alarmTables, String tableName) throws Exception {
        NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(alarmTables.toFile())
            .getDocumentElement().getChildNodes();
        for (int i = 0; i < tables.getLength(); i++) {
            if (tables.item(i) instanceof Element
                && ((Element) tables.item(i)).getAttribute("name").equals(tableName)) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter xml = new StringWriter();
                transformer.transform(new DOMSource(tables.item(i)), new StreamResult(xml));
                return xml.toString();
            }
        }
        throw new NotFoundException("No alarm table " + tableName);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: ControllerRestServer <port, 0 for any free one> <alarm table file>");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Controller REST stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
