/*
 * REST model of one role instance, holding its name, internal id, role and service names,
 * operational, health, HA and configuration status, web UI address, NameNode pair name and flags
 * for service role and decommission support. Status fields start with defaults (UNKNOWN, UNKNOWN,
 * NONE and a new ConfigurationStatus), so an instance that is never set still reports a value.
 * convertModel fills an existing instance from the internal RoleInstance by Spring bean property
 * copying and returns it. codename, node, action and clusterId are hidden from Swagger and carry
 * no explicit JSON name.
 */
package com.huawei.bigdata.om.controller.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.bigdata.om.controller.api.common.conf.ConfigurationStatus;
import com.huawei.bigdata.om.controller.api.common.process.ProcessHAState;
import com.huawei.bigdata.om.controller.api.model.Action;
import com.huawei.bigdata.om.controller.api.model.EntityHealthState;
import com.huawei.bigdata.om.controller.api.model.EntityState;
import com.huawei.bigdata.om.controller.api.model.Node;
import com.huawei.bigdata.om.controller.api.model.RoleInstance;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.springframework.beans.BeanUtils;

/**
 * 角色实例信息实体
 *
 */
@XmlRootElement(name = "roleInstance")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(value = "RoleInstance", description = "角色实例信息")
public class RoleInstanceV1 implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiModelProperty(name = "name", value = "实例名称，由角色名称、节点IP地址和主机名组成")
    @JsonProperty("name")
    private String name;

    @ApiModelProperty(name = "code_name", value = "保留，暂无意义", hidden = true)
    private String codename;

    /**
     * Holds the internal Node model type, not NodeV1; toString prints it through Node's own
     * toString.
     */
    @ApiModelProperty(name = "node", value = "保留，暂无意义", hidden = true)
    private Node node;

    @ApiModelProperty(name = "action", value = "保留，暂无意义", hidden = true)
    private Action action;

    @ApiModelProperty(name = "id", value = "该实例的内部id")
    @JsonProperty("id")
    private String id;

    /**
     * The XML element is entityState while JSON uses operational_status; the value stays UNKNOWN
     * until set or copied in by convertModel.
     */
    @XmlElement(name = "entityState")
    @ApiModelProperty(name = "operational_status", value =
            "该实例的操作状态"
                    + "取值范围:\n" + "STARTED:已启动;\n" + "STOPPED:已停止;\n" + "START_FAILED:启动失败;\n"
                    + "STOP_FAILED:停止失败;\n" + "DECOMMISSIONING:退服中;\n" + "DECOMMISSIONED:已退服;\n"
                    + "RECOMMISSIONING:入服中;\n" + "UNKNOWN:未知;\n"
                    + "NA不涉及启停操作")
    @JsonProperty("operational_status")
    private EntityState operationalStatus = EntityState.UNKNOWN;

    @XmlElement(name = "healthStatus")
    @ApiModelProperty(name = "health_status", value =
            "该实例的健康状态\n"
                    + "取值范围如下:\n" + "GOOD:良好;\n" + "BAD:出错;\n" + "UNKNOWN:未知;\n"
                    + "CONCERNING:连接中;\n" + "NA不涉及启停操作")
    @JsonProperty("health_status")
    private EntityHealthState healthStatus = EntityHealthState.UNKNOWN;

    /**
     * Defaults to NONE, which the Swagger text describes as having no active or standby role,
     * rather than UNKNOWN.
     */
    @XmlElement(name = "haStatus")
    @ApiModelProperty(name = "ha_status", value =
            "HA主备状态\n"
                    + "取值范围如下:\n" + "ACTIVE主用;\n" + "STANDBY备用;\n" + "UNKNOWN:未知;\n"
                    + "NONE:不涉及主备")
    @JsonProperty("ha_status")
    private ProcessHAState haStatus = ProcessHAState.NONE;


    /**
     * Each instance gets its own new ConfigurationStatus, so getConfigStatus returns null only
     * after an explicit set to null.
     */
    @XmlElement(name = "configurationStatus")
    @ApiModelProperty(name = "config_status", value = "实例的配置状态")
    @JsonProperty("config_status")
    private ConfigurationStatus configStatus = new ConfigurationStatus();

    @ApiModelProperty(name = "role_name", value = "所属角色名称")
    @JsonProperty("role_name")
    private String roleName;

    @ApiModelProperty(name = "service_name", value = "所属服务名称")
    @JsonProperty("service_name")
    private String serviceName;

    @ApiModelProperty(name = "web_UI_address", value = "组件原生UI的链接地址")
    @JsonProperty("web_UI_address")
    private String webUIAddress;

    /**
     * Defaults to true; per the Swagger text, false marks a static component with no process. The
     * getter isServiceRole and setter setServiceRole form the bean property serviceRole, which is
     * the name convertModel matches.
     */
    @ApiModelProperty(name = "is_service_role", value =
            "是否为一个服务的实例"
                    + "true:是;\n" + "false:否;\n"
                    + "指非服务性质的静态组件，其不会对应一个进程")
    @JsonProperty("is_service_role")
    private boolean isServiceRole = true;

    /**
     * Stays -1 unless set or copied; the field is hidden from Swagger.
     */
    @ApiModelProperty(name = "cluster_id", value = "所属集群的id,目前不支持多集群，该字段暂无意义", hidden = true)
    private int clusterId = -1;

    @ApiModelProperty(name = "pair_name", value = "NaneService的名称。仅对NameNode实例有效")
    @JsonProperty("pair_name")
    private String pairName;

    /**
     * Protected rather than private, so subclasses can read and write it directly; defaults to
     * false.
     */
    @ApiModelProperty(name = "support_decom", value = "该实例是否支持退服操作")
    @JsonProperty("support_decom")
    protected boolean supportDecom = false;

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return Returns the node.
     */
    public Node getNode() {
        return node;
    }

    /**
     * @param node The node to set.
     */
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * @return Returns the action.
     */
    public Action getAction() {
        return action;
    }

    /**
     * @param action The action to set.
     */
    public void setAction(Action action) {
        this.action = action;
    }

    /**
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints only name and node, so two instances with the same name and node but different
        // states print alike.
        return "RoleInstance [name=" + name + ", node=" + node + "]";
    }

    /**
     * @return the operationalStatus
     */
    public EntityState getOperationalStatus() {
        return operationalStatus;
    }

    /**
     * @param operationalStatus the operationalStatus to set
     */
    public void setOperationalStatus(EntityState operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    /**
     * @return the codename
     */
    public String getCodename() {
        return codename;
    }

    /**
     * @param codename the codename to set
     */
    public void setCodename(String codename) {
        this.codename = codename;
    }

    /**
     * Being static, this is not a bean property, so convertModel's property copy never touches it.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * @return the healthStatus
     */
    public EntityHealthState getHealthStatus() {
        return healthStatus;
    }

    /**
     * @param healthStatus the healthStatus to set
     */
    public void setHealthStatus(EntityHealthState healthStatus) {
        this.healthStatus = healthStatus;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the roleName
     */
    public String getRoleName() {
        return roleName;
    }

    /**
     * @param roleName the roleName to set
     */
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * @return the haStatus
     */
    public ProcessHAState getHaStatus() {
        return haStatus;
    }

    /**
     * @param haStatus the haStatus to set
     */
    public void setHaStatus(ProcessHAState haStatus) {
        this.haStatus = haStatus;
    }

    /**
     * @return the webUIAddress
     */
    public String getWebUIAddress() {
        return webUIAddress;
    }

    /**
     * @param webUIAddress the webUIAddress to set
     */
    public void setWebUIAddress(String webUIAddress) {
        this.webUIAddress = webUIAddress;
    }

    /**
     * @return the configStatus
     */
    public ConfigurationStatus getConfigStatus() {
        return configStatus;
    }

    /**
     * @param configStatus the configStatus to set
     */
    public void setConfigStatus(ConfigurationStatus configStatus) {
        this.configStatus = configStatus;
    }

    /**
     * @return the serviceName
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param servicename the serviceName to set
     */
    public void setServiceName(String servicename) {
        // The parameter name is lowercase, but it still writes the serviceName property that
        // convertModel matches.
        this.serviceName = servicename;
    }

    /**
     * @return the isServiceRole
     */
    public boolean isServiceRole() {
        return isServiceRole;
    }

    /**
     * @param isServiceRole the boolean to set
     */
    @ApiModelProperty(hidden = true)
    public void setServiceRole(boolean isServiceRole) {
        this.isServiceRole = isServiceRole;
    }

    /**
     * @return the clusterId
     */
    public int getClusterId() {
        return clusterId;
    }

    /**
     * @param clusterId the clusterId to set
     */
    public void setClusterId(int clusterId) {
        this.clusterId = clusterId;
    }

    /**
     * @return the pairName
     */
    public String getPairName() {
        return pairName;
    }

    /**
     * @param pairName the pairName to set
     */
    public void setPairName(String pairName) {
        this.pairName = pairName;
    }

    /**
     * 是否支持退服
     *
     * @return the supportDecom
     */
    public boolean isSupportDecom() {
        return supportDecom;
    }

    /**
     * @param supportDecom the supportDecom to set
     */
    public void setSupportDecom(boolean supportDecom) {
        this.supportDecom = supportDecom;
    }

    /**
     * 模型转换
     *
     * @param roleInstance the source model
     * @return this instance with copied properties
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public RoleInstanceV1 convertModel(RoleInstance roleInstance)
            throws IllegalAccessException, InvocationTargetException {
        // Spring copies each readable property of roleInstance whose name matches a writable
        // property here and whose type can be assigned, overwriting defaults such as the UNKNOWN
        // statuses; properties the source lacks keep their current values. A null status in the
        // source replaces the default with null.
        BeanUtils.copyProperties(roleInstance, this);
        return this;
    }
}
