package com.dallatix.btprint.printer;

/**
 * Apex 2 (D-O printer): the 2-inch model of the Extech family, same commands.
 */
public class Apex extends Extech {
    @Override
    public String getProductName() {
        return "apex";
    }
}
