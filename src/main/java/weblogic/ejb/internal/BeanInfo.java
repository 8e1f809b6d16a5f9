package weblogic.ejb.internal;

import com.sun.java.util.collections.List;

import javax.ejb.EJBHome;
import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;

import weblogic.ejb.deployment.dd.BeanDescriptor;
import weblogic.utils.jar.JarFile;

/** 
 * An object of this class manages all the beans type information and
 * can provide the stub names for a particular ejb lookups are done using
 * the ejb-jar file descriptor.
 *
 */
final class BeanInfo 
{
    /**
     * Computed once in the constructor. The stub and skeleton names below ask the naming
     * convention on each call.
     */
    private String beanHomeClassName;
    private EJBHome beanHome;
    private String beanClassName;
    private String remoteInterfaceName;

    private BeanDescriptor	beanDescriptor;
    private JarFile sourceJarFile;

    // Don't know if this is still needed.
    private boolean customHome = false;

    private NamingConvention namingConvention;
    
    /**
     * This is set to true when deployment has been successful.
     * beanInfo may exist, yet the bean may not be deployed.
     */
    private boolean deployed;

    private List exceptions; 

    /**
     * Construct Bean Information
     *
     * @param bd DD's descriptor for this bean
     */
    public BeanInfo(BeanDescriptor bd) {

	this.beanDescriptor = bd;

	namingConvention = new NamingConvention(bd);
	beanHomeClassName = namingConvention.getHomeClassName();
    }

    public void setSourceJarFile(JarFile s) {
	sourceJarFile = s;
    }

    public JarFile getSourceJarFile(){
	return sourceJarFile;
    }

    /**
     * Return the ejb home class name
     */
    public String getBeanHomeClassName() { 
	return beanHomeClassName;
    }

    /**
     * Return the JNDI name under which the EJB is to be registered.
     */
    public Name getBeanJNDIName() {
        try {
            // Slashes become dots, e.g. "app/Account" becomes "app.Account", before parsing as a
            // composite name.
            String jndiName = 
		new String(beanDescriptor.getJNDIName()).replace('/', '.');
	    return new CompositeName(jndiName);
	} catch (InvalidNameException e) {
            // A name the parser rejects is treated as impossible and raised as an AssertionError,
            // not a checked exception.
            throw new weblogic.utils.AssertionError(e);
        }
    }

    /**
     * Returns the ejb-name of the bean.
     */
    public String getEJBName() {
         // Read from the descriptor on every call, not cached.
         return beanDescriptor.getEJBName();       
    }

    /**
     * Return the ejb class name
     *
     */
    public String getBeanClassName() { 
	return beanDescriptor.getBeanClassName();
    }

    
    public String getRemoteInterfaceName() {
        return beanDescriptor.getRemoteInterfaceName();
    }
    
    public String getHomeInterfaceName() {
        return beanDescriptor.getHomeInterfaceName();
    }
    
    
    // Get class names for stubs and server's remote objects.
	

    public String getHomeStubName() { 
	// Adds a fixed suffix to the home class name, e.g. "XHome" gives "XHome_WLStub". The service
	// stub and skeleton follow the same pattern.
	return namingConvention.getHomeClassName()+ "_WLStub";
    }

    public String getHomeServiceStubName() { 
	return namingConvention.getHomeClassName()+ "_ServiceStub";
    }

    public String getHomeSkelName() { 
	return namingConvention.getHomeClassName()+ "_WLSkel";
    }
    

    public String getEJBObjectStubName() { 
	return namingConvention.getEJBObjectClassName() + "_WLStub";
    }
    
    public String getEJBObjectServiceStubName() { 
	return namingConvention.getEJBObjectClassName() + "_ServiceStub";
    }
    
    public String getEJBObjectSkelName() { 
	return namingConvention.getEJBObjectClassName() + "_WLSkel";
    }
        

    public String getPrimaryKeyClassName() {
	return namingConvention.getPrimaryKeyClassName();
    }

    /**
     * Return the Bean Descriptor
     */
    public BeanDescriptor getBeanDescriptor() { 
	return beanDescriptor;
    }

    /**
     * Return value of customHome
     */
    public boolean customHome() { 
	return customHome;
    }

    /**
     * Get the isDeployed attribute of the BeanInfo object
     *
     * @return The deployed value
     */
    public boolean isDeployed() { 
	return deployed;
    }

    /**
     * Sets the isDeployed attribute of the BeanInfo object
     */
    public void setDeployed(boolean deployed) { 
	this.deployed = deployed;
    }

    public EJBHome getBeanHome(){   
	return beanHome;
    }


    public void setBeanHome(EJBHome beanHome){
	this.beanHome = beanHome;
    }
}
