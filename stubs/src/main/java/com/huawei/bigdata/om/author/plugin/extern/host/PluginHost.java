/*
 * Stand-in for the manager's authorisation service (no registry serves it), the host of resource permission
 * plug-ins: it loads a plug-in by class name, calls initPlugin with a PropertiesPluginUtil, runs one command
 * and prints the result.
 *
 *   PluginHost CLASS PROPERTIES COMMAND ARGS...
 *     browse [TYPE:FULLNAME] [FILTER]               sub-resources (databases without a root; TYPE service: the
 *                                                   service model)
 *     query  user|group:NAME [TYPE:FULLNAME] [-r] [FILTER]
 *                                                   privileges (-r: of the sub-resources; all databases without
 *                                                   a root)
 *     grant  user|group:NAME TYPE:FULLNAME PRIV[,PRIV...]
 *     revoke user|group:NAME TYPE:FULLNAME PRIV[,PRIV...]
 *     delete user|group:NAME                        all privileges and roles of the identity
 *     cleanup
 *
 * The install path handed to the plug-in is the properties file's folder. Grant and revoke first ask the
 * plug-in for the privileges they depend on and add those not asked for. Exit code 0 when the plug-in reports
 * success, 1 otherwise.
 */
package com.huawei.bigdata.om.author.plugin.extern.host;

