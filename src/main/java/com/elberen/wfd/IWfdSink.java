/*
 * Binder interface for the sink. Stub decodes incoming transactions by code and calls the
 * implementation. Proxy encodes each call into a parcel headed by the interface token and sends it
 * synchronously. asInterface chooses between them: a local Stub is used directly, and any other
 * binder is wrapped in a Proxy. Both sides must agree on the codes and the parcel layout,
 * including the presence flag written before a WfdSource.
 */
package com.elberen.wfd;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The WFD sink service, called over Binder. Each call waits for the sink's reply, which carries
 * any exception the sink threw.
 */
public interface IWfdSink
  extends IInterface
{
  public void init()
    throws RemoteException;
  
  public void deinit()
    throws RemoteException;
  
  public void addListener(IWfdListener listener)
    throws RemoteException;
  
  public void startSession(WfdSource source)
    throws RemoteException;
  
  public void stopSession()
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements IWfdSink
  {
    private static final String DESCRIPTOR = "com.elberen.wfd.IWfdSink";
    /**
     * These codes are the wire format shared with the remote side, so renumbering one breaks calls
     * from a peer that still uses the old number.
     */
    static final int TRANSACTION_init = 1;
    static final int TRANSACTION_deinit = 2;
    static final int TRANSACTION_addListener = 3;
    static final int TRANSACTION_startSession = 4;
    static final int TRANSACTION_stopSession = 5;
    
    public Stub()
    {
      // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds it
      // within the same process.
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IWfdSink asInterface(IBinder obj)
    {
      // A null binder gives a null interface rather than a Proxy.
      if (obj == null) {
        return null;
      }
      IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
      // A same-process caller gets the Stub itself and skips parceling. The instanceof check turns
      // away another class registered under the same descriptor.
      if ((localInterface != null) && ((localInterface instanceof IWfdSink))) {
        return (IWfdSink)localInterface;
      }
      return new Proxy(obj);
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code) {
      case TRANSACTION_init: 
        // Each case checks the token the Proxy wrote first, before reading arguments or running
        // the call.
        data.enforceInterface(DESCRIPTOR);
        init();
        break;
      case TRANSACTION_deinit: 
        data.enforceInterface(DESCRIPTOR);
        deinit();
        break;
      case TRANSACTION_addListener: 
        data.enforceInterface(DESCRIPTOR);
        // The Proxy sends a null listener as a null binder.
        addListener(IWfdListener.Stub.asInterface(data.readStrongBinder()));
        break;
      case TRANSACTION_startSession: 
        data.enforceInterface(DESCRIPTOR);
        // An int of 0 marks a null source, as the Proxy writes it.
        WfdSource source = null;
        if (data.readInt() != 0) {
          source = WfdSource.CREATOR.createFromParcel(data);
        }
        startSession(source);
        break;
      case TRANSACTION_stopSession: 
        data.enforceInterface(DESCRIPTOR);
        stopSession();
        break;
      // This answers the descriptor query and returns before writeNoException.
      case INTERFACE_TRANSACTION: 
        reply.writeString(DESCRIPTOR);
        return true;
      default: 
        // Unknown codes get Binder's default handling.
        return super.onTransact(code, data, reply, flags);
      }
      // Reached only when the call returned. This header is what the Proxy's readException reads
      // as success.
      reply.writeNoException();
      return true;
    }
    
    /**
     * Client side for a remote binder. Every method blocks until the remote call returns.
     */
    private static class Proxy
      implements IWfdSink
    {
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      /**
       * Returns the remote binder, so passing this proxy on hands over the remote object, not the
       * proxy.
       */
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      
      public void init()
        throws RemoteException
      {
        transact(TRANSACTION_init, obtainData());
      }
      
      public void deinit()
        throws RemoteException
      {
        transact(TRANSACTION_deinit, obtainData());
      }
      
      public void addListener(IWfdListener listener)
        throws RemoteException
      {
        Parcel data = obtainData();
        data.writeStrongBinder(listener != null ? listener.asBinder() : null);
        transact(TRANSACTION_addListener, data);
      }
      
      public void startSession(WfdSource source)
        throws RemoteException
      {
        Parcel data = obtainData();
        // The 1 or 0 flag lets the stub tell a present source from null before reading any
        // WfdSource fields.
        if (source != null)
        {
          data.writeInt(1);
          source.writeToParcel(data, 0);
        }
        else
        {
          data.writeInt(0);
        }
        transact(TRANSACTION_startSession, data);
      }
      
      public void stopSession()
        throws RemoteException
      {
        transact(TRANSACTION_stopSession, obtainData());
      }
      
      private Parcel obtainData()
      {
        Parcel data = Parcel.obtain();
        // The token written first is what enforceInterface checks on the stub side.
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }
      
      /** Sends the call and waits for the reply; an exception the sink threw is rethrown here. */
      private void transact(int code, Parcel data)
        throws RemoteException
      {
        Parcel reply = Parcel.obtain();
        try
        {
          // flags 0 makes the call synchronous, so the reply is filled in before readException
          // runs.
          this.mRemote.transact(code, data, reply, 0);
          reply.readException();
        }
        finally
        {
          // Both parcels go back to the pool even when transact or readException throws. data is
          // recycled here, so callers must not reuse it.
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
