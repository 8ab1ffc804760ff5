/*
 * Stand-in for the PermissionID of Microsoft's old Java VM security API, which no registry serves.
 * It holds only the member that telnet names.
 */
package com.ms.security;

public class PermissionID
{
   public static final PermissionID SYSTEM = new PermissionID();
}
