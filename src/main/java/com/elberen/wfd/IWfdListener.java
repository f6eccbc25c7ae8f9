/*
 * Defines a Binder callback interface through which one process tells a listener about events and
 * state changes in another. On the receiving side, Stub turns each incoming transaction back into
 * a call to onEvent or onStateChanged. On the calling side, Proxy writes the arguments into a
 * Parcel and sends them. Both calls are one-way, so the caller never waits for the listener. Each
 * message starts with the interface token, and onEvent writes a presence int before each argument
 * that may be null.
 */
package com.elberen.wfd;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWfdListener
  extends IInterface
{
  public void onEvent(WfdEvent event, Bundle extras)
    throws RemoteException;
  
  public void onStateChanged(int oldState, int newState)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IWfdListener
  {
    /**
     * Proxy writes this token and onTransact checks it with enforceInterface, so both processes
     * must use the same string.
     */
    private static final String DESCRIPTOR = "com.elberen.wfd.IWfdListener";
    /**
     * Proxy and onTransact must agree on these codes: onStateChanged is sent as 1 and onEvent as
     * 2.
     */
    static final int TRANSACTION_onEvent = 2;
    static final int TRANSACTION_onStateChanged = 1;
    
    public Stub()
    {
      // Registering this object under the descriptor lets queryLocalInterface find it when the
      // caller is in the same process.
      attachInterface(this, DESCRIPTOR);
    }
    
    /**
     * Returns null for a null binder. Returns the Stub itself when it lives in this process, so
     * calls go direct without parceling. Otherwise it wraps the binder in a Proxy.
     */
    public static IWfdListener asInterface(IBinder obj)
    {
      IWfdListener listener;
      if (obj == null) {
        listener = null;
      } else {
        IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
        if ((localInterface != null) && ((localInterface instanceof IWfdListener))) {
          listener = (IWfdListener)localInterface;
        } else {
          listener = new Proxy(obj);
        }
      }
      return listener;
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Reads arguments in exactly the order Proxy writes them and returns true for every code
     * handled here. Unknown codes go to Binder, which returns its own result.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean result = true;
      switch (code) {
      case TRANSACTION_onStateChanged: 
        data.enforceInterface(DESCRIPTOR);
        int oldState = data.readInt();
        int newState = data.readInt();
        onStateChanged(oldState, newState);
        break;
      case TRANSACTION_onEvent: 
        data.enforceInterface(DESCRIPTOR);
        WfdEvent event;
        // A presence flag of 0 means the sender passed null. Any other value means the object's
        // fields follow.
        if (data.readInt() != 0) {
          event = WfdEvent.CREATOR.createFromParcel(data);
        } else {
          event = null;
        }
        Bundle extras;
        if (data.readInt() != 0) {
          extras = Bundle.CREATOR.createFromParcel(data);
        } else {
          extras = null;
        }
        onEvent(event, extras);
        break;
      // This is the standard descriptor query, so it writes the descriptor into the caller's reply
      // instead of dispatching.
      case INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        break;
      default: 
        result = super.onTransact(code, data, reply, flags);
      }
      return result;
    }
    
    private static class Proxy
      implements IWfdListener
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public void onEvent(WfdEvent event, Bundle extras)
        throws RemoteException
      {
        // The Parcel comes from a shared pool, so the finally block recycles it even when transact
        // throws.
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          if (event != null)
          {
            data.writeInt(1);
            event.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          if (extras != null)
          {
            data.writeInt(1);
            extras.writeToParcel(data, 0);
          }
          else
          {
            data.writeInt(0);
          }
          // A one-way call has no reply parcel. The call returns without waiting,
          // and a failure in the listener is not reported back.
          this.mRemote.transact(TRANSACTION_onEvent, data, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          data.recycle();
        }
      }
      
      public void onStateChanged(int oldState, int newState)
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        try
        {
          data.writeInterfaceToken(DESCRIPTOR);
          // The values are written as oldState then newState, matching the read order in
          // onTransact.
          data.writeInt(oldState);
          data.writeInt(newState);
          this.mRemote.transact(TRANSACTION_onStateChanged, data, null, IBinder.FLAG_ONEWAY);
          return;
        }
        finally
        {
          data.recycle();
        }
      }
    }
  }
}
