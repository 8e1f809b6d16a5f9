/*
 * Holds a server's cluster settings and membership state in static fields, and drives joining and
 * leaving the cluster. The static block creates the configuration properties with their defaults
 * and bounds, and `declareProperties` registers them with a `Config`. `initialize` reads those
 * values, checks for a cluster license, and registers this server and its attributes. It then
 * settles the multicast address, falling back from the property to a DNS lookup to a fixed
 * default, and initializes `ClusterManager`. `clusterName` is set only when that succeeds. `start`
 * later binds a `ClusterMO` into JNDI and starts the manager, and `leaveCluster` reverses both
 * steps. A non-empty `clusterName`, tested by `inCluster`, is the shared signal that `start` and
 * `leaveCluster` act on.
 */
package weblogic.cluster;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.naming.Context;
import javax.naming.NamingException;

import weblogic.common.LicenseException;
import weblogic.common.LicenseNotFoundException;
import weblogic.common.internal.LogOutputStream;
import weblogic.common.internal.ServerUtil;
import weblogic.common.managedobject.BaseManagedObjectDef;
import weblogic.jndi.Environment;
import weblogic.kernel.Kernel;
import weblogic.rjvm.JVMID;
import weblogic.service.ServerInfoManager;
import weblogic.t3.services.BooleanProperty;
import weblogic.t3.services.Config;
import weblogic.t3.services.ConfigurationException;
import weblogic.t3.services.IntegerProperty;
import weblogic.t3.services.StringProperty;
import weblogic.t3.srvr.T3Srvr;

/**
 * Main class to control clustering.
 * ClusterMain，也是cluster包的主要类，主要负责集群的初始化以及启动。
 */
public class ClusterMain {
    public static final String CLUSTER_ENABLE_PROPERTY_NAME = "weblogic.cluster.enable";
    /**
     * Registered with the config but not read anywhere in this class; joining depends on the
     * cluster name passed to `initialize`.
     */
    public static BooleanProperty clusterEnableProp;

    /**
     * Empty until `initialize` completes and again after `leaveCluster`; `inCluster` treats the
     * empty string as not being a member.
     */
    private static String clusterName;
    /**
     * Holds the resolved multicast address once `initialize` has chosen one: the configured value,
     * a DNS result, or the default.
     */
    private static String clusterAddress;
    /**
     * The empty string means no interface was configured; the join banner checks its length.
     */
    private static String interfaceAddress;

    public static final String CLUSTER_NAME_PROPERTY_NAME = "weblogic.cluster.name";
    public static final String DEFAULT_CLUSTER_NAME = "mycluster";
    public static StringProperty clusterNameProp;

    public static final String CLUSTER_DNS_NAME_PROPERTY_NAME = "weblogic.cluster.dnsName";
    public static StringProperty clusterDNSNameProp;

    public static final String CLUSTER_MULTICAST_ADDR_PROPERTY_NAME = "weblogic.cluster.multicastAddress";
    private static StringProperty multicastAddressProp;

    public static final String INTERFACE_ADDR_PROPERTY_NAME = "weblogic.cluster.interfaceAddress";
    private static StringProperty interfaceAddressProp;

    static final String CLUSTER_MULTICAST_TTL_PROPERTY_NAME = "weblogic.cluster.multicastTTL";
    private static IntegerProperty multicastTTLProp;

    static final String CLUSTER_DEBUG_LEVEL_PROPERTY_NAME = "weblogic.debug.cluster";
    private static IntegerProperty clusterDebugLevelProp;

    static final String REPLICATION_DEBUG_LEVEL_PROPERTY_NAME = "weblogic.debug.replication";
    private static IntegerProperty replicationDebugLevelProp;

    static final String CLUSTER_SERVICE_AGE_THRESHOLD_PROPERTY_NAME = "weblogic.cluster.serviceAgeThresholdSecs";
    /**
     * Service age threshold in seconds, 180 (three minutes) by default.
     */
    private static final int DEFAULT_SERVICE_AGE_THRESHOLD = 180;
    private static IntegerProperty serviceAgeThresholdProp;