import com.huawei.bigdata.om.author.plugin.extern.AbstractResourcePermissionManager;
import com.huawei.bigdata.om.author.plugin.extern.common.IdentityType;
import com.huawei.bigdata.om.author.plugin.extern.common.PermissionViewDetail;
import com.huawei.bigdata.om.author.plugin.extern.common.RecursiveType;
import com.huawei.bigdata.om.author.plugin.extern.common.Resource;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceDependPermission;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceList;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourcePermission;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourcePermissionList;
import com.huawei.bigdata.om.author.plugin.extern.common.ResourceSetPermission;
import com.huawei.bigdata.om.author.plugin.extern.common.UserIdentity;
import com.huawei.bigdata.om.author.plugin.extern.util.IAuthomPluginUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class PluginHost {
    public static final String MODEL_DB_TABLE = "db_table_model";

    public static final String MODEL_SERVICE = "service_model";

    /** How long the host lets the threads that initPlugin started run before it serves calls. */
    private static final long START_WAIT_MILLIS = 30000L;

    private static final long PAGE = Integer.MAX_VALUE;

    private PluginHost() {
    }

    /** Loads the plug-in and initialises it; null when initPlugin fails. */
    public static AbstractResourcePermissionManager start(String className, String installPath,
        IAuthomPluginUtil util) throws Exception {
        AbstractResourcePermissionManager manager = (AbstractResourcePermissionManager) Class.forName(className)
            .getDeclaredConstructor().newInstance();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        if (1 != manager.initPlugin(installPath, util)) {
            return null;
        }
        long deadline = System.currentTimeMillis() + START_WAIT_MILLIS;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            long left = deadline - System.currentTimeMillis();
            if (!before.contains(thread) && !thread.isDaemon() && left > 0) {
                thread.join(left);
            }
        }
        return manager;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: PluginHost CLASS PROPERTIES COMMAND ARGS...");
            System.exit(2);
        }
        File properties = new File(args[1]);
        AbstractResourcePermissionManager manager = start(args[0],
            properties.getAbsoluteFile().getParent(), PropertiesPluginUtil.load(properties));
        if (null == manager) {
            System.out.println("initPlugin failed");
            System.exit(1);
        }
        List<String> rest = new ArrayList<>();
        Collections.addAll(rest, args);
        rest = rest.subList(3, rest.size());
        boolean ok = run(manager, args[2], rest);
        System.exit(ok ? 0 : 1);
    }

    private static boolean run(AbstractResourcePermissionManager manager, String command, List<String> args) {
        switch (command) {
            case "browse": {
                Resource root = args.isEmpty() ? null : resource(args.get(0));
                String filter = args.size() > 1 ? args.get(1) : null;
                ResourceList list = manager.getResources(model(root), root, 0, PAGE, filter);
                if (null == list) {
                    System.out.println("no result");
                    return false;
                }
                for (Resource res : list.getResourceList()) {
                    System.out.println(res.getResourceType() + " " + res.getResourceFullName());
                }
                System.out.println("total " + list.getTotalSubResourceNumber());
                return true;
            }
            case "query": {
                UserIdentity uid = identity(args.get(0));
                Resource root = args.size() > 1 && args.get(1).contains(":") ? resource(args.get(1)) : null;
                boolean recursive = null == root || args.contains("-r");
                String filter = null;
                for (String arg : args.subList(null == root ? 1 : 2, args.size())) {
                    filter = "-r".equals(arg) ? filter : arg;
                }
                ResourcePermissionList list =
                    manager.getResourcePermission(model(root), root, uid, recursive, 0, PAGE, filter);
                if (null == list) {
                    System.out.println("no result");
                    return false;
                }
                for (ResourcePermission perm : list.getResourceList()) {
                    System.out.println(null == perm ? "null" : describe(perm));
                }
                return true;
            }
            case "grant":
            case "revoke": {
                UserIdentity uid = identity(args.get(0));
                Resource res = resource(args.get(1));
                Map<String, Boolean> privs = new LinkedHashMap<>();
                for (String priv : args.get(2).split(",")) {
                    privs.put(priv, "grant".equals(command));
                }
                List<ResourceSetPermission> request = Collections.singletonList(
                    new ResourceSetPermission(new ResourcePermission(res, privs), RecursiveType.ONLY_TOP_RESOURCE));
                List<ResourceDependPermission> depends = manager.getDependentPermission(request);
                if (null == depends) {
                    System.out.println("contradicting privileges");
                    return false;
                }
                for (ResourceDependPermission depend : depends) {
                    for (ResourceSetPermission needed : depend.getPermissions()) {
                        System.out.println("depends on " + depend.getComponentName() + " "
                            + needed.getResPerm().getPermissions());
                        for (Map.Entry<String, Boolean> entry : needed.getResPerm().getPermissions().entrySet()) {
                            privs.putIfAbsent(entry.getKey(), entry.getValue());
                        }
                    }
                }
                List<ResourceSetPermission> failed = manager.setResourcePermission(request, uid);
                System.out.println(null == failed || !failed.isEmpty() ? "failed " + privs : "done " + privs);
                return null != failed && failed.isEmpty();
            }
            case "delete": {
                boolean done = manager.deleteResourcePermission(identity(args.get(0)));
                System.out.println(done ? "deleted" : "failed");
                return done;
            }
            case "cleanup": {
                boolean done = manager.cleanupPlugin();
                System.out.println(done ? "cleaned up" : "failed");
                return done;
            }
            default:
                System.out.println("unknown command " + command);
                return false;
        }
    }

    private static String model(Resource root) {
        return null != root && "service".equals(root.getResourceType()) ? MODEL_SERVICE : MODEL_DB_TABLE;
    }

    /** "TYPE:FULLNAME", e.g. "table:sales.orders"; the name is the part after the last dot. */
    private static Resource resource(String arg) {
        int colon = arg.indexOf(':');
        String fullName = arg.substring(colon + 1);
        return new Resource(fullName.substring(fullName.lastIndexOf('.') + 1), fullName, arg.substring(0, colon));
    }

    /** "user:NAME" or "group:NAME". */
    private static UserIdentity identity(String arg) {
        int colon = arg.indexOf(':');
        return new UserIdentity(arg.substring(colon + 1),
            IdentityType.valueOf(arg.substring(0, colon).toUpperCase(Locale.ROOT)));
    }

    private static String describe(ResourcePermission perm) {
        StringBuilder text = new StringBuilder().append(perm.getResource().getResourceType()).append(' ')
            .append(perm.getResource().getResourceFullName()).append(' ')
            .append(new TreeMap<>(perm.getPermissions()));
        if (null != perm.getPermissionViewDetails()) {
            List<String> fixed = new ArrayList<>();
            for (Map.Entry<String, PermissionViewDetail> entry : new TreeMap<>(perm.getPermissionViewDetails())
                .entrySet()) {
                if (!entry.getValue().isAlterable()) {
                    fixed.add(entry.getKey());
                }
            }
            if (!fixed.isEmpty()) {
                text.append(" not alterable ").append(fixed);
            }
        }
        return text.toString();
    }
}
