/*
 * Base class for bean homes. A single public setup call reads the bean descriptor and loads the
 * bean class and the generated EJB object class through the given loader. It then derives the
 * bean's flags, builds the security role mapping and a private naming environment, and finally
 * calls the subclass's no-argument setup hook. The kind setters must run before that setup,
 * because it picks the managed object by kind. At call time, home operations look up a MethodInfo
 * by signature, check the current user's roles against it, and refuse work once deploy state marks
 * the home undeployed or redeployed. Subclasses supply context and object allocation and the
 * finders; the cache and store arrive through setters.
 */
package weblogic.ejb.internal;

import com.sun.java.util.collections.Collection;
import com.sun.java.util.collections.Iterator;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.ejb.EJBMetaData;
import javax.ejb.EnterpriseBean;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.HomeHandle;
import javax.ejb.RemoveException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

import weblogic.cluster.ClusterMain;
import weblogic.common.managedobject.BaseManagedObjectDef;
import weblogic.common.managedobject.JavaRemoteManageable;
import weblogic.common.managedobject.PropertyChangeException;
import weblogic.deployment.EnvironmentBuilder;
import weblogic.deployment.EnvironmentException;
import weblogic.deployment.descriptors.IllegalValueException;
import weblogic.ejb.EJBDebug;
import weblogic.ejb.common.DeploymentException;
import weblogic.ejb.deployment.dd.BeanDescriptor;
import weblogic.ejb.deployment.dd.CacheDescriptor;
import weblogic.ejb.deployment.dd.EntityBeanDescriptor;
import weblogic.ejb.deployment.dd.RoleDescriptor;
import weblogic.ejb.deployment.dd.SessionBeanDescriptor;
import weblogic.ejb.extensions.EJBCache;
import weblogic.ejb.extensions.EJBContext;
import weblogic.ejb.extensions.EJBFactory;
import weblogic.ejb.extensions.EJBHome;
import weblogic.ejb.extensions.EJBObject;
import weblogic.ejb.extensions.EJBStore;
import weblogic.ejb.extensions.Query;
import weblogic.jndi.factories.java.javaURLContextFactory;
import weblogic.jndi.toolkit.TransientNamingStore;
import weblogic.logging.LogOutputStream;
import weblogic.rjvm.JVMID;
import weblogic.security.acl.BasicRealm;
import weblogic.security.acl.Realm;
import weblogic.security.acl.Security;
import weblogic.security.acl.User;
import weblogic.t3.srvr.T3Srvr;
import weblogic.utils.Debug;
import weblogic.utils.PlatformConstants;
import weblogic.utils.StackTraceUtils;

/**
 * The implementation of the EJBHome object. This class is common
 * to all EJBhomes, but many methods are implemented diferently
 * depending on the type of the bean (e.g. session vs entity).
 *
 */