    public static final String CLUSTER_WEIGHT_PROPERTY_NAME = "weblogic.system.weight";
    private static IntegerProperty weightProp;

    public static final String CLUSTER_LOAD_BAL_ALG_PROPERTY_NAME = "weblogic.cluster.defaultLoadAlgorithm";
    private static StringProperty defaultLoadAlgorithmProp;

    public static final String CLUSTER_MULTICAST_PORT_PROPERTY_NAME = "weblogic.cluster.multicastPort";
    /**
     * Final, yet assigned in the static initializer below, as Java allows for static finals.
     */
    private static final IntegerProperty multicastPortProp;

    private static final String CLUSTER_MULTICAST_SEND_DELAY_PROPERTY_NAME = "weblogic.cluster.multicastSendDelay";
    private static final IntegerProperty multicastSendDelayProp;

    public static final boolean DEBUG = true;

    /**
     * Null until `initialize` builds this server's member attributes.
     */
    private static MemberAttributes attributes;

    public static final String CLUSTER_JNDI_PATH = "weblogic.cluster.";
    /**
     * Set only by `start`; `leaveCluster` skips unbinding while it is still null.
     */
    private static Context pinnedNamingContext = null;

    /**
     * The server log handed to `initialize`; `bannerError` and the join messages write to it, so
     * it must be set before they run.
     */
    private static LogOutputStream srvrLog;
    public static LogOutputStream log;
    /**
     * Cached copies of the two debug properties, taken in `initialize` and refreshed by
     * `syncDebugLevel`.
     */
    public static int debugLevel, debugLevelReplication;

    /**
     * Used when no multicast address is configured and the DNS lookup of the derived name fails.
     */
    public static final String DEFAULT_CLUSTER_ADDRESS = "237.0.0.1";
    /**
     * Appended to the cluster name for the DNS lookup; for example, "mycluster" is looked up as
     * "myclusterMulticast".
     */
    private static final String CLUSTER_ADDRESS_DNS_SUFFIX = "Multicast";

    /**
     * The debug, service-age and send-delay properties are marked private before they are added;
     * the rest are added as they are.
     */
    public static void declareProperties(Config config) throws ConfigurationException {
        config.addProperty(clusterNameProp);
        config.addProperty(clusterDNSNameProp);
        config.addProperty(clusterEnableProp);
        config.addProperty(multicastAddressProp);
        config.addProperty(interfaceAddressProp);
        config.addProperty(multicastTTLProp);
        config.addProperty(clusterDebugLevelProp.setPrivate(true));
        config.addProperty(replicationDebugLevelProp.setPrivate(true));
        config.addProperty(serviceAgeThresholdProp.setPrivate(true));
        config.addProperty(weightProp);
        config.addProperty(defaultLoadAlgorithmProp);
        config.addProperty(multicastPortProp);
        config.addProperty(multicastSendDelayProp.setPrivate(true));
    }

    /**
     * True only between a successful `initialize` and `leaveCluster`, because those are the only
     * places that change `clusterName`.
     */
    public static boolean inCluster() {
        if (clusterName.equals(""))
            return false;
        return true;
    }

    public static String getName() {
        return clusterName;
    }

    public static String getDNSName() {
        // Returns null unless a DNS name was configured, since the property's default is null.
        return clusterDNSNameProp.getValue();
    }

    public static String getAddress() {
        return clusterAddress;
    }

    public static String getInterfaceAddress() {
        return interfaceAddress;
    }

    public static MemberAttributes getLocalAttributes() {
        return attributes;
    }

    public static int getServiceAgeThreshold() {
        return serviceAgeThresholdProp.getValue();
    }

    /**
     * Recopies both debug levels so that property changes made after `initialize` take effect in
     * the static fields.
     */
    static void syncDebugLevel() {
        debugLevel = clusterDebugLevelProp.getValue();
        debugLevelReplication = replicationDebugLevelProp.getValue();
    }

    public static String getDefaultLoadAlgorithm() {
        return defaultLoadAlgorithmProp.getValue();
    }

    public static int getLoadBalancingWeight() {
        return weightProp.getValue();
    }

