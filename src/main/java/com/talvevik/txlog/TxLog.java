package com.talvevik.txlog;

import java.io.IOException;

/**
 * Commit path of a TxLogTransaction for code that commits on its own thread, outside the
 * engine's transactions.
 */
public class TxLog {
  private TxLogTransaction transaction;

  TxLog(TxLogTransaction transaction) {
    this.transaction = transaction;
  }

  /**
   * Opens the calling thread's set of records: waits until no other transaction runs.
   */
  public void initValueRecords() throws IOException {
    // This blocks while another transaction runs.
    transaction.begin();
  }

  /**
   * Writes the calling thread's records durably, ends the transaction, then runs the callback,
   * if any.
   */
  public void commit(Runnable callback) throws IOException {
    // The callback runs only after commit returns; if commit throws, it never runs.
    transaction.commit(true);
    if (callback != null)
      callback.run();
  }
}
