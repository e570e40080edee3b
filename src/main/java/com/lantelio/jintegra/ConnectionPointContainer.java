/*
 * Gives access to a remote object's connection points, one per interface Uuid. The constructor
 * queries the object for the container interface and throws ClassCastException if it is absent.
 * getConnectionPoint serves each Uuid from a Hashtable cache and on a miss asks the remote
 * container with FindConnectionPoint.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

class ConnectionPointContainer
{
	private StdObjRef containerRef;

	/**
	 * Maps a Uuid to its ConnectionPoint; entries stay until release or finalize clears the table.
	 */
	private Hashtable connectionPoints = new Hashtable();

	protected void finalize() throws Throwable
	{
		super.finalize();
		containerRef = null;
		if(connectionPoints != null)
		{
			connectionPoints.clear();
			connectionPoints = null;
		}

	}

  /**
   * Releases the container reference first, then each cached point, then drops the table. Both
   * fields are null afterwards, so release must be the last call on this object.
   */
  public void release(AuthInfo authInfo)
  {
    containerRef.release(authInfo);
    containerRef = null;
    Enumeration points = connectionPoints.elements();
    while(points.hasMoreElements())
    {
      ConnectionPoint cp = (ConnectionPoint)points.nextElement();
      cp.release(authInfo);
    }

    connectionPoints.clear();

    connectionPoints = null;
  }

  /** Creates a new instance of ConnectionPointContainer */
  ConnectionPointContainer(StdObjRef obj, AuthInfo authInfo)
      throws IOException
  {
    // request an interface of the container
    containerRef = obj.queryInterface(InterfaceIds.IID_ICONNECTION_POINT_CONTAINER,
        authInfo);

    // check if the interface found
    if(containerRef == null)
      throw new ClassCastException(ErrorMessages.REMOTE_COM_OBJECT_NOT_SUPPORT_ICONNECTION_POINT_CONTAINER);
  }

  /**
   * A Uuid seen before returns the same ConnectionPoint without a remote call; a new Uuid costs
   * one FindConnectionPoint round trip, and the result is cached.
   */
  ConnectionPoint getConnectionPoint(Uuid uuid,
      AuthInfo authInfo) throws IOException
  {
    ConnectionPoint cp =
        (ConnectionPoint)connectionPoints.get(uuid);

    if(cp == null)
    {
      // request connection point
      FindConnectionPoint findObj =
          new FindConnectionPoint(uuid);
      containerRef.invoke(findObj,
          InterfaceIds.IID_ICONNECTION_POINT_CONTAINER,
					authInfo);
      StdObjRef connectionPointObjRef =
          findObj.getConnectionPoint();

      // Building a ConnectionPoint also runs its static one-time setup.
      cp = new ConnectionPoint(connectionPointObjRef);
      connectionPoints.put(uuid, cp);
    }

    return cp;
  }
}
