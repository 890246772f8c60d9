/*
 * Sends calls by method name, with an optional string argument, to the Unity object named in
 * GameObjectName through the shared UnityHost.
 */
package com.velratec.uxbase;

public class UnityBridge 
{
	public String GameObjectName = null;
	
	public void sendUnityMessage( String methodName )
	{
        UnityHost.getInstance().sendMessage( GameObjectName, methodName, null );
	}

	public void sendUnityMessage( String methodName, String message )
	{
        UnityHost.getInstance().sendMessage( GameObjectName, methodName, message );
	}
}