    static int getMulticastPort() {
        return multicastPortProp.getValue();
    }

    static int getMulticastSendDelay() {
        return multicastSendDelayProp.getValue();
    }

    static {
        // Start with no cluster state; `initialize` fills these in.
        clusterName = "";
        clusterAddress = "";
        interfaceAddress = "";
        attributes = null;

        clusterEnableProp = new BooleanProperty(CLUSTER_ENABLE_PROPERTY_NAME, "Whether or not to join a cluster", false);

        clusterNameProp = new StringProperty(CLUSTER_NAME_PROPERTY_NAME, "WebLogic cluster name", DEFAULT_CLUSTER_NAME);

        // The null default makes `initialize` skip the DNS name check.
        clusterDNSNameProp = new StringProperty(CLUSTER_DNS_NAME_PROPERTY_NAME, "WebLogic cluster DNS name", null);

        // An empty default address is what triggers the DNS-based derivation in `initialize`.
        multicastAddressProp = new StringProperty(CLUSTER_MULTICAST_ADDR_PROPERTY_NAME, "IP multicast address of the cluster", "");
        interfaceAddressProp = new StringProperty(INTERFACE_ADDR_PROPERTY_NAME, "Interface address of the NIC card useful for multi-homed machines", "");

        // Default 1 hop, bounded to 1–255 by the last two arguments; `initialize` casts the value
        // to a byte.
        multicastTTLProp = new IntegerProperty(CLUSTER_MULTICAST_TTL_PROPERTY_NAME, "Time to live (# hops) for cluster's multicast messages", 1, 1, 255);

        clusterDebugLevelProp = new IntegerProperty(CLUSTER_DEBUG_LEVEL_PROPERTY_NAME, "When cluster debugging is on, controls how much is printed", 0, 0, 3);

        replicationDebugLevelProp = new IntegerProperty(REPLICATION_DEBUG_LEVEL_PROPERTY_NAME, "When cluster debugging is on, controls how much about replication is printed", 0, 0, 2);

        serviceAgeThresholdProp = new IntegerProperty(CLUSTER_SERVICE_AGE_THRESHOLD_PROPERTY_NAME, "Number of seconds by which the age of two conflicting services must differ before one is considered older than the other", DEFAULT_SERVICE_AGE_THRESHOLD, 0, Integer.MAX_VALUE);

        // Default weight 100 within 0–100; `initialize` passes it to `ServerInfoManager` when
        // registering this server.
        weightProp = new IntegerProperty(CLUSTER_WEIGHT_PROPERTY_NAME, "Weight of server (0-100)", 100, 0, 100);

        defaultLoadAlgorithmProp = new StringProperty(CLUSTER_LOAD_BAL_ALG_PROPERTY_NAME, "Algorithm to be used for load-balancing between replicated services if none is specified", "round-robin");

        multicastPortProp = new IntegerProperty(CLUSTER_MULTICAST_PORT_PROPERTY_NAME, "IP multicast port of the cluster", -1, 1, 9999);

        // Default 15 between fragment sends, bounded to 0–100.
        multicastSendDelayProp = new IntegerProperty(CLUSTER_MULTICAST_SEND_DELAY_PROPERTY_NAME, "Delay between successive fragment sends for a multi-fragment message", 15, 0, 100);
    }