public abstract class EJBHomeImpl implements EJBHome, EJBFactory,
            PlatformConstants, JavaRemoteManageable {
    //**********************************************************************
    // Instance Variables
    //**********************************************************************
    protected final static boolean verboseDeployment = EJBManagerImpl.deploymentDebugProp.getValue();

    /**
     * 300000 milliseconds is five minutes.
     */
    private final int DEFAULT_TX_TIMEOUT_MS = 300000;

    /**
     * Filled in by setup from the realm named "weblogic" and handed to the SecurityRoleMapping, so
     * it must be set before that mapping is built.
     */
    private BasicRealm realm;


  /**
   * Set once by the public setup; most getters here dereference it, so calling them before setup
   * throws NullPointerException.
   */
  private BeanDescriptor       beanDescriptor;

  /**
   * Read by checkIfActive. redeploy sets both flags, while deploy clears only isUndeployed, so
   * after a redeploy the home stays inactive.
   */
  private boolean              isUndeployed     = false;
  private boolean              isRedeployed     = false;

  /**
   * True when the descriptor's cache strategy is 0; it makes isCachingOkay report true whatever
   * setCachingOkay stored.
   */
  private boolean              isReadOnly       = false;
  private Class                ejbClass;
  private EJBHomeMO            ejbHomeMO;
  private EJBCache             ejbCache;
  private EJBStore             ejbStore;

  protected Context            environmentCtx;
  protected SecurityRoleMapping securityRoleMapping;

  /**
   * Together with isStateful this encodes the kind: (true,false) is stateless session, (true,true)
   * is stateful session, and (false,true) is entity. The pair (false,false) matches none of the
   * kind tests.
   */
  private          boolean        isSessionBean;
  private          boolean        isStateful;
  private          boolean        isReentrant;
  private          boolean        cachingIsOK;
  private          boolean        implementsPersistence;
  private          boolean        needsSynchronization;
  private          boolean        usesBeanManagedTx;
  /**
   * Milliseconds, derived in setup from the descriptor's seconds.
   */
  private          long           txTimeoutMS;

  protected String sourceJarFileName;

  private static final boolean debug = false;

    //**********************************************************************
    // Methods
    //**********************************************************************

    /** Returns true if this ia a session bean. This is the opposite
     * of isEntityBean(). These methods are implemented separately
     * to avoid any chance for ambiguity. */
    public final boolean isSessionBean() {
        return isSessionBean;
    }


    /** Returns true if this is a stateless session bean.         */
    public final boolean isStatelessSessionBean() {
        return (isSessionBean && !isStateful);
    }


    /** Returns true if this is a statefull session bean.         */
    public final boolean isStatefulSessionBean() {
        return (isSessionBean && isStateful);
    }


    /** Returns true if this is an entity bean.         */
    public final boolean isEntityBean() {
        // An entity bean is the only kind with the session flag off and the stateful flag on.
        return (!isSessionBean && isStateful);
    }


    /**
     * The three kind setters must be called before setup(NamingConvention, ...), which picks a
     * stateless or stateful managed object from these flags.
     */
    final void setStatelessSessionBean() {
        isSessionBean = true;
        isStateful = false;
    }


    final void setStatefulSessionBean() {
        isSessionBean = true;
        isStateful = true;
    }


    final void setEntityBean() {
        isSessionBean = false;
        isStateful = true;
    }


    final boolean isReentrant() {
        return isReentrant;
    }


    final boolean isCachingOkay() {
        // A read-only bean always reports caching as allowed, overriding setCachingOkay.
        if (isReadOnly)
            return true;
        else
            return cachingIsOK;
    }

    final void setCachingOkay(boolean b) {
        cachingIsOK = b;
    }


    final boolean isCallByReference() {
        // The descriptor's checked IllegalValueException is turned into an unchecked
        // AssertionError, so callers need no throws clause.
        try {
            return beanDescriptor.getCallByReference();
        } catch (IllegalValueException ive) {
            throw new weblogic.utils.AssertionError("Unexpected IllegalValueException "+ive);
        }
    }

    
    final boolean isReadOnlyEJB() {
        return isReadOnly;
    }


    final boolean isPersistentStore() {
        return implementsPersistence;
    }


    final void setPersistentStore(boolean b) {
        implementsPersistence = b;
    }


    final boolean needsSynchronization() {
        return needsSynchronization;
    }


    final void setNeedsSynchronization(boolean b) {
        needsSynchronization = b;
    }


    public final Class getEJBClass() {
        return ejbClass;
    }


    public final EJBCache getEJBCache() {
        return ejbCache;
    }


    final void setEJBCache(EJBCache ejbCache) {
        this.ejbCache = ejbCache;
    }


    public final EJBStore getEJBStore() {
        return ejbStore;
    }


    final void setEJBStore(EJBStore ejbStore) {
        this.ejbStore = ejbStore;
    }


    public final boolean isUndeployed() {
        return isUndeployed;
    }


    public final boolean isRedeployed() {
        return isRedeployed;
    }


    public final Context getEnvironmentContext() {
        return environmentCtx;
    }


    public void setEnvironmentContext(Context ctx) {
        environmentCtx = ctx;
    }


    public SecurityRoleMapping getSecurityRoleMapping() {
        return securityRoleMapping;
    }


    public void setSourceJarFileName(String jarName) {
        sourceJarFileName = jarName;
    }


    public String getSourceJarFileName() {
        return sourceJarFileName;
    }


    public void log(String s) {
        // logStream is assigned in setup; calling this earlier throws NullPointerException.
        logStream.info(s);
    }


    public String toString() {
        // Uses the dotted JNDI name, so a descriptor name "ejb/Account" prints as "ejb.Account".
        return getJNDIName().toString();
    }


    public int getMaxBeansInCache() {
        return ejbCache.getCapacity();
    }


    public synchronized void setMaxBeansInCache(int i)
                throws PropertyChangeException {
                    
        // Both the home and the cache are locked, so the size cannot change between the check and
        // setCapacity. With 40 cached beans, 30 is rejected, 0 is rejected, and 50 becomes the new
        // capacity.
        synchronized (ejbCache) {
            if (ejbCache.getSize() > i || i < 1)
                throwMaxInvalid();
            try {
                ejbCache.setCapacity(i);
            } catch (IllegalArgumentException ex) {
                // A rejection by the cache itself is reported with the same InvalidValueException
                // as the local check.
                throwMaxInvalid();
            }
        }
    }


    /**
     * Always throws. The message's {0} is replaced by the current cache size, so the caller sees
     * the lower bound it violated.
     */
    private void throwMaxInvalid()
            throws weblogic.common.managedobject.InvalidValueException {
        Object[] args = new Object[1];
        // The current size fills placeholder {0} of the message.
        args[0] = String.valueOf(ejbCache.getSize());
        throw new weblogic.common.managedobject.InvalidValueException(
                "CacheMaxInvalid", "Cannot set cache max to less than 1 or the " +
                "current cache size, which is {0}", args);
    }


    int getIdleTimeoutSeconds() {
        // The descriptor's checked exception becomes an AssertionError, as in isCallByReference.
        CacheDescriptor cacheDescr = beanDescriptor.getCacheDescriptor();
        try {
            return cacheDescr.getIdleTimeoutSeconds();
        } catch (IllegalValueException ive) {
            throw new weblogic.utils.AssertionError(
            "Unexpected IllegalValueException from getIdleTimeoutSeconds " + 
            ive);
        }
    }

    
    /**
     * Raised only while holding the home's lock, through incrNumberCommitted; the getter reads it
     * without that lock.
     */
    private          long     numberCommitted;

    final long getNumberCommitted() {
        return numberCommitted;
    }


    final synchronized void incrNumberCommitted() {
        ++numberCommitted;
    }

    /**
     * Counts rolled-back transactions under the same locking scheme as numberCommitted.
     */
    private          long     numberRolledBack;

    final long getNumberRolledBack() {
        return numberRolledBack;
    }


    final synchronized void incrNumberRolledBack() {
        ++numberRolledBack;
    }


    final int getCacheSize() {
        return ejbCache.getSize();
    }


    public long getScrubInterval() {
        // Always reports -1, and setScrubInterval ignores its argument.
        return -1;
    }

    public void setScrubInterval(long l)
        throws weblogic.time.common.TimeTriggerException {}


    // implementation of EJBHome interface
    public final void remove(Handle handle)
        throws RemoteException, RemoveException {
      
      // The access check runs before the activity check, so a caller without permission gets the
      // security RemoteException even from an undeployed home.
      MethodInfo info = findMethodInfo("remove(javax.ejb.Handle)");

      if (!checkAccess(info)) {
        throw new java.rmi.RemoteException("Security violation: insufficient permission to access method");
      }
      
      checkIfActive();
      
      if (handle == null) {
          throw new RemoveException("null handle passed to remove()");
      }
      
      // The handle resolves to its object, which must be a BaseEJBObject; a null result means the
      // handle no longer names a bean.
      BaseEJBObject b_ejbo = (BaseEJBObject)handle.getEJBObject();
      
      if (b_ejbo == null) {
          throw new RemoveException("Handle is not valid");
      }

      // Removal is delegated to the object with the same MethodInfo that passed the access check.
      b_ejbo.removeFromHome(info);
    }


    public void remove(Object primaryKey)
            throws RemoveException, RemoteException {
        
        if (isStatelessSessionBean()) {
            // Stateless session beans have no primary key identity, so removal by key is refused
            // before any lookup.
            throw new RemoteException("Cannot remove stateless session beans using EJBHome.remove(Object primaryKey)");
        }

        MethodInfo info = findMethodInfo("remove(java.lang.Object)");

        if (!checkAccess(info)) {
          throw new java.rmi.RemoteException("Security violation: insufficient permission to access method");
        }
      
        checkIfActive();

        try {
            // This relies on the subclass's findByPrimaryKey; the base version throws a
            // RemoteException, which the catch below passes through unchanged.
            EJBObject ejbo = (EJBObject)findByPrimaryKey(primaryKey);
            if (ejbo == null) {
                throw new RemoveException(
                "Bean with primary key: '" + primaryKey + "' not found " + 
                "in home: '" + this + "'");
            }
            
            ((BaseEJBObject)ejbo).removeFromHome(info);
        } catch (RemoveException re) {
            // RemoveException and RemoteException are rethrown as they are, so they do not fall
            // into the catch-all Exception branch below; this includes the not-found
            // RemoveException thrown inside the try.
            throw re;
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (FinderException fe) {
            // A failed find is reported as a RemoveException with the same not-found text as a
            // null result.
            throw new RemoveException(
            "Bean with primary key: '" + primaryKey + "' not found " + 
            "in home: '" + this + "'");
        } catch (Exception e) {
            // Any other exception is wrapped in a RemoteException carrying its stack trace as
            // text.
            throw new RemoteException(
            "Exception received while attempting to remove bean with " + 
            "primary key: '" + primaryKey + "' from home: '" + this + "'" +
            EOL + StackTraceUtils.throwable2StackTrace(e));
        }
    }


    public javax.ejb.EJBObject findByPrimaryKey(Object primaryKey)
                     throws Exception
    {
        // Default for homes without a key finder; it always fails with a RemoteException.
        throw new java.rmi.RemoteException(
                "findByPrimaryKey(Object pk) not defined");
    }


    public final HomeHandle getHomeHandle()
        throws java.rmi.RemoteException
    {
        checkIfActive();
        
        // Each call returns a new handle bound to this home.
        return new HomeHandleImpl(this);
    }


    private EJBMetaDataImpl theEJBMetaDataImpl;

    public final EJBMetaData getEJBMetaData()
        throws RemoteException {

        checkIfActive();
        // The metadata is built on the first call and then reused.
        if (theEJBMetaDataImpl != null) return theEJBMetaDataImpl;

        String primKeyClName = null;
        // The primary key class name stays null for both session kinds.
        if (isEntityBean()) {
            // only entity beans have a primary key class
            primKeyClName = 
                ((EntityBeanDescriptor)beanDescriptor).getPrimaryKeyClassName();
        }

        theEJBMetaDataImpl = new EJBMetaDataImpl(
            this, isCallByReference(), 
            beanDescriptor.getHomeInterfaceName(), 
            primKeyClName,
            beanDescriptor.getRemoteInterfaceName(), 
            isSessionBean(),
            isStatelessSessionBean());

        return theEJBMetaDataImpl;

    }

    /**
     * Overridden by generated home code.
     */
    public abstract EJBObject findSessionByPrimaryKey(Object primaryKey)
            throws FinderException, RemoteException;


    /**
     * Overridden by generated home code.
     */
    public String[] getQueryLanguages()
    {
        // The default refuses the call; homes that support queries must override it.
        throw new weblogic.utils.AssertionError("Illegal call on stateless session bean home");
    }


    /**
     * Overridden by generated home code.
     */
    public Iterator findByQuery(Query q)
            throws FinderException, RemoteException 
    {
        throw new weblogic.utils.AssertionError("Illegal call on stateless session bean home");
    }


    /**
     * Overridden by generated home code.
     */
    public EJBObject findOneByQuery(Query q) 
        throws FinderException, RemoteException 
    {
        throw new weblogic.utils.AssertionError("Illegal call on stateless session bean home");
    }


    /**
     * Overridden by generated home code.
     */
    public abstract EJBContext allocateEJBContext();
    

    /**
     * Overridden by generated home code.
     */
    public abstract void releaseEJBContext(EJBContext ctx);


    final EnterpriseBean allocateBean()
    {
        try {
            // Reflection requires an accessible no-argument constructor. Any failure, including
            // one thrown by the constructor, becomes a RuntimeException with the cause's stack
            // trace in the message.
            return (EnterpriseBean)getEJBClass().newInstance();
        } catch(Exception e) {
            throw new RuntimeException("Could not instantiate bean of type: '"
                    + getEJBClass() + "'" + EOL + StackTraceUtils.throwable2StackTrace(e)); 
        }
    }


    /**
     * Overridden by generated home code.
     */
    public abstract EJBObject allocateEJBObject();


    /**
     * Overridden by generated home code.
     */
    protected abstract javax.ejb.EJBObject wrapEJBObject(
            javax.ejb.EJBObject obj);


    /**
     * Called by several methods to determine if the bean is active.
     * Active means that the home has been neither redeployed nor
     * undeployed.
     */
    public final void checkIfActive() throws DeploymentException,
            java.rmi.RemoteException {
        
        // Redeployment is tested first: redeploy also sets the undeployed flag, and this order
        // makes a redeployed home report RedeploymentException rather than DeploymentException.
        if (isRedeployed()) {
            throw new RedeploymentException("bean home has been redeployed");
        }
        if (isUndeployed())
            throw new DeploymentException("bean home has been undeployed");
    }


    /**
     * The JNDI name converted to a string, as specified in the
     * weblogic-ejb-jar.xml file.
     */
    public final String getJNDINameAsString()
    {
        return getJNDIName().toString();
    }


    /**
     * Returns the JNDI name computed from the jndi name in
     * weblogic-ejb-jar.xml converted to a string by replacing the 
     * "/" with ".".
     * This converts the "NonStandardName" into a "CompositeName".
     */
    public final Name getJNDIName() {
        try {
          //This is a NonStandardName
          String compositeName =
            (new String(beanDescriptor.getJNDIName())).replace('/','.');

          return (new CompositeName(compositeName));
        } catch (InvalidNameException ine) {
          // Only an unparsable composite name reaches here, and it is reported as an
          // AssertionError.
          throw new weblogic.utils.AssertionError(ine);
        }
    }

    
    /**
     * Returns the transaction timeout, in milliseconds, as specified 
     * in the weblogic-ejb-jar.xml deployment descriptor file.
     */
    public final long getTransactionTimeoutMS() {
        return txTimeoutMS;
    }

    
    /**
     * Returns true if the beanmanaged transactions are used.
     */
    public final boolean usesBeanManagedTx() {
        return usesBeanManagedTx;
    }
    
    
    /**
     * Get the URL path corresponding to this EJB's home.
     *
     * <p> If this server is not part of a WebLogic cluster, then
     * this is simply the URL corresponding to the local port.
     * For example, a non-cluster URL would look like:
     *
     * <p> t3://myhost:7001
     *  
     * <p> If this server is part of a WebLogic cluster, the URl contains the
     * cluster DNS name as the host (except for stateful session beans), e.g.
     *
     * <p> t3://mycluster:7001
     *
     * @return URL corresponding to this server's T3 make available for clients.
     */
    private String url = null;

    public final String getURL() {
        T3Srvr t3Srvr = T3Srvr.getT3Srvr();
        
        // Building the URL needs the running server for its listener port and reverse-DNS setting.
        EJBDebug.assert_(t3Srvr != null);

        // Built once and then reused, so later cluster or DNS changes do not alter the returned
        // URL.
        if ( url == null ) 
        {
            StringBuffer buf =new StringBuffer("t3://");
            // The cluster DNS name is used only when the server is clustered, that name is set,
            // and the bean is not a stateful session bean. Otherwise the local JVM's address is
            // used.
            if (ClusterMain.inCluster() && (ClusterMain.getDNSName() != null)
                    && (!isStatefulSessionBean()))
                buf.append(ClusterMain.getDNSName());
            else {
                InetAddress addr = JVMID.localID().address();
                // With reverse DNS enabled the host name is used; otherwise the numeric address
                // text.
                if (t3Srvr.enableReverseDNS()) 
                    buf.append(addr.getHostName());
                else 
                    buf.append(addr.getHostAddress());
            }
            buf.append(':');
            buf.append(t3Srvr.getListener().getPort());
            url = buf.toString();
        }
        return url;
    }

    public final BeanDescriptor getBeanDescriptor(){
        return beanDescriptor;
    }
    
    public final BasicRealm getRealm(){
        return realm;
    }
    
    protected void setup(
            NamingConvention nc, BeanDescriptor descriptor,
            Properties jarProps) throws DeploymentException {
        // Only stateless session beans get the stateless managed object; stateful session and
        // entity beans both get EJBStatefulHomeMO.
        if (isStatelessSessionBean())
            ejbHomeMO = new EJBStatelessHomeMO(this);
        else
            ejbHomeMO = new EJBStatefulHomeMO(this);

        try {
            // Any failure while building the environment is rethrown as a DeploymentException tied
            // to the descriptor.
            setupEnvironmentContext(
                    beanDescriptor.getAllEnvironmentEntries(),
                    beanDescriptor.getAllResourceReferences(),
                    beanDescriptor.getAllEJBReferences());
        } catch (Exception e) {
            throw new DeploymentException(
                    "Could not setup the Environment Context.", e, 
                    beanDescriptor);
        }
    }   
    
    /**
     * No-op hook for subclasses, called last by the public setup after every field here is filled.
     */
    protected void setup() throws Exception{}
    
    private void setupEnvironmentContext(Collection eeColl, Collection rrColl,
            Collection ejbColl) throws NamingException, EnvironmentException{
        EnvironmentBuilder b;
        // Each call starts from a new transient naming store. Environment entries, resource
        // references and EJB references are bound first, then a UserTransaction entry, and the
        // result replaces environmentCtx.
        b = new EnvironmentBuilder(new TransientNamingStore().getContext(null));
        b.addEnvironmentEntries(eeColl);
        b.addResourceReferences(rrColl);
        b.addEJBReferences(ejbColl);
        b.addUserTransaction();
        environmentCtx = b.getContext();
    }
    
    public void undeploy() throws DeploymentException{
        isUndeployed = true;
    }
    
    public void redeploy(){
        // Both flags are set, so checkIfActive rejects calls until the home is set up again.
        isUndeployed = true;
        isRedeployed = true;
    }
    
    public void deploy() throws DeploymentException{
        // Clears only the undeployed flag, so a home marked redeployed stays inactive.
        isUndeployed = false;
    }

    protected LogOutputStream logStream;
    protected ClassLoader     classLoader;
    protected String          ejbClassName;
    protected Class           ejbObjectClass;
    public final synchronized void setup(LogOutputStream logStream,
            ClassLoader classLoader, BeanDescriptor beanDescriptor, 
            Collection securityRoles)
    throws DeploymentException{
        
        // Stash common things from the descriptor:
        this.logStream = logStream;
        // The loader and descriptor must be stored first: loadClass reads classLoader, and the
        // later setup and getters read beanDescriptor.
        this.classLoader = classLoader;       
        this.beanDescriptor = beanDescriptor;
        BeanDescriptor bd = beanDescriptor;
        this.ejbClassName = bd.getBeanClassName();
    
        try {
            this.ejbClass = loadClass(ejbClassName);
        } catch (ClassNotFoundException cnfe) {
            throw new DeploymentException(
                    "Could not load the EJB Class.", cnfe, beanDescriptor);
        }
        
        // Only session descriptors can declare bean-managed transactions; entity beans always use
        // container-managed ones here.
        try {
            if (bd instanceof SessionBeanDescriptor) {
                SessionBeanDescriptor sbd = (SessionBeanDescriptor)bd;
                this.usesBeanManagedTx = sbd.usesBeanManagedTx();
            } else {
                this.usesBeanManagedTx = false;
            }

            // The field holds milliseconds: the descriptor's seconds are
            // multiplied by 1000L, so 30 becomes 30000. The long literal keeps the product from
            // overflowing int for large timeouts.
            this.txTimeoutMS = bd.getTransactionTimeoutSeconds() * 1000L;
        } catch (IllegalValueException e) {
            throw new weblogic.utils.AssertionError(e);
        }
        
        // This reset runs on every setup, so setPersistentStore has to be called after setup for
        // its value to survive.
        this.implementsPersistence = false; // assume false
        // Reentrancy and read-only status come only from entity descriptors; session beans always
        // get isReentrant false and keep isReadOnly unchanged.
        if (beanDescriptor instanceof EntityBeanDescriptor) {
            this.isReentrant = 
                ((EntityBeanDescriptor)bd).isReentrant();
            boolean isROEJB = false;
            try {
                // cache strategy 0 marks a read-only bean
                isROEJB = bd.getCacheDescriptor().getCacheStrategy()
                        == 0;
            } catch(IllegalValueException iv) {
                // A bad cache strategy value fails deployment, unlike the other descriptor reads
                // in this class, which raise AssertionError.
                throw new DeploymentException(
                    "Illegal value for the cache strategy in " + 
                    " the weblogic-ejb-jar.xml descriptor.", iv, 
                    beanDescriptor);
            } 

            this.isReadOnly = isROEJB;
        } else {
            this.isReentrant = false;
        }
        
        beanDescriptor.getRemoteInterfaceName();
        
        // Derives generated class names from the bean class and the remote and home interface
        // names; only the EJB object class name is used here.
        NamingConvention nc = new NamingConvention(bd.getBeanClassName(), 
                beanDescriptor.getRemoteInterfaceName(), 
                bd.getHomeInterfaceName());
        
        // Beans implementing SessionSynchronization are flagged here. This code only ever sets the
        // flag to true; setNeedsSynchronization can still change it.
        if(javax.ejb.SessionSynchronization.class.isAssignableFrom(getEJBClass()))
            this.needsSynchronization = true;
    
        String realmName = null;
       
        if(realmName == null) 
            realmName = "weblogic";
        // The realm must exist before the SecurityRoleMapping below is built from it.
        this.realm  = Realm.getRealm(realmName);
        
        try {
            // Loaded through the same loader as the bean class, so both come from the same
            // deployment.
            this.ejbObjectClass = loadClass(nc.getEJBObjectClassName());
        } catch (ClassNotFoundException cnfe) {
            throw new DeploymentException(  
                "Could not locate EJBOBject class.", cnfe,  beanDescriptor);
        }
        this.securityRoleMapping = new SecurityRoleMapping(getRealm(), 
                securityRoles);
        // The mapping logs through the same stream as the home.
        securityRoleMapping.setLogStream(this.logStream);    
        
        // Runs only after the bean class, flags, realm and role mapping are set, because it builds
        // the managed object and environment from that state.
        setup(nc, beanDescriptor, null /*jarProps*/);
                
        try {
            // Any exception from the subclass hook fails deployment with the descriptor attached.
            setup();
        } catch (Exception e) {
            throw new DeploymentException(
                "Could not call generated home.setup() method.", e, 
                beanDescriptor);
        }
    }
   
   final Class loadClass(String className) throws ClassNotFoundException {
       // Without a loader, Class.forName resolves the name through this class's own defining
       // loader.
       if (classLoader == null)
           return Class.forName(className);
       else
           return classLoader.loadClass(className);
   }

    public final BaseManagedObjectDef getManagedObject()
    {
        // getManagedObject and getMO return the same object, created during setup.
        return ejbHomeMO;
    }

    public final EJBHomeMO getMO()
    {
        return ejbHomeMO;
    }

    public boolean beanIsModified(Object bean) {
        // Default for homes that do not track bean modification; always throws.
        throw new weblogic.utils.AssertionError("Illegal call on stateless session bean home");
    }

    public String getStatefulSessionKey() {
        throw new weblogic.utils.AssertionError("Illegal call on stateless session bean home");
    }

    private void checkInvariants() {
        Debug.assert_(isStatefulSessionBean() || isStatelessSessionBean()
                || isEntityBean());
    }

    public final void pushEnvironment() {
        // Makes this bean's environment the current java: context. Each push must be matched by
        // popEnvironment, or later lookups see the wrong environment.
        javaURLContextFactory.pushContext(getEnvironmentContext());
    }

    public final void popEnvironment() {
        javaURLContextFactory.popContext();
    }
    // **********************************************************************
    // SECURITY RELATED METHODS
    // **********************************************************************

    /**
     * Find out from the MethodInfo whether there is a securityRole
     * and does the caller have permission to execute this method.
     */

    public boolean checkAccess(MethodInfo info) {

        // Find out if there is a security-role associated with this method
        Collection securityRoles = info.getAllRoleDescriptors();

        // A method with no roles, null or empty, is open to every caller.
        if (securityRoles == null || securityRoles.size() == 0) {
            return true;
        }

        // One matching role is enough; the roles are tried in the collection's order, and the
        // first match returns.
        User user = Security.getCurrentUser();

        SecurityRoleMapping map = getSecurityRoleMapping();

        Iterator iter = securityRoles.iterator();

        while (iter.hasNext()) {
            RoleDescriptor role = (RoleDescriptor)iter.next();
            String roleName = role.getName();
            if (map.isPrincipalInRole(user, roleName))
                return true;
        }

        // Reached only when roles are declared and the current user is in none of them.
        return false;
    }

    /**
     * Returns a MethodInfo object assigned in the EJB DD for the given method
     * signature. If none is assigned then a new MethodInfo for the
     * signature is returned.
     */
    public MethodInfo findMethodInfo(String signature) 
    {

        BeanDescriptor d = getBeanDescriptor();
        // Lookup order: the bean descriptor first, then the home's method info, and finally a new
        // MethodInfo built from the signature alone, so callers such as checkAccess never get
        // null.
        MethodInfo i = d.getMethodInfo(signature);

        if (i == null) {
            i = d.getHomeInfo().getMethodInfo(signature);
        }

        if (i == null){
            
            i = new MethodInfo(signature);
        }

        return i;
    }
    
}
