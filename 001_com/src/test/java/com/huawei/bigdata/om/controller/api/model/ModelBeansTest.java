/*
 * Tests two things about the model beans. Whole object trees are marshalled to XML with JAXB and
 * read back, and the V1 classes convert in both directions with the internal models. A helper does
 * the marshalling round trip with a context built for the root type, and another builds Node
 * values. The configuration tree nests summary, component, role, role instance and configuration
 * definition. Its read-back is checked through the lookups by component name, role name and node
 * id rather than by list position.
 */
package com.huawei.bigdata.om.controller.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.huawei.bigdata.om.controller.api.common.certificate.CertResponse;
import com.huawei.bigdata.om.controller.api.common.data.State;
import com.huawei.bigdata.om.controller.api.common.process.ProcessHAState;
import com.huawei.bigdata.om.controller.api.model.config.ComponentConfigurations;
import com.huawei.bigdata.om.controller.api.model.config.ConfigurationDefinition;
import com.huawei.bigdata.om.controller.api.model.config.ConfigurationsSummary;
import com.huawei.bigdata.om.controller.api.model.config.RoleConfigurations;
import com.huawei.bigdata.om.controller.api.model.config.RoleInstanceConfiguration;
import com.huawei.bigdata.om.controller.api.v1.model.FailEntityV1;
import com.huawei.bigdata.om.controller.api.v1.model.NodeV1;
import com.huawei.bigdata.om.controller.api.v1.model.RoleInstanceV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.ClassificationDefinitionV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.ComponentConfigurationsV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.ConfigurationDefinitionV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.ConfigurationsSummaryV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.RoleConfigurationsV1;
import com.huawei.bigdata.om.controller.api.v1.model.config.RoleInstanceConfigurationV1;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

/**
 * The model beans bind to XML and back, and the V1 (REST) forms convert to and from the models.
 */
public class ModelBeansTest {

    /**
     * The context is created for the root type only, so every nested bean must be reachable from
     * that type's bindings for the round trip to keep it. The XML passes through a string, so only
     * what is actually marshalled survives.
     */
    private static <T> T xmlRoundTrip(T bean, Class<T> type) throws Exception {
        JAXBContext context = JAXBContext.newInstance(type);
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(bean, xml);
        return type.cast(context.createUnmarshaller().unmarshal(new StringReader(xml.toString())));
    }

    /**
     * The id set here is the key that getInstance looks up later.
     */
    private static Node node(String id, String host, String ip) {
        Node node = new Node();
        node.setId(id);
        node.setHostName(host);
        node.setIpAddress(ip);
        return node;
    }

    @Test
    public void clusterWithRolesInstancesAndNodesSurvivesXml() throws Exception {
        // The tree is built from the inside out: definition, instance, role, component, summary,
        // and then the summary is attached to the cluster.
        ConfigurationDefinition definition = new ConfigurationDefinition();
        definition.setName("dfs.replication");
        definition.setValue("3");
        RoleInstanceConfiguration instance = new RoleInstanceConfiguration();
        // The instance's node id "2" is what getInstance("2") finds after the round trip.
        instance.setNode(node("2", "host2", "10.0.0.2"));
        instance.getConfigurations().add(definition);
        RoleConfigurations role = new RoleConfigurations();
        role.setRoleName("DataNode");
        role.getChildren().add(instance);
        ComponentConfigurations component = new ComponentConfigurations();
        component.setComponentName("HDFS");
        component.getChildren().add(role);
        ConfigurationsSummary configurations = new ConfigurationsSummary();
        configurations.setRestartAffectedComponents(true);
        configurations.getComponents().add(component);
        Cluster cluster = new Cluster();
        cluster.setId(7);
        cluster.setName("c1");
        cluster.setOperationalStatus(EntityState.STARTED);
        // The node list is checked by index after reading, so XML must keep its order.
        cluster.setNodeInfos(Arrays.asList(node("1", "host1", "10.0.0.1"), node("2", "host2", "10.0.0.2")));
        cluster.setConfigurations(configurations);

        Cluster read = xmlRoundTrip(cluster, Cluster.class);

        assertEquals(7, read.getId());
        assertEquals("c1", read.getName());
        assertEquals(EntityState.STARTED, read.getOperationalStatus());
        assertEquals(2, read.getNodeInfos().size());
        assertEquals("host1", read.getNodeInfos().get(0).getHostName());
        assertEquals("10.0.0.2", read.getNodeInfos().get(1).getIpAddress());
        // The summary's flag must survive as well as its nested components.
        assertTrue(read.getConfigurations().isRestartAffectedComponents());
        // Each step looks up by name or id, so the child lists must come back with their keys
        // filled in.
        RoleInstanceConfiguration readInstance =
                read.getConfigurations().getComponent("HDFS").getRole("DataNode").getInstance("2");
        assertEquals("host2", readInstance.getNode().getHostName());
        assertEquals("3", readInstance.getConfigurations().get(0).getValue());
    }

