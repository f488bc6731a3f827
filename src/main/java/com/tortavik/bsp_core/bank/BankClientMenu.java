package com.tortavik.bsp_core.bank;

import java.util.List;

/** Client side of the bank menu. */
public interface BankClientMenu {
    /**
     * Delivers one snapshot: account, transactions, shops, deposit-box owner and box names.
     */
    void receive(BankAccount account, List<BankTransaction> transactions, List<String> shops, String dboxOwner, String[] dboxNames);
}
