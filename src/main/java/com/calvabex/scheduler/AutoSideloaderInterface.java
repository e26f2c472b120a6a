/*
 * Defines a Binder interface with two calls, start and stop, that take no arguments and return
 * nothing. The nested stub is the receiving side: it maps transaction codes 1 and 2 to those two
 * methods. Its asInterface method gives callers a usable object. That is the stub itself when the
 * binder lives in the same process, otherwise a proxy that packs each call into a parcel and sends
 * it through the binder.
 */
package com.calvabex.scheduler;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AutoSideloaderInterface extends IInterface {
  public abstract void startAutoSideload() throws RemoteException;

  public abstract void stopAutoSideload() throws RemoteException;

  abstract class AutoSideloaderStub extends Binder implements AutoSideloaderInterface {

    public AutoSideloaderStub() {
      // Registers this object under the descriptor, so queryLocalInterface in asInterface finds it
      // when caller and stub share a process.
      attachInterface(this, "com.calvabex.scheduler.AutoSideloaderInterface");
    }

    public static AutoSideloaderInterface asInterface(android.os.IBinder iBinder) {
      if (iBinder != null) {
        android.os.IInterface localIInterface = iBinder.queryLocalInterface("com.calvabex.scheduler.AutoSideloaderInterface");
        if ((localIInterface != null) && ((localIInterface instanceof AutoSideloaderInterface))) {
          return (AutoSideloaderInterface) localIInterface;
        }
        // The binder belongs to another process, so calls go through the proxy.
        return new AutoSideloaderProxy(iBinder);
      }
      return null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int j)
      throws RemoteException {
      switch (i) {
        // Answers with the descriptor string only, without checking an interface token.
        case 1598968902:
          parcel2.writeString("com.calvabex.scheduler.AutoSideloaderInterface");
          return true;

        case 1:
          // Throws SecurityException when the caller's token differs from this descriptor, so a
          // mismatched client cannot run the method.
          parcel.enforceInterface("com.calvabex.scheduler.AutoSideloaderInterface");
          startAutoSideload();
          // Marks the reply as error-free, which the proxy's readException expects before it
          // returns.
          parcel2.writeNoException();
          return true;

        case 2:
          parcel.enforceInterface("com.calvabex.scheduler.AutoSideloaderInterface");
          stopAutoSideload();
          parcel2.writeNoException();
          return true;
      }

      // Unknown codes are left to Binder's default handling.
      return super.onTransact(i, parcel, parcel2, j);
    }

    private static final class AutoSideloaderProxy implements AutoSideloaderInterface {
      private IBinder remote;

      @Override
      public final IBinder asBinder() {
        return this.remote;
      }

      AutoSideloaderProxy(final IBinder iBinder) {
        remote = iBinder;
      }

      @Override
      public final void startAutoSideload() throws RemoteException {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try {
          localParcel1.writeInterfaceToken("com.calvabex.scheduler.AutoSideloaderInterface");
          // Code 1 matches the stub's start case. Flags 0 make this a blocking call that waits for
          // the reply.
          this.remote.transact(1, localParcel1, localParcel2, 0);
          localParcel2.readException();
        } finally {
          // Both parcels go back to the pool even when transact or readException throws.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public final void stopAutoSideload() throws RemoteException {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try {
          localParcel1.writeInterfaceToken("com.calvabex.scheduler.AutoSideloaderInterface");
          this.remote.transact(2, localParcel1, localParcel2, 0);
          localParcel2.readException();
        } finally {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }
}