    @Test
    public void certResponseSurvivesXml() throws Exception {
        // assertSame shows that the constant read back is the very enum constant, not a copy with
        // equal fields.
        CertResponse read = xmlRoundTrip(CertResponse.CERTIFICATE_EXPIRED, CertResponse.class);

        assertSame(CertResponse.CERTIFICATE_EXPIRED, read);
        // getSate is the accessor for the state as it stands.
        assertEquals(State.FAILED, read.getSate());
        assertFalse(read.isSuccess());
        // The success constant round trips with its flag intact too.
        assertTrue(xmlRoundTrip(CertResponse.OPERATE_SUCCESS, CertResponse.class).isSuccess());
    }

    @Test
    public void v1FormsConvertBothWays() throws Exception {
        // The model instance carries node, health, HA state and cluster id, and each field is
        // checked on the V1 form.
        RoleInstance instance = new RoleInstance();
        instance.setName("DataNode#host1");
        instance.setNode(node("1", "host1", "10.0.0.1"));
        instance.setHealthStatus(EntityHealthState.GOOD);
        instance.setHaStatus(ProcessHAState.ACTIVE);
        instance.setClusterId(3);
        // convertModel fills the new V1 object from the model and returns it, so the call can be
        // chained on construction.
        RoleInstanceV1 instanceV1 = new RoleInstanceV1().convertModel(instance);
        assertEquals("DataNode#host1", instanceV1.getName());
        assertEquals("host1", instanceV1.getNode().getHostName());
        assertEquals(EntityHealthState.GOOD, instanceV1.getHealthStatus());
        assertEquals(ProcessHAState.ACTIVE, instanceV1.getHaStatus());
        assertEquals(3, instanceV1.getClusterId());

        // A simpler model checks that both of its string fields are copied across.
        FailEntity failEntity = new FailEntity();
        failEntity.setFailEntity("DataNode#host1");
        failEntity.setOperationType("STOP");
        FailEntityV1 failEntityV1 = new FailEntityV1().convertModel(failEntity);
        assertEquals("DataNode#host1", failEntityV1.getFailEntity());
        assertEquals("STOP", failEntityV1.getOperationType());

        // The password type marks the value for masking in toString; the value itself is kept.
        ConfigurationDefinitionV1 password = new ConfigurationDefinitionV1();
        password.setName("ssl.password");
        password.setValue("secret");
        password.setvType("password");
        ClassificationDefinitionV1 classification = new ClassificationDefinitionV1();
        classification.setName("security");
        NodeV1 nodeV1 = new NodeV1();
        nodeV1.setId("2");
        nodeV1.setHostName("host2");
        nodeV1.setIpAddress("10.0.0.2");
        RoleInstanceConfigurationV1 instanceConfigV1 = new RoleInstanceConfigurationV1();
        instanceConfigV1.setNode(nodeV1);
        instanceConfigV1.setConfigurations(Collections.singletonList(password));
        RoleConfigurationsV1 roleV1 = new RoleConfigurationsV1();
        roleV1.setRoleName("DataNode");
        roleV1.setChildren(Collections.singletonList(instanceConfigV1));
        // Classification is attached at role level and has to survive conversion alongside the
        // children.
        roleV1.setClassification(Collections.singletonList(classification));
        ComponentConfigurationsV1 componentV1 = new ComponentConfigurationsV1();
        componentV1.setComponentName("HDFS");
        componentV1.setChildren(Collections.singletonList(roleV1));
        ConfigurationsSummaryV1 summaryV1 = new ConfigurationsSummaryV1();
        summaryV1.setRestartAffectedComponents(true);
        summaryV1.setComponents(Collections.singletonList(componentV1));

        // The reverse direction builds the whole model tree from the V1 summary in one call.
        ConfigurationsSummary summary = new ConfigurationsSummary().convertModel(summaryV1);

        assertTrue(summary.isRestartAffectedComponents());
        RoleConfigurations role = summary.getComponent("HDFS").getRole("DataNode");
        assertEquals("security", role.getClassification().get(0).getName());
        // The instance key comes from the NodeV1 id, so the converted node must keep the id as
        // well as the host name.
        RoleInstanceConfiguration instanceConfig = role.getInstance("2");
        assertEquals("host2", instanceConfig.getNode().getHostName());
        ConfigurationDefinition definition = instanceConfig.getConfigurations().get(0);
        // The field keeps the real value and only toString hides it, so both assertions hold at
        // once.
        assertEquals("secret", definition.getValue());
        // a password-type value is masked when the converted item is logged
        assertFalse(definition.toString().contains("secret"));
    }
}