    /**
     * 初始化一个集群
     *
     * @param myname         服务名称
     * @param serverMBean    指定一个服务器信息
     * @param t3Port         指定服务器端口
     * @param userVersion    user验证信息
     * @param out            日志
     * @param myClusterName  集群名称
     * @param encryptCreds   密码验证信息
     */
    public static void initialize(String myname,
                                  BaseManagedObjectDef serverMBean,
                                  int t3Port,
                                  String userVersion,
                                  LogOutputStream out,
                                  String myClusterName,
                                  String encryptCreds) {

        // 1.检查集群名称是否存在，如果没有则直接返回
        if (myClusterName == null) {
            // Returning here leaves `clusterName` empty, so `inCluster` stays false and `start`
            // does nothing.
            return;
        }

        // 2.取得集群相关的一些参数
        debugLevel = ClusterMain.debugLevel = clusterDebugLevelProp.getValue();
        debugLevelReplication = ClusterMain.debugLevelReplication = replicationDebugLevelProp.getValue();


        // 3.取得集群的日志对象
        log = new LogOutputStream("Cluster");
        // `log` is the cluster's own stream, while `srvrLog` keeps the caller's server log for
        // banners and join messages.
        srvrLog = out;

        // 4.检验集群license
        try {
            // Verify license.
            verifyClusterLicense();

        } catch (LicenseNotFoundException lnfe) {
            // A missing license is fatal: the banner is logged and the whole JVM exits with status
            // -1.
            StringBuffer buffer = new StringBuffer();

            buffer.append("Unable to start or join the cluster because no cluster license present.");
            buffer.append("\n");
            buffer.append(" Please either: \n");
            buffer.append("Contact your sales representative to obtain a WebLogic Cluster license ");
            buffer.append("or Disable clustering option.");

            bannerError(buffer.toString());

            System.exit(-1);
        }

        // 5.设置ServerInfoManager的本机信息（取得本机服务名，jvm的id，负载权重）
        ServerInfoManager.theOne().addServer(myname, JVMID.localID(), weightProp.getValue());

        // 6.构造本机的集群信息
        attributes = new MemberAttributes(myname, serverMBean, Kernel.releaseVersion(), userVersion, encryptCreds);

        // 7.设置集群通信时使用的组播地址和网卡地址
        clusterAddress = multicastAddressProp.getValue();
        // An empty interface address is carried through to `ClusterManager` and only changes the
        // banner text.
        interfaceAddress = interfaceAddressProp.getValue();

        //如果cluster地址为空
        if (clusterAddress.equals("")) {
            try {

                //用DNS解析集群名称+“Multicast”来得到一个默认的cluster地址
                clusterAddress = InetAddress.getByName(myClusterName +
                        CLUSTER_ADDRESS_DNS_SUFFIX).
                        getHostAddress();

            } catch (UnknownHostException ex) {
                // Only `UnknownHostException` leads to the default address.
                srvrLog.info("Using default cluster multicast address "
                        + DEFAULT_CLUSTER_ADDRESS);

                //实在不行，用默认的clusteraddress
                clusterAddress = DEFAULT_CLUSTER_ADDRESS;
            }

            // set the derived (and now guaranteed to be non-null) address
            // so that we're seen as having configured this property
            try {

                //设置cluster属性
                multicastAddressProp.setStringValue(clusterAddress, 0);

            } catch (ConfigurationException ex) {
                // Failing to store the derived value is only logged; the local `clusterAddress` is
                // still used below.
                srvrLog.error("Cannot set default clusterAddress prop value", ex);
            }
        }

        // 8.初始化集群管理器
        try {

            // The byte cast keeps the low eight bits; a TTL of 200 becomes -56, whose unsigned
            // value is still 200.
            ClusterManager.initialize(myClusterName, clusterAddress,
                    interfaceAddress, t3Port,
                    (byte) multicastTTLProp.getValue(),
                    attributes);

        } catch (IOException ex) {
            bannerError("Unable to join cluster: " + ex.toString());
            // The early return leaves `clusterName` empty, so the server stays out of the cluster
            // and `start` skips binding.
            return;
        }

        // 9.设置完毕，到这里认为初始化完成
        clusterName = myClusterName;

        // 10.尝试解析集群的dns名称，失败时记录错误
        String dnsName = getDNSName();
        // The lookup result is discarded; it only checks that the configured DNS name resolves,
        // and a failure is logged without stopping the join.
        if (dnsName != null) {
            try {
                InetAddress.getByName(dnsName);
            } catch (Exception ee) {
                srvrLog.error("Cannot look up cluster DNS name: \"" + dnsName + "\"");
            }
        }

        //11. 输出已加入集群信息到日志
        srvrLog.info("=========================================================");

        // Mentions the interface in the banner only when one was configured.
        if (interfaceAddress.length() > 0) {
            srvrLog.info("= Joined cluster " + clusterName +
                    " at address " + clusterAddress +
                    " and interface " + interfaceAddress);
        } else {
            srvrLog.info("= Joined cluster " + clusterName +
                    " at address " + clusterAddress);
        }

        srvrLog.info("=========================================================");
    }

