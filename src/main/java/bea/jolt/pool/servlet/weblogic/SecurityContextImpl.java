package bea.jolt.pool.servlet.weblogic;

import bea.jolt.SecurityContext;

import java.security.Identity;

import weblogic.security.acl.Security;

public class SecurityContextImpl implements SecurityContext
{
  public String getUsrName() 
  {
    // The cast requires the current user to be a java.security.Identity, or a ClassCastException
    // is thrown.
    return ((Identity)Security.getCurrentUser()).getName();
  }
  
  public String getRealmName() 
  {
    return Security.getCurrentUser().getRealm().getName();
  }
}
