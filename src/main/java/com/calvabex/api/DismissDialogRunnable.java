/*
 * Posted after a request finishes to dismiss the task's progress dialog and clear it.
 */
package com.calvabex.api;

final class DismissDialogRunnable implements Runnable {
  
  final ServerRequestTask outer;

  DismissDialogRunnable(ServerRequestTask outers) { outer = outers;  }
  
  public void run() { 
    
    outer.progressDialog.dismiss();
    outer.progressDialog = null;
  }

}
