package com.talvevik.txlog;

import fr.dyade.aaa.util.TransactionMBean;

/**
 * Management view of a TxLogTransaction, which the AgentServer registers.
 */
public interface TxLogTransactionMBean extends TransactionMBean {
}