    /**
     * Does nothing unless `initialize` succeeded. It binds the cluster object under two JNDI names
     * and then starts the manager.
     */
    public static void start() {

        // 检查是否需要启动集群管理器
        if (inCluster()) {
            try {
                // 创建pinned环境
                Environment environment = new Environment();
                environment.setReplicateBindings(false);
                environment.setCreateIntermediateContexts(true);
                // 得到pinned初始上下文
                pinnedNamingContext = environment.getInitialContext();
            } catch (NamingException ne) {
                // A naming failure aborts `start` before anything is bound or the manager is
                // started.
                throw new weblogic.utils.AssertionError("Failed to create initial context");
            }

            // 创建集群托管对象（包装集群管理器）
            ClusterMO mo = new ClusterMO(ClusterManager.theOne());
            // Each bind has its own try block, so a failure to bind one name does not stop the
            // other bind or the manager start; with cluster "mycluster" the name is
            // "weblogic.cluster.mycluster".
            try {
                // 绑定到返回的初始上下文 名字为：weblogic.cluster.<集群名称>
                pinnedNamingContext.bind(CLUSTER_JNDI_PATH + clusterName, mo);
            } catch (Exception e) {
                srvrLog.error("Unable to bind cluster MO into JNDI tree", e);
            }
            // The second, fixed name "weblogic.cluster.WebLogic" points to the same cluster
            // object.
            try {
                // 绑定到返回的初始上下文 名字为：weblogic.cluster.WebLogic
                pinnedNamingContext.bind(CLUSTER_JNDI_PATH + "WebLogic", mo);
            } catch (Exception e) {
                srvrLog.error("Unable to bind cluster MO as \"WebLogic\" into JNDI tree", e);
            }
            // 启动集群管理器
            ClusterManager.theOne().start();
        }
    }

    /**
     * Does nothing when not in a cluster, so repeated calls are harmless. It unbinds both names if
     * `start` ran, shuts the manager down and clears `clusterName`.
     */
    public static void leaveCluster(String why) {
        if (inCluster()) {
            srvrLog.info("Leaving cluster " + clusterName + ": " + why);
            if (pinnedNamingContext != null) {
                try {
                    pinnedNamingContext.unbind(CLUSTER_JNDI_PATH + "WebLogic");
                    // Both unbinds share one try block, so if the first throws, the second is
                    // skipped and only the error is logged.
                    pinnedNamingContext.unbind(CLUSTER_JNDI_PATH + clusterName);
                } catch (Exception e) {
                    srvrLog.error("Error unbinding cluster MO", e);
                }
            }
            ClusterManager.theOne().shutdown();
            // Clearing the name makes `inCluster` false, so a later `start` or `leaveCluster` does
            // nothing.
            clusterName = "";
        }
    }

    /**
     * Writes the message between two rows of hashes in the server log.
     */
    private static void bannerError(String message) {
        srvrLog.error("#########################################################");
        srvrLog.error("## " + message);
        srvrLog.error("#########################################################");
    }

    /**
     * 检验cluster的license是否可读
     */
    public static void verifyClusterLicense() {
        // Tries the license file under the "WebLogic" path first and then under the "Tengah" path;
        // the first one that passes `checkAccess` ends the method.
        try {
            ServerUtil.findFile("WebLogic/ClusterII" + T3Srvr.logSuffix())
                    .checkAccess(0, T3Srvr.logVal());
            return;
        } catch (LicenseException e) {
            try {
                ServerUtil.findFile("Tengah/ClusterII" + T3Srvr.logSuffix())
                        .checkAccess(0, T3Srvr.logVal());
                return;
            } catch (LicenseException le) {
                // Only when both locations fail is the caller told that no cluster license exists.
                throw new LicenseNotFoundException("Unable to find Cluster License");
            }
        }
    }

}
