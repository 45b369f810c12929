package com.dallatix.btprint.printer;

/**
 * The printer behind the placeholder address: renders the page as CPCL that goes nowhere.
 */
public class Dummy extends CpclPrinter {
    public Dummy() {
        super("dummy", 384, 0);
    }
}
