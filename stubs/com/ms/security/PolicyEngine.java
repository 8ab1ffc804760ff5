/*
 * Stand-in for the PolicyEngine of Microsoft's old Java VM security API, which no registry serves.
 * It holds only the member that telnet calls, and asserts nothing: no VM here has that policy.
 */
package com.ms.security;

public class PolicyEngine
{
   public static void assertPermission(PermissionID id)
   {
   }
}
